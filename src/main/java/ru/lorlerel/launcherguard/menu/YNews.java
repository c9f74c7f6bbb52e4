/*
 * Keeps the newest changelog entry in a static field that current() reads, refreshed by request()
 * in the background. request() skips while a fetch is running or when under five minutes have
 * passed since the last one ended. Its callback parses the body and, on every outcome, stamps
 * fetchedAt and clears inFlight. Failures are only logged and leave the previous entry in place.
 */
package ru.lorlerel.launcherguard.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The newest changelog entry, fetched from the site's JSON contract
 * ({@code GET /news/api/changelog/}).
 * Purely cosmetic: every failure is logged and swallowed.
 */
public final class YNews {

    /** One release entry. */
    public record Entry(String title, String version, String date, String summary,
                        List<String> points, int accent, String url) {
    }

    /**
     * Five minutes, counted from when the last attempt finished.
     */
    private static final long REFRESH_MS = 300_000;

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(4)).build();

    private static final Logger LOG = LoggerFactory.getLogger("launcherguard/news");

    /**
     * Volatile because the HTTP callback writes these while other threads read them. fetchedAt of
     * 0 means nothing was tried yet, so the first request goes out at once.
     */
    private static volatile Entry current;
    private static volatile long fetchedAt;
    private static volatile boolean inFlight;

    private YNews() {
    }

    /**
     * Null until a fetch succeeds, and again after a reply that parse turns into no entry.
     */
    public static Entry current() {
        return current;
    }

    /** Fires a background request at most every {@link #REFRESH_MS}; never blocks the frame. */
    public static void request() {
        long now = System.currentTimeMillis();
        if (inFlight || (fetchedAt != 0 && now - fetchedAt < REFRESH_MS)) {
            return;
        }
        inFlight = true;
        HttpRequest req;
        try {
            req = HttpRequest.newBuilder(URI.create(YMenu.SITE + "/news/api/changelog/"))
                    .timeout(Duration.ofSeconds(5))
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (Exception badUrl) {
            LOG.info("адрес журнала изменений не собрался: {}", badUrl.toString());
            // An unbuildable URL still counts as an attempt, so it is retried only after
            // REFRESH_MS.
            fetchedAt = now;
            inFlight = false;
            return;
        }
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            try {
                if (err != null) {
                    LOG.info("журнал изменений недоступен: {}", err.toString());
                } else if (resp.statusCode() != 200) {
                    LOG.info("журнал изменений ответил {}", resp.statusCode());
                } else {
                    // A null from parse clears the shown entry, while errors keep the old one.
                    current = parse(resp.body());
                }
            } catch (Exception parse) {
                LOG.info("журнал изменений не разобран: {}", parse.toString());
            } finally {
                // Runs even after parse exceptions, so the guard in request always reopens.
                fetchedAt = System.currentTimeMillis();
                inFlight = false;
            }
        });
    }

    /** Only the newest entry matters; an empty payload is "no news". */
    static Entry parse(String body) {
        // Throws if the body is not a JSON object; request catches and logs that.
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        JsonElement raw = root.get("entry");
        if (raw == null || raw.isJsonNull() || !raw.isJsonObject()) {
            return null;
        }
        JsonObject o = raw.getAsJsonObject();
        String title = str(o, "title");
        if (title.isBlank()) {
            return null;
        }
        List<String> points = new ArrayList<>();
        JsonElement list = o.get("points");
        if (list != null && list.isJsonArray()) {
            for (JsonElement p : list.getAsJsonArray()) {
                // Only non-blank primitives count, stored stripped.
                if (p.isJsonPrimitive() && !p.getAsString().isBlank()) {
                    points.add(p.getAsString().strip());
                }
            }
        }
        return new Entry(title.strip(), str(o, "version"), str(o, "date"),
                str(o, "summary"), List.copyOf(points),
                accent(str(o, "accent")), str(o, "url"));
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        // Missing keys, JSON null, arrays and objects all read as an empty string, so fields are
        // never null.
        return v == null || v.isJsonNull() || !v.isJsonPrimitive() ? "" : v.getAsString();
    }

    /** {@code #rrggbb} from the site into an opaque ARGB int; anything unusable is 0. */
    private static int accent(String hex) {
        // For example, "#1a2b3c" becomes 0xFF1A2B3C, while an absent accent is the empty string
        // and gives 0.
        if (hex.length() != 7 || hex.charAt(0) != '#') {
            return 0;
        }
        try {
            return 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
