/*
 * Checks YShop's parsing of catalogs and purchases from Gson objects and its helpers for purchases
 * of unknown outcome, money arithmetic and formatting, and category filtering.
 */
package ru.lorlerel.launcherguard.menu;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class YShopTest {

    /**
     * Gson's JsonParser reads leniently, so test bodies can quote with single quotes.
     */
    static JsonObject j(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /**
     * Only slug and category vary for the category filter tests; every other field is blank and
     * can_buy false.
     */
    static YShop.Product product(String slug, String category) {
        return new YShop.Product(slug, "", "", "", category, "", "", "", "", "", "", "", false, "");
    }

    /**
     * Fixes every field but ok and error, with delivered and needs_site true, so any field forBuy
     * changes shows up in equality.
     */
    static YShop.Purchase purchase(boolean ok, String error) {
        return new YShop.Purchase(ok, "m", error, "42", "/o/42", true, List.of(new YShop.Code("C", "L")),
                true, "1", "2", "3");
    }

    @Test
    void parsesCatalogFieldsFromTheirKeysIntoUnmodifiableLists() {
        YShop.Catalog c = YShop.parseCatalog(j("{'categories':[{'slug':'vip','title':'VIP'},7],"
                + "'products':[{'slug':'p','title':'T','short':'S','description':'D','category':'vip','kind':'k',"
                + "'price':'899.00','old_price':'999.00','currency':'RUB','pay_with':'wallet','icon':'/i',"
                + "'badge':'new','can_buy':true,'reason':'R'},'x'],'wallet':'10','wallet_currency':'YC',"
                + "'game_balance':'5','topup_url':'/t','shop_url':'/s'}"));
        // The category 7 and product "x" are not objects and are skipped; "short" and "old_price"
        // feed the third and eighth product fields.
        assertEquals(new YShop.Catalog(List.of(new YShop.Category("vip", "VIP")),
                List.of(new YShop.Product("p", "T", "S", "D", "vip", "k", "899.00", "999.00", "RUB", "wallet",
                        "/i", "new", true, "R")), "10", "YC", "5", "/t", "/s"), c);
        assertThrows(UnsupportedOperationException.class, () -> c.products().clear());
        assertThrows(UnsupportedOperationException.class, () -> c.categories().clear());
    }

    @Test
    void emptyOrMissingCatalogGivesEmptyLists() {
        YShop.Catalog empty = new YShop.Catalog(List.of(), List.of(), "", "", "", "", "");
        // Wrongly shaped lists give empty lists and absent strings give "", the same as a null
        // object.
        assertEquals(empty, YShop.parseCatalog(j("{'categories':'x','products':{}}")));
        assertEquals(empty, YShop.parseCatalog(null));
    }

    @Test
    void parsesPurchaseFieldsFromTheirKeys() {
        // The non-object code 1 is dropped.
        assertEquals(new YShop.Purchase(true, "M", "E", "7", "/o/7", true, List.of(new YShop.Code("ABC", "Ключ")),
                true, "1", "2", "3"), YShop.parsePurchase(j("{'ok':true,'message':'M','error':'E','order':'7',"
                + "'order_url':'/o/7','delivered':true,'codes':[{'code':'ABC','label':'Ключ'},1],'needs_site':true,"
                + "'wallet':'1','game_balance':'2','price':'3'}")));
    }

    @Test
    void onlyFailedTimeoutOrDisconnectIsUncertain() {
        // Uncertain needs ok false plus error "timeout" or "disconnected"; a success carrying
        // "timeout" is not.
        assertTrue(YShop.uncertain(purchase(false, "timeout")));
        assertTrue(YShop.uncertain(purchase(false, "disconnected")));
        assertFalse(YShop.uncertain(purchase(true, "timeout")));
        assertFalse(YShop.uncertain(purchase(false, "no_money")));
        assertFalse(YShop.uncertain(purchase(false, "")));
    }

    @Test
    void uncertainBuyBecomesWarningKeepingOrderAndCodes() {
        // The warning replaces the message and delivered turns false, while error, order, link,
        // codes, needs_site and amounts stay.
        assertEquals(new YShop.Purchase(false, "Ответ от сервера не пришёл. Прежде чем покупать снова, проверь "
                + "заказ на сайте - покупка могла пройти.", "disconnected", "42", "/o/42", false,
                List.of(new YShop.Code("C", "L")), true, "1", "2", "3"), YShop.forBuy(purchase(false, "disconnected")));
        YShop.Purchase plain = purchase(false, "no_money");
        // A purchase that is not uncertain comes back as the same instance.
        assertSame(plain, YShop.forBuy(plain));
    }

    @Test
    void afterSubtractsToTwoDecimalsOrGivesEmpty() {
        // 1000.5 - 899 = 101.5 shows as "101.50" and negatives are kept; the three-decimal 1.005
        // gives "" rather than a rounded value, as do text and null.
        assertEquals("101.50", YShop.after("1000.5", "899"));
        assertEquals("-799.00", YShop.after("100", "899"));
        assertEquals("", YShop.after("1.005", "0"));
        assertEquals("", YShop.after("много", "1"));
        assertEquals("", YShop.after(null, "1"));
    }

    @Test
    void moneyDropsOnlyExactZeroCents() {
        assertEquals("899 RUB", YShop.money("899.00", "RUB"));
        assertEquals("899.50 RUB", YShop.money("899.50", "RUB"));
        // "899.0" keeps its form since only ".00" is dropped, and an empty or null currency adds
        // no suffix.
        assertEquals("899.0", YShop.money("899.0", ""));
        assertEquals("5", YShop.money("5.00", null));
        assertEquals("", YShop.money("", "RUB"));
        assertEquals("", YShop.money(null, "RUB"));
    }

    @Test
    void inCategoryFiltersInServerOrderAndEmptySlugMeansAll() {
        YShop.Product a = product("a", "vip"), b = product("b", ""), d = product("d", "vip");
        YShop.Catalog c = new YShop.Catalog(List.of(), List.of(a, b, d), "", "", "", "", "");
        // An empty or null slug returns the catalog's own list, not a copy.
        assertSame(c.products(), YShop.inCategory(c, ""));
        assertSame(c.products(), YShop.inCategory(c, null));
        // Matches keep the server's order and an unknown slug gives an empty list.
        assertEquals(List.of(a, d), YShop.inCategory(c, "vip"));
        assertEquals(List.of(), YShop.inCategory(c, "other"));
    }
}
