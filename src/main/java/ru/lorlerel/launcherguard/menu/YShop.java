/*
 * Turns the answers of the shop.catalog and shop.buy actions sent through YActions into immutable
 * records and passes them to the caller's callback. load yields either a catalog or an error text.
 * buy sends the chosen slug and the shown price, parses the answer and passes it through forBuy,
 * which rewrites timeout or disconnect outcomes into a warning to check the order before buying
 * again. The other static helpers filter products by category and format amounts for display.
 */
package ru.lorlerel.launcherguard.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Магазин — данные и разбор ответов поверх YActions. Покупка списывает
 * деньги, поэтому при неопределённом исходе (таймаут, обрыв связи) игрок
 * получает предупреждение: заказ мог создаться, его надо проверить на сайте.
 */
public final class YShop {

    public record Category(String slug, String title) {}

    /**
     * Text fields hold the raw answer strings, empty when absent; price stays a string so amounts
     * keep their exact decimal form for after and money.
     */
    public record Product(
            String slug, String title, String shortText, String description,
            String category, String kind, String price, String oldPrice,
            String currency, String payWith, String icon, String badge,
            boolean canBuy, String reason) {}

    public record Catalog(
            List<Category> categories, List<Product> products,
            String wallet, String walletCurrency, String gameBalance,
            String topupUrl, String shopUrl) {}

    /** Заполнено одно из полей: либо каталог, либо текст ошибки. */
    public record Result(Catalog catalog, String error) {}

    public record Code(String code, String label) {}

    /**
     * Итог покупки. error — код причины (timeout и т. п.) либо пусто:
     * на ok=false смотреть message.
     */
    public record Purchase(
            boolean ok, String message, String error, String order,
            String orderUrl, boolean delivered, List<Code> codes,
            boolean needsSite, String wallet, String gameBalance,
            String price) {}

    private YShop() {}

    /** Загружает каталог магазина. */
    public static void load(Consumer<Result> done) {
        // In each branch the callback receives one Result: a catalog when ok is set and parsing
        // succeeds, otherwise a message.
        YActions.send("shop.catalog", new JsonObject(), answer -> {
            if (YCases.bool(answer, "ok")) {
                Catalog catalog;
                try {
                    catalog = parseCatalog(answer);
                } catch (RuntimeException bad) {
                    // Malformed catalog data surfaces as a fixed message instead of an exception
                    // escaping the callback.
                    done.accept(new Result(null, "Сервер прислал непонятный ответ"));
                    return;
                }
                done.accept(new Result(catalog, null));
            } else {
                String message = YCases.str(answer, "message");
                // An empty message from a failed answer is replaced by a no-connection text.
                done.accept(new Result(null, message.isEmpty() ? "Нет связи с сайтом" : message));
            }
        });
    }

    /** Покупка товара; неопределённый исход заменяется предупреждением (см. forBuy). */
    public static void buy(Product p, Consumer<Purchase> done) {
        JsonObject args = new JsonObject();
        args.addProperty("slug", p.slug());
        // цена, которую видел игрок, уходит вместе с покупкой
        args.addProperty("price", p.price());
        // The answer is parsed in full first, then forBuy decides whether to replace its message.
        YActions.send("shop.buy", args, answer -> done.accept(forBuy(parsePurchase(answer))));
    }

    /**
     * Неопределённый исход покупки: ответа нет из-за таймаута или обрыва связи,
     * и заказ мог как создаться, так и нет.
     */
    static boolean uncertain(Purchase p) {
        // Only these two error codes count; any other failure, or ok=true, is reported as the
        // server gave it.
        return !p.ok()
                && ("timeout".equals(p.error()) || "disconnected".equals(p.error()));
    }

    static Purchase forBuy(Purchase p) {
        if (!uncertain(p)) return p;
        // Only message changes and delivered is forced to false; order, codes and balances pass
        // through so the caller can still show them.
        return new Purchase(false, "Ответ от сервера не пришёл. Прежде чем покупать "
                + "снова, проверь заказ на сайте - покупка могла пройти.",
                p.error(), p.order(), p.orderUrl(), false, p.codes(), p.needsSite(),
                p.wallet(), p.gameBalance(), p.price());
    }

