/*
 * Builds a nested action script (an if block holding a for-each with a comment, an else holding a
 * delay, a folder and a set_list action), saves it into a property container and reads it back. It
 * then checks the bullet lines the description builder makes from the block that was read. Each
 * nesting level indents its children by four more spaces, while the else block sits at its if
 * block's level. An empty script still gives a single "• None" line.
 */
package de.ixlevia.fancymenu.customization.action;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.CommentExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.ExecutableBlockDeserializer;
import de.ixlevia.fancymenu.customization.action.blocks.FolderExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.GenericExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.DelayExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ElseExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ForEachExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.IfExecutableBlock;
import de.ixlevia.fancymenu.customization.action.ui.ActionScriptDescriptions;
import de.ixlevia.fancymenu.customization.requirement.RequirementRegistry;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementGroup;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementInstance;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ActionScriptDescriptionsTest {

    @Test
    void aSavedScriptWithNestedBlocksIsDescribed() {
        // Starts the game before any registry lookup or UI theme call below.
        TestGame.start();
        RequirementContainer condition = new RequirementContainer();
        // The group is listed before the instance in the description, as the expected "If:
        // my_group, Once Per Session" line shows.
        condition.getGroups().add(new RequirementGroup("my_group", RequirementGroup.GroupMode.OR));
        condition.getInstances().add(new RequirementInstance(RequirementRegistry.getRequirement("once_per_session"), null, RequirementInstance.RequirementMode.IF, condition));
        IfExecutableBlock ifBlock = new IfExecutableBlock(condition);
        ForEachExecutableBlock forEach = new ForEachExecutableBlock("fruits");
        // The comment holds a line break and leading spaces, yet the description joins it into one
        // line with single spaces ("line one line two").
        forEach.getExecutables().add(new CommentExecutableBlock("line one\n  line two"));
        ifBlock.getExecutables().add(forEach);
        ElseExecutableBlock elseBlock = new ElseExecutableBlock();
        elseBlock.getExecutables().add(new DelayExecutableBlock("500"));
        ifBlock.setAppendedBlock(elseBlock);
        GenericExecutableBlock script = new GenericExecutableBlock();
        script.getExecutables().add(ifBlock);
        // A blank folder name is described as "None".
        script.getExecutables().add(new FolderExecutableBlock(" "));
        // The value packs six fields split by "|||": list name, mode, separator, two flags and the
        // text; in json_array mode the summary shows only the name and the raw array.
        script.getExecutables().add(new ActionInstance(ActionRegistry.getAction("set_list"), "fruits|||json_array|||,|||true|||true|||[\"a\"]"));

        // The script is saved into and read back from the serialized object it belongs to.
        PropertyContainer serialized = new PropertyContainer("element");
        TestGame.writeScript(script, serialized);
        // Only one top-level block comes back, so the if, else, for-each and the rest are restored
        // inside the generic block rather than as separate entries.
        List<AbstractExecutableBlock> read = ExecutableBlockDeserializer.deserializeAll(serialized);
        assertEquals(1, read.size());

        // Components are turned into plain strings, so the comparison ignores the theme's styling.
        List<String> lines = ActionScriptDescriptions.buildScriptOverview(read.get(0), UIBase.getUITheme(), false).stream().map(Component::getString).toList();
        assertEquals(List.of(
                "• If: my_group, Once Per Session",
                "    • For Each Entry of fruits",
                "        • Comment: line one line two",
                "• Else",
                "    • Delay Gate: 500 ms",
                "• Folder: None",
                "• Set List Variable",
                "      ◦ Value: fruits = JSON array \"[\"a\"]\""), lines);
        // An empty script yields one "• None" line rather than an empty list.
        assertEquals(List.of("• None"), ActionScriptDescriptions.buildScriptOverview(new GenericExecutableBlock(), UIBase.getUITheme(), true).stream().map(Component::getString).toList());
    }

}
