/*
 * Tests YCases parsing. parseListing reads the case catalogue into Listing, CaseKind and Cell,
 * skipping entries that aren't objects and defaulting bad fields. The helpers color, num and bool
 * accept only an exact shape or JSON type, and anything else gives their default.
 */
package ru.lorlerel.launcherguard.menu;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class YCasesTest {

    /**
     * Gson's parseString reads leniently, which lets the tests write JSON with single quotes.
     */
    static JsonObject j(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    @Test
    void parsesCatalogueSkippingNonObjects() {
        // The number 5 in the reel and the string 'x' in the cases are skipped, colours gain an
        // opaque FF alpha byte, and percent stays a string.
        YCases.Listing l = YCases.parseListing(j("{'cases':[{'case_id':7,'title':'Кейс','rarity':'epic',"
                + "'color':'#112233','count':2,'icon':'/c.png','reel':[{'title':'Меч','rarity':'rare',"
                + "'rarity_label':'Редкий','color':'#000001','kind':'item','material':'stone','percent':'12.5',"
                + "'icon':'/i.png'},5]},'x'],'storage_count':3,'shop_url':'/shop'}"));
        YCases.Cell cell = new YCases.Cell("Меч", "rare", "Редкий", 0xFF000001, "item", "stone", "12.5", "/i.png");
        assertEquals(new YCases.Listing(List.of(new YCases.CaseKind(7, "Кейс", "epic", 0xFF112233, 2,
                List.of(cell), "/c.png")), 3, "/shop"), l);
    }

    @Test
    void partialCaseIsListedWithDefaults() {
        // An object title gives "", a string reel gives an empty list, and a missing colour gives
        // 0xFF9CA3AF.
        assertEquals(new YCases.Listing(List.of(new YCases.CaseKind(0, "", "", 0xFF9CA3AF, 0, List.of(), "")), 0, ""),
                YCases.parseListing(j("{'cases':[{'title':{},'reel':'no'}]}")));
        // cases must be an array; an object yields no cases.
        assertEquals(List.of(), YCases.parseListing(j("{'cases':{}}")).cases());
    }

    @Test
    void colorNeedsHashAndSixHexDigits() {
        // Lowercase hex is accepted, and alpha is forced to FF.
        assertEquals(0xFFFF8800, YCases.color("#ff8800"));
        // No hash, three digits, null, non-hex characters and seven digits all give the default
        // colour.
        for (String bad : new String[] {"ff8800", "#f80", null, "#ff88zz", "#ff88001"}) {
            assertEquals(0xFF9CA3AF, YCases.color(bad), bad);
        }
    }

    @Test
    void numAndBoolReadOnlyRealJsonTypes() {
        JsonObject o = j("{'n':5,'s':'5','o':{},'t':true,'f':false,'st':'true','one':1}");
        assertEquals(5, YCases.num(o, "n"));
        for (String k : new String[] {"s", "o", "t", "missing"}) {
            // Only a JSON number counts; a numeric string, an object, a boolean and a missing key
            // all give 0.
            assertEquals(0, YCases.num(o, k), k);
        }
        // A null object gives 0 rather than throwing.
        assertEquals(0, YCases.num(null, "n"));
        assertTrue(YCases.bool(o, "t"));
        for (String k : new String[] {"f", "st", "one", "missing"}) {
            // Only JSON true counts; false, the string "true", the number 1 and a missing key all
            // give false.
            assertFalse(YCases.bool(o, k), k);
        }
        assertFalse(YCases.bool(null, "t"));
    }
}
