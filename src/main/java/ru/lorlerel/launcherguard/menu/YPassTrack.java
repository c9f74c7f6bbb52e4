/*
 * Keeps one cached battle-pass track for a single player uuid and fetches it from the site
 * asynchronously. request starts at most one GET at a time and throttles it to once per REFRESH_MS
 * unless forced. The response is parsed on the HTTP client's thread and handed to finish, which
 * swaps in a new immutable State. snapshot reads that State without locking and maps it to a
 * render status. All shared data lives in the one volatile state field, which is replaced whole,
 * so readers never see a half-updated mix.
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
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Лента текущего сезона: уровень, опыт и уровни трека с наградами.
 *
 * <p>Трек запрашивается с сайта по uuid игрока, без авторизации. Любая ошибка
 * сети или разбора только помечает ленту как недоступную, уже полученный трек
 * остаётся в кэше.</p>
 */
public final class YPassTrack {

    /** Одна линия наград уровня: названия, вид, редкость и отметка получения. */
    public record Line(List<String> titles, String kind, String rarity, boolean claimed) {}

    /**
     * requirement and reached come straight from the level object; free or premium is null when
     * that side is missing or is not a JSON object.
     */
    public record Level(int level, int requirement, boolean reached, Line free, Line premium) {}

    /**
     * Состояние сезона. skewMs — расхождение часов сервера и лаунчера на момент
     * приёма; endsAtMs = -1, если конец сезона неизвестен.
     */
    public record Track(
            String name, int season, long skewMs, long endsAtMs, boolean linked,
            int level, int xp, int levelXp, int nextXp, int maxLevel,
            boolean premium, int claimable,
            List<Level> levels, String url) {}

    /** HIDDEN — игрок не в сезоне, и лента молчит (это не ошибка). */
    public enum Status { HIDDEN, LOADING, OFFLINE, READY }

    /** Снимок кэша для рендера. lastFailed различает «ещё грузим» и «лента недоступна». */
    public record Snapshot(Status status, Track track, long okAtMs,
                           boolean lastFailed, boolean loading) {}

    /**
     * Shared by every request; the 3-second connect timeout is separate from the 6-second
     * per-request timeout set in request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .build();
    private static final Logger LOG = LoggerFactory.getLogger("launcherguard/passtrack");
    /**
     * Minimum gap between unforced requests, measured from triedAtMs, the moment the last request
     * was started.
     */
    private static final long REFRESH_MS = 10_000;

    /**
     * noSeason marks a successful answer with no pass, triedAtMs drives throttling, and inFlight
     * blocks a second concurrent request.
     */
    private record State(UUID uuid, Track track, boolean noSeason,
                         long okAtMs, long triedAtMs, boolean lastFailed, boolean inFlight) {}

    /**
     * Replaced whole rather than mutated; writers hold the class lock through request and finish,
     * while snapshot reads it without the lock.
     */
    private static volatile State state = new State(null, null, false, 0, 0, false, false);

    private YPassTrack() {}

    /** Кэш для текущего игрока; для другого uuid — «грузим». */
    public static Snapshot snapshot(UUID uuid) {
        // Read once into a local so every check below sees the same State even if finish replaces
        // it meanwhile.
        State s = state;
        if (uuid == null || !uuid.equals(s.uuid)) {
            // No data exists yet for this uuid, so it reports loading even when no request has
            // been sent.
            return new Snapshot(Status.LOADING, null, 0, false, true);
        }
        if (s.noSeason) return new Snapshot(Status.HIDDEN, null, s.okAtMs, s.lastFailed, s.inFlight);
        if (s.track != null) return new Snapshot(Status.READY, s.track, s.okAtMs, s.lastFailed, s.inFlight);
        // With no track cached, a failed last attempt shows OFFLINE; otherwise the first answer is
        // still pending, and okAtMs is reported as 0.
        return new Snapshot(s.lastFailed ? Status.OFFLINE : Status.LOADING, null, 0, s.lastFailed, s.inFlight);
    }

