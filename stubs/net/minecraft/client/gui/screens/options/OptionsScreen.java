// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen parent;

    public OptionsScreen(Screen parent) {
        this(Component.translatable("options.title"), parent);
    }

    protected OptionsScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Only a Done button here; Minecraft's options screen also lists setting buttons.
        addRenderableWidget(Button.of(Component.translatable("gui.done"), b -> onClose(), width / 2 - 100, height - 27, 200, 20));
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
