// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        // The singleplayer button does nothing here, where the game opens the world list; the
        // Realms, language and accessibility buttons are left out.
        addRenderableWidget(Button.of(Component.translatable("menu.singleplayer"), b -> { }, x, y, 200, 20));
        addRenderableWidget(Button.of(Component.translatable("menu.multiplayer"),
                b -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this)), x, y + 24, 200, 20));
        addRenderableWidget(Button.of(Component.translatable("menu.options"),
                b -> minecraft.gui.setScreen(new OptionsScreen(this)), x, y + 72, 98, 20));
        addRenderableWidget(Button.of(Component.translatable("menu.quit"), b -> minecraft.stop(), x + 102, y + 72, 98, 20));
    }

    /** The panorama: a plain fill. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFF1E3048);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
