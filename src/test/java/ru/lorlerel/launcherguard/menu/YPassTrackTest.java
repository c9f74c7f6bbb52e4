/*
 * Checks YPassTrack.parse, which reads a season pass from a body against a given local time in ms,
 * giving null when there is no pass.
 */
package ru.lorlerel.launcherguard.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class YPassTrackTest {

    /** 2024-01-01T12:00:00Z. */
    static final long NOON = 1_704_110_400_000L;

    @Test
    void parsesTrackWithSkewLevelsAndTitles() {
        YPassTrack.Track t = YPassTrack.parse("{'pass':{'name':'S','season':2,'now':'2024-01-01T12:00:05Z',"
                + "'ends_at':'2024-01-02T00:00:00Z','linked':true,'level':5,'xp':7,'level_xp':10,'next_xp':20,"
                + "'max_level':40,'premium':true,'claimable':1,'url':'/t','levels':[{'level':1,'requirement':100,"
                + "'reached':true,'free':{'titles':['Меч',5,true,['x'],{}],'kind':'item','rarity':'epic',"
                + "'claimed':true},'premium':[]},'z']}}", NOON);
        YPassTrack.Line free = new YPassTrack.Line(List.of("Меч", "5", "true"), "item", "epic", true);
        // Server "now" is 5 s past NOON, giving the 5000 ms skew; the end stays the real instant
        // NOON plus 12 h; titles keep strings, numbers and booleans as text; level "z" and the
        // empty premium array drop out.
        assertEquals(new YPassTrack.Track("S", 2, 5000, NOON + 43_200_000L, true, 5, 7, 10, 20, 40, true, 1,
                List.of(new YPassTrack.Level(1, 100, true, free, null)), "/t"), t);
    }

    @Test
    void absentPassMeansNoSeason() {
        assertNull(YPassTrack.parse("{'pass':null}", NOON));
        assertNull(YPassTrack.parse("{}", NOON));
    }

    @Test
    void missingOrMistypedFieldsTakeDefaults() {
        YPassTrack.Track t = YPassTrack.parse("{'pass':{'now':'2024-01-01T12:00:05','ends_at':'1970-01-01T00:00:00Z',"
                + "'next_xp':'9','linked':'true','levels':[{'free':{'titles':'x'}}]}}", NOON);
        // A "now" without a zone gives skew 0, the epoch end gives -1, and the quoted "9" and
        // "true" count as missing, unlike numbers in titles.
        assertEquals(new YPassTrack.Track("", 0, 0, -1, false, 0, 0, 0, -1, 0, false, 0,
                List.of(new YPassTrack.Level(0, 0, false, new YPassTrack.Line(List.of(), "", "", false), null)), ""), t);
    }
}
