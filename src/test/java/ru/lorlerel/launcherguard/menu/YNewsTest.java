/*
 * Checks YNews.parse: turning a body with an entry object into an Entry, answering null when there
 * is no titled entry, and falling back to empty values for fields of the wrong shape.
 */
package ru.lorlerel.launcherguard.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class YNewsTest {

    @Test
    void parsesEntryStrippingTitleAndDroppingBadPoints() {
        YNews.Entry e = YNews.parse("{'entry':{'title':' Патч ','version':'1.2','date':'2024-05-01',"
                + "'summary':'Кратко','points':[' a ','  ',3,{},['x']],'accent':'#ff8800','url':'/n/1'}}");
        // Title and points are trimmed, the blank point and the object and array points dropped,
        // the number 3 kept as "3", and "#ff8800" given full alpha.
        assertEquals(new YNews.Entry("Патч", "1.2", "2024-05-01", "Кратко", List.of("a", "3"),
                0xFFFF8800, "/n/1"), e);
    }

    @Test
    void missingOrUntitledEntryMeansNoNews() {
        for (String body : new String[] {"{}", "{'entry':null}", "{'entry':[1]}",
                "{'entry':{'title':'  '}}", "{'entry':{'title':{}}}"}) {
            assertNull(YNews.parse(body), body);
        }
    }

    @Test
    void unusableFieldsBecomeEmptyAndAccentZero() {
        // Each accent is rejected: three digits, seven digits without "#", non-hex digits, or an
        // object.
        for (String accent : new String[] {"'#fff'", "'ff8800a'", "'#gggggg'", "{}"}) {
            YNews.Entry e = YNews.parse("{'entry':{'title':'T','version':{},'points':'x','accent':" + accent + "}}");
            assertEquals(0, e.accent(), accent);
            assertEquals("", e.version());
            assertEquals(List.of(), e.points());
        }
    }

    @Test
    void nonObjectRootThrows() {
        assertThrows(IllegalStateException.class, () -> YNews.parse("[]"));
    }
}