    // ----- разбор ответов --------------------------------

    static Catalog parseCatalog(JsonObject o) {
        List<Category> cats = new ArrayList<>();
        // objects skips non-object entries, so one bad element drops out instead of failing the
        // whole catalog.
        for (JsonObject c : objects(o, "categories")) {
            cats.add(new Category(YCases.str(c, "slug"), YCases.str(c, "title")));
        }
        List<Product> products = new ArrayList<>();
        for (JsonObject p : objects(o, "products")) {
            products.add(new Product(
                    YCases.str(p, "slug"), YCases.str(p, "title"),
                    YCases.str(p, "short"), YCases.str(p, "description"),
                    YCases.str(p, "category"), YCases.str(p, "kind"),
                    YCases.str(p, "price"), YCases.str(p, "old_price"),
                    YCases.str(p, "currency"), YCases.str(p, "pay_with"),
                    YCases.str(p, "icon"), YCases.str(p, "badge"),
                    YCases.bool(p, "can_buy"), YCases.str(p, "reason")));
        }
        // Lists are copied into unmodifiable ones, so holders of a Catalog cannot change its
        // categories or products.
        return new Catalog(List.copyOf(cats), List.copyOf(products),
                YCases.str(o, "wallet"), YCases.str(o, "wallet_currency"),
                YCases.str(o, "game_balance"),
                YCases.str(o, "topup_url"), YCases.str(o, "shop_url"));
    }

    static Purchase parsePurchase(JsonObject o) {
        List<Code> codes = new ArrayList<>();
        // When codes is absent the result is an empty list, never null.
        for (JsonObject c : objects(o, "codes")) {
            codes.add(new Code(YCases.str(c, "code"), YCases.str(c, "label")));
        }
        return new Purchase(
                YCases.bool(o, "ok"), YCases.str(o, "message"),
                YCases.str(o, "error"), YCases.str(o, "order"),
                YCases.str(o, "order_url"), YCases.bool(o, "delivered"),
                List.copyOf(codes), YCases.bool(o, "needs_site"),
                YCases.str(o, "wallet"), YCases.str(o, "game_balance"),
                YCases.str(o, "price"));
    }

    /** Товары одной категории; пустой slug — весь каталог. Порядок сервера сохранён. */
    static List<Product> inCategory(Catalog c, String slug) {
        // Here the catalog's own list is returned, while a filter builds a new list.
        if (slug == null || slug.isEmpty()) return c.products();
        List<Product> out = new ArrayList<>();
        for (Product p : c.products()) {
            if (slug.equals(p.category())) out.add(p);
        }
        return out;
    }

    /** «Баланс после покупки»; пусто, если числа не разобрать. */
    static String after(String balance, String price) {
        try {
            // Example: balance 1000.00 and price 899.00 give 101.00. setScale without a rounding
            // mode throws for more than two decimals; that, a null or a non-number all end in an
            // empty string.
            return new BigDecimal(balance).subtract(new BigDecimal(price))
                    .setScale(2).toPlainString();
        } catch (RuntimeException bad) {
            return "";
        }
    }

    /** Человеческая сумма: «899.00» и «RUB» → «899 RUB». */
    static String money(String amount, String currency) {
        if (amount == null || amount.isEmpty()) return "";
        // Only an exact .00 tail is dropped: 899.50 stays as is, and 899.0 keeps its zero.
        String a = amount.endsWith(".00") ? amount.substring(0, amount.length() - 3) : amount;
        return currency == null || currency.isEmpty() ? a : a + " " + currency;
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        // A null object, or a key that is missing or not an array, yields an empty list.
        JsonElement list = o == null ? null : o.get(key);
        if (list == null || !list.isJsonArray()) return out;
        for (JsonElement e : list.getAsJsonArray()) {
            if (e.isJsonObject()) out.add(e.getAsJsonObject());
        }
        return out;
    }
}
