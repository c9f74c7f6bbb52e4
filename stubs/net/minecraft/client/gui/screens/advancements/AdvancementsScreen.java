// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/** A plain screen with "done", back to its parent. */
public class AdvancementsScreen extends OptionsScreen {
    public AdvancementsScreen(Screen parent) {
        super(Component.translatable("gui.advancements"), parent);
    }
}
