/*
 * Tests YBattlePass.parse, which reads the site's pass JSON into Data, with single-quoted keys
 * accepted and times read against the client clock passed in. No pass gives null, missing or
 * mistyped fields take defaults, and a body or pass that isn't an object throws
 * IllegalStateException.
 */
package ru.lorlerel.launcherguard.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class YBattlePassTest {

    /** 2024-01-01T00:00:00Z. */
    static final long T0 = 1_704_067_200_000L;

    @Test
    void parsesPassWithClockSkewChainAndQuests() {
        // The server's now is 500 ms after T0, which gives the skew of 500, and ends_at at
        // 03:00+03:00 is T0 in UTC. The number 7 in chain and the string quest are skipped, and a
        // premium reward given as a string becomes null.
        YBattlePass.Data d = YBattlePass.parse("{'pass':{'name':'Сезон','season':3,"
                + "'now':'2024-01-01T00:00:00.500Z','ends_at':'2024-01-01T03:00:00+03:00','linked':true,'level':4,"
                + "'xp':50,'level_xp':100,'next_xp':200,'max_level':30,'premium':true,'claimable':2,'url':'/bp',"
                + "'chain':[{'level':1,'reached':true,'free':{'title':'Меч','kind':'item','rarity':'rare',"
                + "'claimed':true},'premium':'x'},7],"
                + "'quests':[{'title':'Q','period':'day','progress':1,'count':3,'done':true},'q']}}", T0);
        assertEquals(new YBattlePass.Data("Сезон", 3, 500, T0, true, 4, 50, 100, 200, 30, true, 2,
                List.of(new YBattlePass.Step(1, true, new YBattlePass.Reward("Меч", "item", "rare", true), null)),
                List.of(new YBattlePass.Quest("Q", "day", 1, 3, true)), "/bp"), d);
    }

    @Test
    void absentPassMeansNoSeason() {
        assertNull(YBattlePass.parse("{}", T0));
        assertNull(YBattlePass.parse("{'pass':null}", T0));
    }

    @Test
    void missingOrMistypedFieldsTakeDefaults() {
        // An unparsable now gives no skew, and an end with no zone gives -1. A quoted number, a
        // quoted boolean, 1 in place of true, and objects where a string or list is expected all
        // fall back to defaults; an empty quest object yields a quest of defaults.
        YBattlePass.Data d = YBattlePass.parse("{'pass':{'now':'soon','ends_at':'2024-01-01T00:00:00',"
                + "'season':'3','linked':'true','premium':1,'name':{},'chain':{},'quests':[{}]}}", T0);
        assertEquals(new YBattlePass.Data("", 0, 0, -1, false, 0, 0, 0, -1, 0, false, 0, List.of(),
                List.of(new YBattlePass.Quest("", "", 0, 0, false)), ""), d);
    }

    @Test
    void nonObjectBodyOrPassThrows() {
        // A pass that isn't an object, or a top-level array, throws instead of returning null.
        assertThrows(IllegalStateException.class, () -> YBattlePass.parse("{'pass':5}", T0));
        assertThrows(IllegalStateException.class, () -> YBattlePass.parse("[]", T0));
    }
}
