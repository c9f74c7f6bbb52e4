/*
 * Checks whether a button's message is built from a given translation key, which stays the same
 * whatever language is shown.
 */
package ru.lorlerel.launcherguard;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class LauncherGuardMixinHelper {
    private LauncherGuardMixinHelper() {
    }

    /**
     * A literal or any other non-translatable message gives false.
     */
    public static boolean hasKey(Button button, String key) {
        Component message = button.getMessage();
        return message.getContents() instanceof TranslatableContents content
                && key.equals(content.getKey());
    }
}
