package ru.lorlerel.launcherguard.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The case shop's server contract: the catalogue — kinds, their scrollable reels and
 * the drop percentages — loads through the tunnel. Colours and rarities come from
 * the server.
 */
public final class YCases {

    /** One reel slot. */
    public record Cell(String title, String rarity, String rarityLabel, int color,
                       String kind, String material, String percent, String icon) {
    }

    /** A buyable case: its identity, look and the items you can pull out of it. */
    public record CaseKind(int caseId, String title, String rarity, int color,
                           int count, List<Cell> reel, String icon) {
    }

    /** The whole catalogue plus the storage count and the shop link. */
    public record Listing(List<CaseKind> cases, int storageCount, String shopUrl) {
    }

    /**
     * load only produces a Result with exactly one of listing and error non-null.
     */
    public record Result(Listing listing, String error) {
    }

    private YCases() {
    }

    /** Pulls the catalogue through the tunnel; {@code error} when the server is away. */
    public static void load(Consumer<Result> done) {
        YActions.send("case.list", new JsonObject(), answer -> {
            // A missing or non-boolean "ok" counts as a failure.
            if (!bool(answer, "ok")) {
                String message = str(answer, "message");
                // An empty or missing message falls back to the fixed text.
                done.accept(new Result(null,
                        message.isEmpty() ? "Нет связи с сайтом" : message));
                return;
            }
            // Any runtime exception from parsing becomes an error Result instead of escaping the
            // callback.
            Listing listing;
            try {
                listing = parseListing(answer);
            } catch (RuntimeException bad) {
                // A garbled answer fails now, at the load.
                done.accept(new Result(null, "Сервер прислал непонятный ответ"));
                return;
            }
            done.accept(new Result(listing, null));
        });
    }

    static Listing parseListing(JsonObject o) {
        List<CaseKind> cases = new ArrayList<>();
        JsonElement list = o.get("cases");
        // A missing or non-array "cases" yields an empty catalogue. Non-object items are skipped.
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject c = e.getAsJsonObject();
                List<Cell> reel = new ArrayList<>();
                JsonElement r = c.get("reel");
                if (r != null && r.isJsonArray()) {
                    for (JsonElement x : r.getAsJsonArray()) {
                        if (x.isJsonObject()) {
                            reel.add(parseCell(x.getAsJsonObject()));
                        }
                    }
                }
                // Missing fields become "" or 0, so a partial case is still listed.
                cases.add(new CaseKind(num(c, "case_id"), str(c, "title"),
                        str(c, "rarity"), color(str(c, "color")),
                        num(c, "count"), List.copyOf(reel), str(c, "icon")));
            }
        }
        return new Listing(List.copyOf(cases), num(o, "storage_count"), str(o, "shop_url"));
    }

    static Cell parseCell(JsonObject o) {
        return new Cell(str(o, "title"), str(o, "rarity"), str(o, "rarity_label"),
                color(str(o, "color")), str(o, "kind"), str(o, "material"),
                str(o, "percent"), str(o, "icon"));
    }

    /** {@code #rrggbb} from the server, as an opaque ARGB; a broken value stays readable. */
    static int color(String hex) {
        // "#ff8800" gives 0xFFFF8800. "ff8800", "#f80" or null give the grey fallback.
        if (hex == null || hex.length() != 7 || hex.charAt(0) != '#') {
            return 0xFF9CA3AF;
        }
        try {
            return 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
        } catch (NumberFormatException e) {
            return 0xFF9CA3AF;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        // Objects and arrays read as "" instead of throwing.
        return v == null || v.isJsonNull() || !v.isJsonPrimitive() ? "" : v.getAsString();
    }

    static int num(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        // Only JSON numbers count; the string "5" reads as 0.
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()
                ? v.getAsInt() : 0;
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        // Only a real JSON true; the string "true" reads as false.
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()
                && v.getAsBoolean();
    }
}
