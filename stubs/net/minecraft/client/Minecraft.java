// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client;

import java.net.InetSocketAddress;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;

import standin.GameServer;

/**
 * The client: settings come from system properties (host.player.name, host.player.uuid), the GUI
 * is guiWidth x guiHeight, and every input comes from the console (net.minecraft.client.main.Main).
 */
public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public LocalPlayer player;
    public ClientLevel level;
    public int guiWidth = 854;
    public int guiHeight = 480;
    public int mouseX;
    public int mouseY;
    public boolean running = true;

    private final User user;
    private final UUID uuid;
    private final GameServer server;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;

    public Minecraft(GameServer server) {
        instance = this;
        this.server = server;
        String name = System.getProperty("host.player.name", "Player");
        this.user = new User(name);
        String id = System.getProperty("host.player.uuid");
        this.uuid = id != null ? UUID.fromString(id) : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public User getUser() {
        return user;
    }

    /**
     * Always false in this stub, so code that checks for an integrated server always takes the
     * multiplayer path; the game returns true while a singleplayer world's server is running.
     */
    public boolean hasSingleplayerServer() {
        return false;
    }

    /** Queues a task for the client thread: it runs at the next tick, wait or frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public void tick() {
        runTasks();
        // Only END_CLIENT_TICK listeners fire here; Fabric API also fires START_CLIENT_TICK at the
        // start of each tick, which this stub never does.
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }

    /** One frame: the HUD when in a world, then the open screen's background and contents. */
    public void frame() {
        runTasks();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(guiWidth, guiHeight);
        if (level != null) {
            HudElementRegistry.render(g, DeltaTracker.ONE);
        }
        Screen screen = gui.screen();
        if (screen != null) {
            // The partial tick is always 0 here, where the game passes the current frame's value,
            // and no world is drawn, only the HUD and the screen.
            screen.extractBackground(g, mouseX, mouseY, 0f);
            screen.extractRenderState(g, mouseX, mouseY, 0f);
        }
    }

    public void start() {
        gui.setScreen(new TitleScreen());
    }

    public void stop() {
        running = false;
    }

    public void resize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        Screen screen = gui.screen();
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    /** Joins the game server under this host name, then fires JOIN. */
    public void connect(String host) {
        if (connection != null) {
            disconnect();
        }
        // The port is fixed at 25565, the address is never resolved and no packets are exchanged.
        // The tab list is filled straight from the GameServer's names, with each UUID made from
        // the bare name bytes rather than sent by a server.
        connection = new ClientPacketListener(new Connection(InetSocketAddress.createUnresolved(host, 25565), server));
        player = new LocalPlayer(uuid);
        level = new ClientLevel();
        for (String name : server.players()) {
            connection.getOnlinePlayers().add(new PlayerInfo(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name)));
        }
        connection.getOnlinePlayers().add(new PlayerInfo(new GameProfile(uuid, user.getName())));
        System.out.println("joined " + host);
        gui.setScreen(null);
        for (ClientPlayConnectionEvents.Join listener : ClientPlayConnectionEvents.JOIN.listeners()) {
            listener.onPlayReady(connection, connection, this);
        }
    }

    public void disconnect() {
        if (connection == null) {
            return;
        }
        ClientPacketListener left = connection;
        connection = null;
        player = null;
        level = null;
        System.out.println("left");
        for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(left, this);
        }
    }

    /** Puts the mouse at x, y and gives the open screen, or null. */
    private Screen pointAt(int x, int y) {
        mouseX = x;
        mouseY = y;
        return gui.screen();
    }

    public void click(int x, int y, int button) {
        Screen screen = pointAt(x, y);
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(x, y, button);
            screen.mouseClicked(event, false);
            if (gui.screen() == screen) {
                screen.mouseReleased(event);
            }
        }
    }

    public void press(int x, int y) {
        Screen screen = pointAt(x, y);
        if (screen != null) {
            screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
        }
    }

    public void drag(int x, int y) {
        int dx = x - mouseX;
        int dy = y - mouseY;
        Screen screen = pointAt(x, y);
        if (screen != null) {
            screen.mouseDragged(new MouseButtonEvent(x, y, 0), dx, dy);
        }
    }

    public void release(int x, int y) {
        Screen screen = pointAt(x, y);
        if (screen != null) {
            screen.mouseReleased(new MouseButtonEvent(x, y, 0));
        }
    }

    public void scroll(int x, int y, double dy, double dx) {
        Screen screen = pointAt(x, y);
        if (screen != null) {
            screen.mouseScrolled(x, y, dx, dy);
        }
    }

    /**
     * With a screen open the key goes to it; otherwise Escape in a world opens the pause screen and
     * any other key is a click of the key mappings bound to it.
     */
    public void key(int key, boolean down) {
        Screen screen = gui.screen();
        if (screen != null) {
            if (down) {
                screen.keyPressed(new KeyEvent(key));
            } else {
                screen.keyReleased(new KeyEvent(key));
            }
        } else if (down && key == 256 && level != null) {
            gui.setScreen(new PauseScreen());
        } else if (down) {
            KeyMapping.click(key);
        }
    }
}
