// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The server list: "select" joins ymine.server.host; the list editing buttons do nothing here. */
public class JoinMultiplayerScreen extends Screen {
    private final Screen parent;

    public JoinMultiplayerScreen(Screen parent) {
        super(Component.translatable("multiplayer.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int y = height - 52;
        int x = width / 2 - 154;
        // Select joins the ymine.server.host property, not a chosen list entry, and the next four
        // buttons do nothing, unlike Minecraft, where they open their own screens.
        addRenderableWidget(Button.of(Component.translatable("selectServer.select"),
                b -> minecraft.connect(System.getProperty("ymine.server.host", "play.server.example")), x, y, 100, 20));
        addRenderableWidget(Button.of(Component.translatable("selectServer.direct"), b -> { }, x + 104, y, 100, 20));
        addRenderableWidget(Button.of(Component.translatable("selectServer.add"), b -> { }, x + 208, y, 100, 20));
        addRenderableWidget(Button.of(Component.translatable("selectServer.edit"), b -> { }, x, y + 24, 74, 20));
        addRenderableWidget(Button.of(Component.translatable("selectServer.delete"), b -> { }, x + 78, y + 24, 74, 20));
        addRenderableWidget(Button.of(Component.translatable("gui.back"), b -> onClose(), x + 234, y + 24, 74, 20));
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
