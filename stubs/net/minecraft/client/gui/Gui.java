// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

/** Holds the open screen; with no world loaded, closing a screen opens the title screen. */
public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        if (next == null && minecraft.level == null) {
            next = new TitleScreen();
        }
        screen = next;
        if (next == null) {
            System.out.println("screen: none");
            return;
        }
        System.out.println("screen: " + next.getClass().getSimpleName() + " \"" + next.getTitle().getString() + "\"");
        next.init(minecraft, minecraft.guiWidth, minecraft.guiHeight);
    }
}
