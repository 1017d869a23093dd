/*
 * Runs action scripts through the real layout and scheduler paths. The first test writes two
 * layouts for the current screen: one with open and close scripts, and one whose layout-wide
 * requirements can never both be met. It reloads them and checks the list variables the scripts
 * leave behind when the title screen opens and closes. The second test writes a scheduler set with
 * a stored script and counts its runs tick by tick. Both snapshot the user variables first and, in
 * finally blocks, restore them and delete the written files so later tests start from the same
 * state.
 */
package de.ixlevia.fancymenu.customization.action;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.GenericExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ElseExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ForEachExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.IfExecutableBlock;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayerHandler;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.customization.requirement.RequirementRegistry;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementInstance;
import de.ixlevia.fancymenu.customization.scheduler.SchedulerHandler;
import de.ixlevia.fancymenu.customization.variables.UserVariableSnapshot;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ActionScriptsTest {

    /**
     * Wraps the pairs in a fresh generic block; see add for how they are read.
     */
    private static GenericExecutableBlock script(String... actionsAndValues) {
        GenericExecutableBlock script = new GenericExecutableBlock();
        add(script, actionsAndValues);
        return script;
    }

    /**
     * Reads the varargs as action identifier and value pairs: index i is the action and i + 1 its
     * value, so an odd count fails with an ArrayIndexOutOfBoundsException. It returns the same
     * block so calls can be nested inside constructor calls.
     */
    private static <T extends AbstractExecutableBlock> T add(T block, String... actionsAndValues) {
        for (int i = 0; i < actionsAndValues.length; i += 2) {
            block.getExecutables().add(new ActionInstance(ActionRegistry.getAction(actionsAndValues[i]), actionsAndValues[i + 1]));
        }
        return block;
    }

    /** A once-per-session requirement; in IF_NOT mode it is not met the first time it gets checked. */
    private static RequirementContainer oncePerSession(RequirementInstance.RequirementMode mode, String identifier) {
        RequirementContainer container = new RequirementContainer();
        RequirementInstance instance = new RequirementInstance(RequirementRegistry.getRequirement("once_per_session"), null, mode, container);
        // The identifier keys the once-per-session state, so separate identifiers keep separate
        // blocks apart, while the unmet layout reuses one identifier for both of its modes.
        instance.identifier = identifier;
        container.getInstances().add(instance);
        return container;
    }

    @Test
    void layoutScriptsRunWhenTheScreenOpensAndClosesAndUnmetLayoutsAreNotApplied() {
        Minecraft minecraft = TestGame.start();
        // Taken before any script runs and put back in the finally block.
        List<UserVariableSnapshot> variablesBefore = VariableHandler.getVariableSnapshots();
        Layout layout = Layout.buildForScreen(minecraft.screen);
        layout.layoutFile = new File(LayoutHandler.LAYOUT_DIR, "scripts_test.txt");
        // Traced: set_list gives [a, b, c]; the IF_NOT check fails on its first use, so the else
        // branch sets entry 0 to "else"; the for-each gives [else0, b1, c2]; the last action
        // writes index -1, the final entry, as "size 3". Result: [else0, b1, size 3].
        GenericExecutableBlock open = script("set_list", "script_list|||split_text|||,|||true|||true|||a,b,c");
        IfExecutableBlock ifBlock = add(new IfExecutableBlock(oncePerSession(RequirementInstance.RequirementMode.IF_NOT, "scripts_test_if")), "set_list_entry", "script_list|||0|||if");
        ifBlock.setAppendedBlock(add(new ElseExecutableBlock(), "set_list_entry", "script_list|||0|||else"));
        open.getExecutables().add(ifBlock);
        // $$list_index and $$list_entry are filled in on each pass, so entry 1 becomes "b"
        // followed by "1".
        open.getExecutables().add(add(new ForEachExecutableBlock("script_list"), "set_list_entry", "script_list|||$$list_index|||$$list_entry$$list_index"));
        add(open, "set_list_entry", "script_list|||-1|||size {\"placeholder\":\"list_size\",\"values\":{\"name\":\"script_list\"}}");
        layout.openScreenExecutableBlocks.add(open);
        layout.closeScreenExecutableBlocks.add(script("set_list", "script_closed|||split_text|||,|||true|||true|||closed"));
        // Only writes the file; the layout is not active until reloadLayouts reads it.
        TestGame.writeLayout(layout);
        Layout unmet = Layout.buildForScreen(minecraft.screen);
        unmet.layoutFile = new File(LayoutHandler.LAYOUT_DIR, "scripts_test_unmet.txt");
        // The same once-per-session instance, first in IF_NOT mode, then in IF mode: never both met.
        unmet.layoutWideRequirementContainer = oncePerSession(RequirementInstance.RequirementMode.IF_NOT, "scripts_test_unmet");
        unmet.layoutWideRequirementContainer.getInstances().addAll(oncePerSession(RequirementInstance.RequirementMode.IF, "scripts_test_unmet").getInstances());
        unmet.openScreenExecutableBlocks.add(script("set_list", "script_unmet|||split_text|||,|||true|||true|||applied"));
        TestGame.writeLayout(unmet);
        try {
            // The reload turns the written files into loaded layouts, and setting the title screen
            // then applies the matching ones and runs their open scripts.
            LayoutHandler.reloadLayouts();
            minecraft.setScreen(new TitleScreen());
            assertEquals(List.of("else0", "b1", "size 3"), VariableHandler.getListEntries("script_list"));
            // Only the first layout is active, because the other one fails its layout-wide
            // requirements.
            assertEquals(List.of("scripts_test"), ScreenCustomizationLayerHandler.getLayerOfScreen(minecraft.screen).activeLayouts.stream().map(Layout::getLayoutName).toList());
            // The unmet layout's open script never ran, so its list was never created.
            assertNull(VariableHandler.getListEntries("script_unmet"));
            assertNull(VariableHandler.getListEntries("script_closed"));
            // Switching away closes the title screen, which runs the close script.
            minecraft.setScreen(new PauseScreen(true));
            assertEquals(List.of("closed"), VariableHandler.getListEntries("script_closed"));
        } finally {
            // Deletes both layout files and reloads so no later test sees them.
            layout.layoutFile.delete();
            unmet.layoutFile.delete();
            LayoutHandler.reloadLayouts();
            minecraft.setScreen(new TitleScreen());
            VariableHandler.replaceVariables(variablesBefore);
        }
    }

    @Test
    void aSchedulerThatStartsOnLaunchRunsItsTicksAndStops() {
        TestGame.start();
        List<UserVariableSnapshot> variablesBefore = VariableHandler.getVariableSnapshots();
        // Each run replaces the list with its own entries joined by commas plus ",x". On the first
        // run the join leaves only an empty part, which is dropped, so the list grows by one "x"
        // per run.
        GenericExecutableBlock script = script("set_list", "scheduler_runs|||split_text|||,|||true|||true|||{\"placeholder\":\"list_join\",\"values\":{\"name\":\"scheduler_runs\",\"separator\":\",\"}},x");
        PropertyContainer scheduler = new PropertyContainer("scheduler");
        scheduler.putProperty("identifier", "test_scheduler");
        scheduler.putProperty("start_on_launch", "true");
        scheduler.putProperty("tick_delay_ms", "0");
        scheduler.putProperty("ticks_to_run", "3");
        // Links the scheduler to the script by identifier; writeScript stores the script inside
        // the same container so both are saved together.
        scheduler.putProperty("action_script", script.getIdentifier());
        TestGame.writeScript(script, scheduler);
        // Saves the scheduler set into the schedulers file that reload reads.
        TestGame.writeSet(SchedulerHandler.SET_TYPE, List.of(scheduler), SchedulerHandler.SCHEDULERS_FILE);
        try {
            SchedulerHandler.reload();
            assertTrue(SchedulerHandler.isRunning("test_scheduler"));
            // With tick_delay_ms at 0 the script runs once per tick: two ticks give two entries,
            // and the scheduler is still running.
            TestGame.runTicks(2);
            assertEquals(List.of("x", "x"), VariableHandler.getListEntries("scheduler_runs"));
            assertTrue(SchedulerHandler.isRunning("test_scheduler"));
            // Three more ticks add only one entry because ticks_to_run is 3, and after the third
            // run the scheduler stops.
            TestGame.runTicks(3);
            assertEquals(List.of("x", "x", "x"), VariableHandler.getListEntries("scheduler_runs"));
            assertFalse(SchedulerHandler.isRunning("test_scheduler"));
        } finally {
            SchedulerHandler.SCHEDULERS_FILE.delete();
            SchedulerHandler.reload();
            VariableHandler.replaceVariables(variablesBefore);
        }
    }

}
