// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        // Only four buttons are made here; the game's pause menu also has statistics, feedback,
        // LAN and other buttons.
        int x = width / 2 - 102;
        int y = height / 4 + 8;
        addRenderableWidget(Button.of(Component.translatable("menu.returnToGame"), b -> onClose(), x, y, 204, 20));
        addRenderableWidget(Button.of(Component.translatable("gui.advancements"),
                b -> minecraft.gui.setScreen(new AdvancementsScreen(this)), x, y + 24, 98, 20));
        addRenderableWidget(Button.of(Component.translatable("menu.options"),
                b -> minecraft.gui.setScreen(new OptionsScreen(this)), x, y + 48, 98, 20));
        addRenderableWidget(Button.of(Component.translatable("menu.disconnect"), b -> {
            minecraft.disconnect();
            minecraft.gui.setScreen(new TitleScreen());
        }, x, y + 96, 204, 20));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