    /**
     * Просит обновить ленту. Смена uuid сбрасывает кэш. Пока запрос в полёте,
     * новые не уходят; без force сеть дёргается не чаще REFRESH_MS.
     */
    public static synchronized void request(UUID uuid, boolean force) {
        if (uuid == null) return;
        State s = state;
        // A new player drops the old track and timestamps, so the throttle check below passes and
        // a fetch starts at once.
        if (!uuid.equals(s.uuid)) {
            s = new State(uuid, null, false, 0, 0, false, false);
            state = s;
        }
        long now = System.currentTimeMillis();
        // Example: with triedAtMs 1000 and now 8000, 7000 < 10000, so an unforced call returns;
        // force skips only the time check, never the in-flight one.
        if (s.inFlight || (!force && s.triedAtMs != 0 && now - s.triedAtMs < REFRESH_MS)) return;
        HttpRequest req;
        try {
            req = HttpRequest.newBuilder(
                            URI.create(YMenu.SITE + "/api/minecraft/battlepass/" + uuid + "/track/"))
                    .timeout(Duration.ofSeconds(6))
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (Exception badUrl) {
            LOG.info("адрес трека не собрался: {}", badUrl.toString());
            // A URL that cannot be built still counts as an attempt: triedAtMs is set so the
            // throttle applies, and lastFailed is set while the cached track is kept.
            state = new State(uuid, s.track, s.noSeason, s.okAtMs, now, true, false);
            return;
        }
        // Marked in flight before sending, so calls made while this request is pending return
        // early.
        state = new State(uuid, s.track, s.noSeason, s.okAtMs, now, s.lastFailed, true);
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            // The receive time becomes okAtMs and is the local clock that parse compares against
            // the server time.
            long got = System.currentTimeMillis();
            Track track = null;
            boolean ok = false;
            try {
                if (err != null) {
                    LOG.info("трек недоступен: {}", err.toString());
                } else if (resp.statusCode() != 200) {
                    LOG.info("трек ответил {}", resp.statusCode());
                } else {
                    // A null result here means the player has no season; it still counts as
                    // success.
                    track = parse(resp.body(), got);
                    ok = true;
                }
            } catch (Exception bad) {
                // A body that cannot be read leaves ok false, so finish keeps the old track and
                // sets lastFailed.
                LOG.info("трек не разобран: {}", bad.toString());
            }
            // Reached on every path, and that clears inFlight; without it, every later request for
            // this uuid would return early.
            finish(uuid, ok, track, got);
        });
    }

    /**
     * Фиксирует итог: успех сохраняет трек, ошибка только взводит lastFailed.
     * Пустой pass означает, что сезона нет, и ленту надо скрыть.
     */
    private static synchronized void finish(UUID uuid, boolean ok, Track track, long at) {
        State s = state;
        if (!uuid.equals(s.uuid)) return; // ответ для устаревшего uuid: не приклеивать к новому
        // A success resets lastFailed and switches to noSeason when the track is null; triedAtMs
        // is kept from the current State.
        state = ok
                ? new State(uuid, track, track == null, at, s.triedAtMs, false, false)
                : new State(uuid, s.track, s.noSeason, s.okAtMs, s.triedAtMs, true, false);
    }

    /**
     * Throws when the body is not a JSON object or pass is not an object, and the caller logs that
     * as a failed parse.
     */
    static Track parse(String body, long receivedAtMs) {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        JsonElement raw = root.get("pass");
        if (raw == null || raw.isJsonNull()) return null; // игрок не в сезоне — скрыть
        JsonObject o = raw.getAsJsonObject();
        long serverNow = time(str(o, "now"));
        // Positive when the server clock is ahead: server now 12:00:05.000 received at
        // 12:00:03.000 gives a skew of +2000 ms; a missing or unparsable now gives 0.
        long skew = serverNow > 0 ? serverNow - receivedAtMs : 0;
        long endsAt = time(str(o, "ends_at"));
        List<Level> levels = new ArrayList<>();
        JsonElement list = o.get("levels");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject l = e.getAsJsonObject();
                levels.add(new Level(num(l, "level", 0), num(l, "requirement", 0),
                        bool(l, "reached"), line(l.get("free")), line(l.get("premium"))));
            }
        }
        // An end time that is absent or unparsable becomes -1, next_xp defaults to -1 while the
        // other counters default to 0, and the level list is made unmodifiable.
        return new Track(str(o, "name"), num(o, "season", 0), skew, endsAt > 0 ? endsAt : -1,
                bool(o, "linked"), num(o, "level", 0), num(o, "xp", 0),
                num(o, "level_xp", 0), num(o, "next_xp", -1), num(o, "max_level", 0),
                bool(o, "premium"), num(o, "claimable", 0), List.copyOf(levels), str(o, "url"));
    }

    private static Line line(JsonElement e) {
        if (e == null || !e.isJsonObject()) return null;
        JsonObject r = e.getAsJsonObject();
        List<String> titles = new ArrayList<>();
        JsonElement t = r.get("titles");
        if (t != null && t.isJsonArray()) {
            for (JsonElement x : t.getAsJsonArray()) {
                // Numbers and booleans are kept in their string form, while nested objects, arrays
                // and nulls are skipped.
                if (x.isJsonPrimitive()) titles.add(x.getAsString());
            }
        }
        return new Line(List.copyOf(titles), str(r, "kind"), str(r, "rarity"), bool(r, "claimed"));
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        // Missing, null, object or array values all become the empty string, so callers never get
        // null.
        return v == null || v.isJsonNull() || !v.isJsonPrimitive() ? "" : v.getAsString();
    }

    private static int num(JsonObject o, String key, int fallback) {
        JsonElement v = o.get(key);
        // Only JSON numbers are read; a quoted "5" gives the fallback.
        return v == null || v.isJsonNull() || !v.isJsonPrimitive()
                || !v.getAsJsonPrimitive().isNumber() ? fallback : v.getAsInt();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement v = o.get(key);
        // Only a real JSON true yields true; the string "true", missing keys and nulls give false.
        return v != null && v.isJsonPrimitive()
                && v.getAsJsonPrimitive().isBoolean() && v.getAsBoolean();
    }

    private static long time(String iso) {
        // Expects an ISO-8601 time with a zone offset; blank or unparsable text gives 0, which
        // parse treats as unknown.
        if (iso.isBlank()) return 0;
        try {
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (Exception bad) {
            return 0;
        }
    }
}
