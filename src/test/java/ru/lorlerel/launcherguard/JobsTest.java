/*
 * Drives each player-facing job end to end. ClientRun starts the client in its own JVM on a
 * temporary game folder and feeds it console commands such as connect, tick, key, click and frame.
 * Each test then asserts on the printed transcript of screens, draw calls, messages the game
 * server got and links opened. The count helper checks how often a line appears, and decodesWhole
 * round-trips a payload through its codec so the server side reads exactly what the client writes.
 * Tests share nothing but the class: each gets its own folder, so game files, site files and
 * server.json start empty.
 */
package ru.lorlerel.launcherguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, through the stand-in client as a player drives it. */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class JobsTest {
    /**
     * JUnit injects a fresh folder for each test; ClientRun uses it as the game folder, and a site
     * folder or server.json written under it turns on the local site or the game server replies
     * for that run.
     */
    @TempDir
    Path dir;

    /**
     * Counts non-overlapping occurrences of text by splitting on it.
     */
    private static int count(String out, String text) {
        // The -1 limit keeps trailing empty pieces, so a match at the very end still counts:
        // "x|y|" split on "|" gives three pieces, count 2. Pattern.quote keeps "|", "{" and "."
        // from being read as regex.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    /** The server's decoder gives the payload back and leaves no byte unread. */
    private static <P> void decodesWhole(StreamCodec<RegistryFriendlyByteBuf, P> codec, P payload) {
        // The buffer is built with no registry argument, so this only suits payloads whose codec
        // needs no registry.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        assertEquals(payload, codec.decode(buf));
        // Equality alone would pass a decoder that stops early; no readable bytes left proves it
        // consumed exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void launchProofIsSentOnceFromTheTicketFile() throws Exception {
        // The ticket is read on the first connect; the second connect after disconnect finds no
        // file and must send no proof.
        String out = new ClientRun(dir).file(".ymine-launch-ticket", "T-42\n")
                .run("connect 127.0.0.1", "disconnect", "connect 127.0.0.1");
        // The proof line carries the ticket text, then the platform and mod id, joined by "|".
        assertEquals(1, count(out, "server got ymine:proof: T-42|fabric|launcherguard\n"), out);
        // The looser count rules out any second proof message, whatever its content.
        assertEquals(1, count(out, "server got ymine:proof"), out);
        assertFalse(Files.exists(dir.resolve(".ymine-launch-ticket")));
        decodesWhole(ProofPayload.CODEC, new ProofPayload("T-42|fabric|launcherguard"));
    }

    /**
     * A disconnect lands on the server list; the three clicks hit where the select, add and direct
     * buttons would sit, going from right to left.
     */
    @Test
    void serverListHidesItsEditingButtons() throws Exception {
        // The server list is where a dropped connection leads.
        String out = new ClientRun(dir).run("connect 127.0.0.1", "disconnect", "frame",
                "click 531 438", "click 427 438", "click 323 438", "screen");
        // Only the transcript from the server list on is checked, so labels drawn by earlier
        // screens can't match.
        String list = out.substring(out.indexOf("screen: JoinMultiplayerScreen"));
        assertTrue(list.contains("\"selectServer.select\""), list);
        for (String key : new String[] {"add", "edit", "delete", "direct"}) {
            assertFalse(list.contains("\"selectServer." + key + "\""), key);
        }
        // Clicks where add and direct were do nothing; select still joins.
        assertEquals(2, count(out, "joined 127.0.0.1"), out);
        // Joining through select closes the list. The two "joined" lines counted above are the
        // first connect and the select click, so the other clicks joined nothing.
        assertTrue(out.endsWith("screen: none\n"), out);
    }

    @Test
    void hudPlaysTheServersAnimationsUntilLeaving() throws Exception {
        // Three anim messages: a valid version 1 banner lasting 3000 ms, one with version 2, and
        // one whose JSON lacks its closing brace.
        String out = new ClientRun(dir).run("connect 127.0.0.1",
                "server anim {\"v\":1,\"anim\":\"banner\",\"text\":\"Hi\",\"dur\":3000}",
                "server anim {\"v\":2,\"anim\":\"banner\",\"text\":\"Other\"}",
                "server anim {\"v\":1,\"anim\":\"banner\",\"text\":\"Broken\"",
                "frame", "disconnect", "connect 127.0.0.1", "frame");
        // Hi appears only in the first frame; the frame after reconnecting doesn't draw it, so
        // leaving clears the running animation.
        assertEquals(1, count(out, "\"Hi\""), out);
        // An unknown version and malformed JSON are both dropped without drawing.
        assertFalse(out.contains("Other") || out.contains("Broken"), out);
    }

    @Test
    void emoteWheelSendsSitAndPlaysLocalEffectsOnlyOnOurServer() throws Exception {
        // G opens the wheel and a digit picks an entry: 1 sends sit, 2 plays a local effect shown
        // in the next frame. On other.test, G opens nothing.
        String out = new ClientRun(dir).run("connect 127.0.0.1", "tick", "key G", "tick", "key 1",
                "key G", "tick", "key 2", "frame",
                "connect other.test", "tick", "key G", "tick", "screen");
        // Both wheel screens come from our server; other.test adds none.
        assertEquals(2, count(out, "screen: EmoteWheelScreen"), out);
        assertTrue(out.contains("server got ymine:emote: {\"v\":1,\"action\":\"sit\"}\n"), out);
        // The fill spans the whole 854 by 480 frame; the two dots accept any leading byte of the
        // colour.
        assertTrue(Pattern.compile("fill 0 0 854 480 #..FFD9A0").matcher(out).find(), out);
        assertTrue(out.endsWith("screen: none\n"), out);
        decodesWhole(EmotePayload.CODEC, new EmotePayload("{\"v\":1,\"action\":\"sit\"}"));
    }

    @Test
    void skinsComeFromTheCatalogueOnlyOnOurServer() throws Exception {
        // server.json puts Alice in the player list, and the site's skin index points her at a PNG
        // on the site's own port.
        ClientRun client = new ClientRun(dir).file("server.json", "{\"players\":[\"Alice\"]}");
        client.file("site/api/minecraft/skins/index.json", "{\"skins\":{\"Alice\":{\"url\":\"http://localhost:"
                + client.port + "/a.png\",\"model\":\"slim\",\"v\":\"1\"}}}");
        // A blank 64 by 64 ARGB image is enough for the download and cache path.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("site/a.png").toFile());
        // The wait gives the catalogue fetch and the image download time to finish before players
        // are listed.
        String out = client.run("connect 127.0.0.1", "tick", "wait 1000", "players",
                "connect other.test", "tick", "players");
        // The texture id ends in 40 word characters; the same group names the cached file checked
        // next.
        Matcher ours = Pattern.compile("player Alice launcherguard:skins/(\\w{40}) SLIM\n").matcher(out);
        assertTrue(ours.find(), out);
        assertTrue(Files.isRegularFile(dir.resolve("yagine_skins/" + ours.group(1) + ".png")), out);
        // Only output after joining other.test is searched, where Alice must fall back to the
        // default wide skin.
        String other = out.substring(out.indexOf("joined other.test"));
        assertTrue(other.contains("player Alice minecraft:entity/player/wide/steve WIDE\n"), out);
    }

    @Test
    void titleMenuDrawsItsButtonsAndOnlineCountAndJoins() throws Exception {
        // The site's status page reports 23 online, which the title menu shows as a count label.
        ClientRun client = new ClientRun(dir).file("site/api/minecraft/status/index.json",
                "{\"available\":true,\"online\":23,\"max_players\":100}");
        // The wait lets the status request finish; then the first click opens support and the
        // second starts playing.
        String out = client.run("wait 1000", "frame", "click 190 266", "click 190 224");
        for (String text : new String[] {"НАЧАТЬ ИГРАТЬ", "ТЕХНИЧЕСКАЯ ПОДДЕРЖКА", "DISCORD", "TELEGRAM",
                "НАСТРОЙКИ", "ВЫЙТИ", "23 ИГРОКА В СЕТИ"}) {
            assertTrue(out.contains("\"" + text + "\""), text);
        }
        // No label beginning with "menu." is drawn.
        assertFalse(out.contains("\"menu."), out);
        // The support link is built on the site base address, and the play button joins and closes
        // the menu.
        assertTrue(out.endsWith("open uri: http://127.0.0.1:" + client.port + "/support/\njoined 127.0.0.1\n"
                + "screen: none\n"), out);
    }

    @Test
    void pauseMenuShowsTheNickAndOpensTheShopOrItsPage() throws Exception {
        ClientRun client = new ClientRun(dir);
        // The same click first opens the shop screen; after the server's acts are switched off, it
        // opens the shop page instead.
        String out = client.run("connect 127.0.0.1", "tick", "key ESCAPE", "frame", "click 92 283",
                "key ESCAPE", "server acts off", "click 92 283");
        // The nick comes from the player name that ClientRun passes.
        assertTrue(out.contains(" \"Steve\"\n"), out);
        assertTrue(out.contains("screen: ShopScreen"), out);
        // Exactly one link opens: the first click opened a screen, not a page.
        assertEquals(1, count(out, "open uri:"), out);
        assertTrue(out.endsWith("open uri: http://127.0.0.1:" + client.port + "/shop/\n"), out);
    }

    @Test
    void menuBackgroundCoversVanillaScreensOnlyOutsideAWorld() throws Exception {
        // The click on the title menu opens options before any world; the later click opens
        // options from the pause menu inside the world.
        String out = new ClientRun(dir).run("click 127 338", "frame",
                "connect 127.0.0.1", "tick", "key ESCAPE", "click 214 245", "frame");
        // The transcript splits at the first join: before it no world is loaded, after it one is.
        String title = out.substring(0, out.indexOf("joined")), world = out.substring(out.indexOf("joined"));
        // Options opened from the title menu must show the full-screen fill of the menu background
        // colour.
        assertTrue(title.contains("screen: OptionsScreen") && title.contains("fill 0 0 854 480 #400A0816"), out);
        assertFalse(title.contains("#FF101018"), out);
        // In a world the other fill colour is drawn and the menu one never is, so the menu
        // background stays out of worlds.
        assertTrue(world.contains("screen: OptionsScreen") && world.contains("fill 0 0 854 480 #FF101018"), out);
        assertFalse(world.contains("#400A0816"), out);
    }
}
