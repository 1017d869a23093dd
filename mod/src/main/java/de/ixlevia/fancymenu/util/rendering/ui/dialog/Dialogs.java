/*
 * Every dialog goes through openGeneric, which wraps a body in a PiPWindow that uses the mod's UI
 * scale and opens it centered. The message helpers first size the body to its text. They then make
 * the window modal by blocking input to the game screen and forcing focus. Callers get the body
 * and window back as a pair, so they can change either after opening.
 */
package de.ixlevia.fancymenu.util.rendering.ui.dialog;

import de.ixlevia.fancymenu.util.Pair;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.message.MessageDialogBody;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.message.MessageDialogStyle;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

/**
 * Opens dialogs as PiP windows in front of everything.
 */
public class Dialogs {

    /** A message with an OK button. */
    @NotNull
    public static Pair<MessageDialogBody, PiPWindow> openMessage(@NotNull Component message, @NotNull MessageDialogStyle style) {
        return openMessageDialog(new MessageDialogBody(message, style, null), style);
    }

    /** A message with OK and Cancel: the callback gets true for OK, false for Cancel or closing. */
    @NotNull
    public static MessageDialogBody openMessageWithCallback(@NotNull Component message, @NotNull MessageDialogStyle style, @NotNull Consumer<Boolean> callback) {
        // Only the body is returned; its setAcceptLabel and setAlternative can still change the
        // buttons after the window is open.
        return openMessageDialog(new MessageDialogBody(message, style, callback), style).getFirst();
    }

    @NotNull
    private static Pair<MessageDialogBody, PiPWindow> openMessageDialog(@NotNull MessageDialogBody body, @NotNull MessageDialogStyle style) {
        // The body is sized in its own units (the mod's UI scale): GUI pixels times the game's GUI scale.
        int height = body.getMinBodyHeight((float) (Minecraft.getInstance().getWindow().getGuiScaledHeight() * Minecraft.getInstance().getWindow().getGuiScale()));
        Pair<MessageDialogBody, PiPWindow> dialog = openGeneric(body, body.getTitle(), style.getIcon(), MessageDialogBody.WIDTH, height);
        // Applied to the window just opened, so this dialog keeps focus and the screen below gets
        // no input while it is shown.
        dialog.getSecond().setBlockMinecraftScreenInputs(true).setForceFocus(true);
        return dialog;
    }

    /** Opens the body in a window of the given size. */
    @NotNull
    public static <T extends PiPWindowBody> Pair<T, PiPWindow> openGeneric(@NotNull T body, @NotNull Component title, @Nullable MaterialIcon icon, int width, int height) {
        // The minimum size is capped at 100 by 60 but never exceeds the given size; for example,
        // 360 by 40 gives a minimum of 100 by 40.
        PiPWindow window = new PiPWindow(title)
                .setIcon(icon)
                .setScreen(body)
                .setForceFancyMenuUiScale(true)
                .setMinSize(Math.min(width, 100), Math.min(height, 60))
                .setSize(width, height);
        PiPWindowHandler.INSTANCE.openWindowCentered(window, null);
        return Pair.of(body, window);
    }

}
