package ru.lorlerel.launcherguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, through the stand-in client as a player drives it. */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class JobsTest {
    @TempDir
    Path dir;

    private static int count(String out, String text) {
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void launchProofIsSentOnceFromTheTicketFile() throws Exception {
        String out = new ClientRun(dir).file(".ymine-launch-ticket", "T-42\n")
                .run("connect 127.0.0.1", "disconnect", "connect 127.0.0.1");
        assertEquals(1, count(out, "server got ymine:proof: T-42|fabric|launcherguard\n"), out);
        assertEquals(1, count(out, "server got ymine:proof"), out);
        assertFalse(Files.exists(dir.resolve(".ymine-launch-ticket")));
    }

    @Test
    void serverListHidesItsEditingButtons() throws Exception {
        // The server list is where a dropped connection leads.
        String out = new ClientRun(dir).run("connect 127.0.0.1", "disconnect", "frame",
                "click 531 438", "click 427 438", "click 323 438", "screen");
        String list = out.substring(out.indexOf("screen: JoinMultiplayerScreen"));
        assertTrue(list.contains("\"selectServer.select\""), list);
        for (String key : new String[] {"add", "edit", "delete", "direct"}) {
            assertFalse(list.contains("\"selectServer." + key + "\""), key);
        }
        // Clicks where add and direct were do nothing; select still joins.
        assertEquals(2, count(out, "joined 127.0.0.1"), out);
        assertTrue(out.endsWith("screen: none\n"), out);
    }

    @Test
    void hudPlaysTheServersAnimationsUntilLeaving() throws Exception {
        String out = new ClientRun(dir).run("connect 127.0.0.1",
                "server anim {\"v\":1,\"anim\":\"banner\",\"text\":\"Hi\",\"dur\":3000}",
                "server anim {\"v\":2,\"anim\":\"banner\",\"text\":\"Other\"}",
                "server anim {\"v\":1,\"anim\":\"banner\",\"text\":\"Broken\"",
                "frame", "disconnect", "connect 127.0.0.1", "frame");
        assertEquals(1, count(out, "\"Hi\""), out);
        assertFalse(out.contains("Other") || out.contains("Broken"), out);
    }

    @Test
    void emoteWheelSendsSitAndPlaysLocalEffectsOnlyOnOurServer() throws Exception {
        String out = new ClientRun(dir).run("connect 127.0.0.1", "tick", "key G", "tick", "key 1",
                "key G", "tick", "key 2", "frame",
                "connect other.test", "tick", "key G", "tick", "screen");
        assertEquals(2, count(out, "screen: EmoteWheelScreen"), out);
        assertTrue(out.contains("server got ymine:emote: {\"v\":1,\"action\":\"sit\"}\n"), out);
        assertTrue(Pattern.compile("fill 0 0 854 480 #..FFD9A0").matcher(out).find(), out);
        assertTrue(out.endsWith("screen: none\n"), out);
    }
}
