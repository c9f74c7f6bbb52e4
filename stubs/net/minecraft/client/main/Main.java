// Stand-in for the Minecraft host (see README): the text console client that drives it.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

import standin.GameServer;
import standin.Site;

/** Opens the title screen, then runs one console command a line from standard input. */
public final class Main {
    private static final Map<String, Integer> KEYS = Map.of("ESCAPE", 256, "SPACE", 32, "LEFT", 263, "RIGHT", 262,
            "ENTER", 257, "TAB", 258, "BACKSPACE", 259);

    private Main() {
    }

    /**
     * Unlike the game's Main, which starts the client from launch options in args, this ignores
     * args and drives the client from console commands, one a line on standard input, until quit
     * or the end of input.
     */
    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer();
        String file = System.getProperty("host.server.file");
        if (file != null) {
            server.load(Path.of(file));
        }
        String site = System.getProperty("ymine.site.base");
        String dir = System.getProperty("host.site.dir");
        if (site != null && dir != null) {
            Site.start(URI.create(site), Path.of(dir));
        }
        Minecraft mc = new Minecraft(server);
        mc.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; mc.running && (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                run(mc, server, line);
            } catch (Exception err) {
                System.out.println("error: " + err);
            }
            System.out.flush();
        }
        System.exit(0);
    }

    private static void run(Minecraft mc, GameServer server, String line) throws Exception {
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "size" -> mc.resize(num(a, 1), num(a, 2));
            case "move" -> {
                mc.mouseX = num(a, 1);
                mc.mouseY = num(a, 2);
            }
            case "frame" -> {
                if (a.length > 2) {
                    mc.mouseX = num(a, 1);
                    mc.mouseY = num(a, 2);
                }
                mc.frame();
            }
            case "click" -> mc.click(num(a, 1), num(a, 2), a.length > 3 ? num(a, 3) : 0);
            case "press" -> mc.press(num(a, 1), num(a, 2));
            case "drag" -> mc.drag(num(a, 1), num(a, 2));
            case "release" -> mc.release(num(a, 1), num(a, 2));
            case "scroll" -> mc.scroll(num(a, 1), num(a, 2), Double.parseDouble(a[3]),
                    a.length > 4 ? Double.parseDouble(a[4]) : 0);
            case "key", "keyup" -> mc.key(key(a[1]), a[0].equals("key"));
            case "tick" -> {
                for (int i = a.length > 1 ? num(a, 1) : 1; i > 0; i--) {
                    mc.tick();
                }
            }
            case "wait" -> {
                Thread.sleep(num(a, 1));
                mc.runTasks();
            }
            case "connect" -> mc.connect(a.length > 1 ? a[1] : System.getProperty("ymine.server.host", "play.server.example"));
            case "disconnect" -> {
                // Dropped by the server: back to the server list, as after a lost connection.
                mc.disconnect();
                mc.gui.setScreen(new JoinMultiplayerScreen(new TitleScreen()));
            }
            case "players" -> {
                if (mc.getConnection() != null) {
                    for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
                        PlayerSkin skin = info.getSkin();
                        System.out.println("player " + info.getProfile().name() + " " + skin.body().id() + " " + skin.model());
                    }
                }
            }
            case "server" -> server.command(line.substring(line.indexOf(a[1])));
            case "screen" -> {
                Screen screen = mc.gui.screen();
                System.out.println(screen == null ? "screen: none"
                        : "screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
            }
            case "quit" -> mc.stop();
            default -> System.out.println("error: unknown command " + a[0]);
        }
    }

    private static int num(String[] a, int i) {
        return (int) Math.round(Double.parseDouble(a[i]));
    }

    /** A GLFW key code, or a name: a letter or digit is its ASCII code. */
    private static int key(String name) {
        String upper = name.toUpperCase();
        if (KEYS.containsKey(upper)) {
            return KEYS.get(upper);
        }
        return upper.length() == 1 ? upper.charAt(0) : Integer.parseInt(name);
    }
}
