/*
 * Drives the pause menu's battle pass, shop and case screens end to end through ClientRun. Page
 * data comes from files under the site folder, and server.json sets the game server's replies to
 * ymine:act requests by op name. Each test clicks through a screen, then uses inOrder to check the
 * transcript shows the screen, its labels, the exact request sent and the text of the reply, in
 * that order.
 */
package ru.lorlerel.launcherguard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of the pause menu's screens, through the stand-in client and game server. */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class ScreenJobsTest {
    /**
     * ClientRun joins commands with newlines, so this single string becomes three commands that
     * join the server and open the pause menu.
     */
    private static final String PAUSE = "connect 127.0.0.1\ntick\nkey ESCAPE";

    @TempDir
    Path dir;

    /** Each part is printed, each after the one before it. */
    private static void inOrder(String out, String... parts) {
        // Search position; each part is looked for only after the end of the previous match.
        int at = 0;
        for (String part : parts) {
            // Starting at the previous end means parts can't overlap or match backwards: in "a b
            // a" with parts "b" and "a", b is found at 2 and the search for a starts at 3, finding
            // 4.
            at = out.indexOf(part, at);
            assertTrue(at >= 0, part + " missing in order in:\n" + out);
            // Moving past the whole part keeps a repeated part from matching the same text twice.
            at += part.length();
        }
    }

    @Test
    void battlePassCardOpensTheTrackWhereATileClaimsThroughTheServer() throws Exception {
        // The pass data sits under the player uuid that ClientRun passes to the client.
        String bp = "site/api/minecraft/battlepass/00000000-0000-0000-0000-000000000001/";
        // The card reads index.json, the track screen reads track/index.json, and bp.claim gets a
        // successful reply with a message.
        String out = new ClientRun(dir)
                .file(bp + "index.json", "{\"pass\":{\"linked\":true,\"level\":7,\"claimable\":1}}")
                .file(bp + "track/index.json", "{\"pass\":{\"linked\":true,\"level\":7,\"levels\":["
                        + "{\"level\":6,\"reached\":true,\"free\":{\"titles\":[\"Gem\"]}},"
                        + "{\"level\":9,\"free\":{\"titles\":[\"Orb\"]}}]}}")
                .file("server.json", "{\"replies\":{\"bp.claim\":{\"ok\":true,\"message\":\"Claimed!\"}}}")
                // The card's claim button, then level 6's free tile.
                .run(PAUSE, "wait 2000", "frame", "click 678 166", "wait 2000", "frame",
                        "click 137 184", "wait 300", "frame");
        // The claim is this run's first act, so it carries id 1; it names level 6 and the free
        // tier of the clicked tile, and the reply's message is drawn afterwards.
        inOrder(out, "\"Ур. 7\"", "screen: BattlePassScreen", "\"6\"", "\"9\"",
                "server got ymine:act: {\"id\":1,\"op\":\"bp.claim\",\"args\":{\"level\":6,\"tier\":\"free\"}}\n",
                "\"Claimed!\"");
    }

    @Test
    void shopDrawsTheCatalogueAndShowsTheUnpaidAnswerAfterConfirming() throws Exception {
        // Only shop.catalog has a reply: one category and one product priced 99 RUB that can be
        // bought.
        String out = new ClientRun(dir).file("server.json", "{\"replies\":{\"shop.catalog\":{\"ok\":true,"
                        + "\"categories\":[{\"slug\":\"r\",\"title\":\"Ranks\"}],\"products\":[{\"slug\":\"vip\","
                        + "\"title\":\"VIP\",\"category\":\"r\",\"price\":\"99\",\"currency\":\"RUB\",\"can_buy\":true}]}}}")
                // МАГАЗИН, then buy, then confirm.
                .run(PAUSE, "click 71 283", "wait 300", "frame", "click 698 431", "frame",
                        "click 367 274", "wait 300", "frame");
        // The buy request has id 2 because the catalogue request took id 1. No reply is set for
        // shop.buy, and the expected result is the failure heading with the buy-on-the-site
        // message.
        inOrder(out, "screen: ShopScreen", "\"Ranks\"", "\"VIP\"", "\"99 RUB\"", "\"КУПИТЬ ЗА 99 RUB\"",
                "\"Купить «VIP»?\"",
                "server got ymine:act: {\"id\":2,\"op\":\"shop.buy\",\"args\":{\"slug\":\"vip\",\"price\":\"99\"}}\n",
                "\"Не получилось\"", "\"Payment not confirmed: buy on the site.\"");
    }

    @Test
    void caseOpensOnTheReelAtTheServersIndex() throws Exception {
        // One case with two reel cells; case.open replies with index 1 and one case left.
        String out = new ClientRun(dir).file("server.json", "{\"replies\":{\"case.list\":{\"ok\":true,\"cases\":["
                        + "{\"case_id\":4,\"title\":\"Box\",\"count\":2,\"reel\":[{\"title\":\"Gold\",\"material\":"
                        + "\"gold_nugget\"},{\"title\":\"Star\",\"material\":\"nether_star\"}]}]},"
                        + "\"case.open\":{\"ok\":true,\"index\":1,\"left\":1,\"item\":{\"title\":\"Star\"}}}}")
                // КЕЙСЫ, then ОТКРЫТЬ; space skips the spin.
                .run(PAUSE, "click 199 283", "wait 300", "frame", "click 750 440", "wait 300",
                        "key SPACE", "frame");
        // Reel items are drawn 40 pixels apart, and the open button's count drops from 2 to 1 once
        // the server answers.
        inOrder(out, "screen: CasesScreen", "\"Box\"", "item 271 104 minecraft:gold_nugget",
                "item 311 104 minecraft:nether_star", "\"ОТКРЫТЬ (2)\"",
                "server got ymine:act: {\"id\":2,\"op\":\"case.open\",\"args\":{\"case_id\":4}}\n",
                "\"Star\"", "\"ОТКРЫТЬ ЕЩЁ (1)\"");
        // The highlighted (winning) cell is drawn last and holds reel[1]; the list row holds reel[0].
        assertTrue(Pattern.compile("#FF2A2050\nfill [^\n]+\nitem \\S+ \\S+ minecraft:nether_star\n")
                .matcher(out).find(), out);
    }
}
