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
 * Сезонный пропуск: клиент лишь показывает прогресс, который сайт отдаёт
 * по uuid игрока. Запросы асинхронные и не чаще заданного интервала.
 */
public final class YBattlePass {

	/** Награда на одной позиции дорожки. */
	public record Reward(String title, String kind, String rarity, boolean claimed) {
	}

	/** Один уровень: бесплатный и платный трофей и достигнут ли. */
	public record Step(int level, boolean reached, Reward free, Reward premium) {
	}

	/** Квест: прогресс {@code progress} из {@code count}. */
	public record Quest(String title, String period, int progress, int count, boolean done) {
	}

	/** Состояние загрузки пропуска. */
	public enum Status { HIDDEN, LOADING, OFFLINE, READY }

	/** Снимок активного сезона. Времена — эпохи-мс ({@code skewMs} — сдвиг часов
	 * сервера относительно локальных); {@code endsAtMs == -1} — время окончания не задано. */
	public record Data(String name, int season, long skewMs, long endsAtMs, boolean linked,
			int level, int xp, int levelXp, int nextXp, int maxLevel, boolean premium,
			int claimable, List<Step> chain, List<Quest> quests, String url) {
	}

	/** Снимок для UI: состояние, данные, время последнего успешного ответа и упал ли последний запрос. */
	public record Snapshot(Status status, Data data, long okAtMs, boolean lastFailed) {
	}

	/** Интервал фонового опроса. */
	private static final long REFRESH_MS = 30_000L;

	/** Интервал опроса при открытии экрана. */
	private static final long OPEN_REFRESH_MS = 10_000L;

	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(3)).build();

	private static final Logger LOG = LoggerFactory.getLogger("launcherguard/battlepass");

	private record State(UUID uuid, Data data, boolean noSeason, long okAt, long triedAt,
			boolean lastFailed, boolean inFlight) {
	}

	private static final State EMPTY = new State(null, null, false, 0, 0, false, false);

	/**
	 * Each change replaces the whole immutable State under the class lock. snapshot reads the
	 * volatile field without locking and always sees one consistent state.
	 */
	private static volatile State state = EMPTY;

	private YBattlePass() {
	}

	/** Мгновенный взгляд на пропуск для {@code uuid}; не блокирует. */
	public static Snapshot snapshot(UUID uuid) {
		State s = state;
		// A null or different uuid reads as loading, so one player's data is never shown for
		// another.
		if (uuid == null || !uuid.equals(s.uuid))
			return new Snapshot(Status.LOADING, null, 0, false);
		if (s.noSeason)
			return new Snapshot(Status.HIDDEN, null, s.okAt, s.lastFailed);
		if (s.data != null)
			return new Snapshot(Status.READY, s.data, s.okAt, s.lastFailed);
		return new Snapshot(s.lastFailed ? Status.OFFLINE : Status.LOADING, null, 0, s.lastFailed);
	}

	/**
	 * Запросить обновление для {@code uuid}. Не блокирует и держит в полёте не больше
	 * одного запроса. {@code opening} сокращает интервал между запросами до
	 * {@link #OPEN_REFRESH_MS}.
	 */
	public static synchronized void request(UUID uuid, boolean opening) {
		if (uuid == null)
			return;
		State s = state;
		// Switching player drops the previous player's data and throttle.
		if (!uuid.equals(s.uuid)) {
			s = new State(uuid, null, false, 0, 0, false, false);
			state = s;
		}
		long now = System.currentTimeMillis();
		long ttl = opening ? OPEN_REFRESH_MS : REFRESH_MS;
		// triedAt 0 means never tried. Example: with opening, a try made 4 s ago skips this call
		// and one made 12 s ago lets it proceed. The interval counts from the send, not from the
		// reply.
		if (s.inFlight || (s.triedAt != 0 && now - s.triedAt < ttl))
			return;

		HttpRequest req;
		try {
			req = HttpRequest.newBuilder(URI.create(YMenu.SITE + "/api/minecraft/battlepass/" + uuid + "/"))
					.timeout(Duration.ofSeconds(5)).header("Accept", "application/json").GET().build();
		} catch (Exception badUrl) {
			LOG.info("\u0430\u0434\u0440\u0435\u0441 \u043f\u0440\u043e\u043f\u0443\u0441\u043a\u0430 \u043d\u0435 \u0441\u043e\u0431\u0440\u0430\u043b\u0441\u044f: {}", badUrl.toString());
			// A bad address counts as a failed try, so the next attempt still waits out the
			// interval.
			state = new State(uuid, s.data, s.noSeason, s.okAt, now, true, false);
			return;
		}
		// inFlight stays true until finish runs on the HTTP client's thread. That keeps at most
		// one request in flight.
		state = new State(uuid, s.data, s.noSeason, s.okAt, now, s.lastFailed, true);
		HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
			long got = System.currentTimeMillis();
			Data data = null;
			boolean ok = false;
			boolean noSeason = false;
			try {
				if (err != null) {
					LOG.info("\u043f\u0440\u043e\u043f\u0443\u0441\u043a \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d: {}", err.toString());
				} else if (resp.statusCode() != 200) {
					LOG.info("\u043f\u0440\u043e\u043f\u0443\u0441\u043a \u043e\u0442\u0432\u0435\u0442\u0438\u043b {}", resp.statusCode());
				} else {
					// A 200 with no pass is a success and hides the pass rather than showing
					// offline. A body that parse throws on lands in the catch and counts as a
					// failure.
					data = parse(resp.body(), got);
					noSeason = data == null;
					ok = true;
				}
			} catch (Exception bad) {
				LOG.info("\u043f\u0440\u043e\u043f\u0443\u0441\u043a \u043d\u0435 \u0440\u0430\u0437\u043e\u0431\u0440\u0430\u043d: {}", bad.toString());
			}
			finish(uuid, ok, data, noSeason, got);
		});
	}

	/** Сбросить интервал ожидания и сразу запросить обновление; если запрос уже
	 * в полёте, новый не запускается. */
	public static synchronized void requestNow(UUID uuid) {
		State s = state;
		// The interval is reset only when no request is running, so this cannot start a second
		// one.
		if (uuid != null && uuid.equals(s.uuid) && !s.inFlight)
			state = new State(s.uuid, s.data, s.noSeason, s.okAt, 0, s.lastFailed, false); // сброс интервала
		request(uuid, true);
	}

	private static synchronized void finish(UUID uuid, boolean ok, Data data, boolean noSeason, long at) {
		State s = state;
		if (!uuid.equals(s.uuid))
			return; // ответ для другого игрока
		// On success triedAt is kept from the send. On failure the old data and noSeason stay, so
		// READY can show stale data with lastFailed set.
		if (ok)
			state = new State(uuid, data, noSeason, at, s.triedAt, false, false);
		else
			state = new State(uuid, s.data, s.noSeason, s.okAt, s.triedAt, true, false);
	}

	/**
	 * Разобрать ответ /battlepass. Null означает, что сейчас не идёт сезон. {@code receivedAtMs}
	 * — локальный момент получения ответа, от него считается сдвиг часов сервера.
	 */
	static Data parse(String body, long receivedAtMs) {
		// This throws when the body or "pass" is not an object; request treats that as a failed
		// try.
		JsonObject o = JsonParser.parseString(body).getAsJsonObject();
		JsonElement passEl = o.get("pass");
		if (passEl == null || passEl.isJsonNull())
			return null;
		JsonObject p = passEl.getAsJsonObject();

		// сдвиг серверных часов относительно локальных на момент получения
		long serverNow = time(str(p, "now"));
		// Example: a server now of 1_000_500 ms received at 1_000_000 ms gives skew 500. A missing
		// or unparseable now gives skew 0.
		long skew = serverNow > 0 ? serverNow - receivedAtMs : 0;
		long endsAt = time(str(p, "ends_at"));

		List<Step> chain = new ArrayList<>();
		JsonElement ce = p.get("chain");
		if (ce != null && ce.isJsonArray())
			for (JsonElement e : ce.getAsJsonArray())
				if (e.isJsonObject()) {
					JsonObject c = e.getAsJsonObject();
					chain.add(new Step(num(c, "level", 0), bool(c, "reached"),
							reward(c.get("free")), reward(c.get("premium"))));
				}

		List<Quest> quests = new ArrayList<>();
		JsonElement qe = p.get("quests");
		if (qe != null && qe.isJsonArray())
			for (JsonElement e : qe.getAsJsonArray())
				if (e.isJsonObject()) {
					JsonObject q = e.getAsJsonObject();
					quests.add(new Quest(str(q, "title"), str(q, "period"),
							num(q, "progress", 0), num(q, "count", 0), bool(q, "done")));
				}

		// A missing or unparseable ends_at becomes -1. next_xp defaults to -1 and other numbers
		// default to 0. The lists are copied as unmodifiable.
		return new Data(str(p, "name"), num(p, "season", 0), skew, endsAt > 0 ? endsAt : -1,
				bool(p, "linked"), num(p, "level", 0), num(p, "xp", 0), num(p, "level_xp", 0),
				num(p, "next_xp", -1), num(p, "max_level", 0), bool(p, "premium"),
				num(p, "claimable", 0), List.copyOf(chain), List.copyOf(quests), str(p, "url"));
	}

	private static Reward reward(JsonElement e) {
		if (e == null || !e.isJsonObject())
			return null;
		JsonObject r = e.getAsJsonObject();
		return new Reward(str(r, "title"), str(r, "kind"), str(r, "rarity"), bool(r, "claimed"));
	}

	private static String str(JsonObject o, String k) {
		JsonElement v = o.get(k);
		// Objects and arrays read as the empty string, the same as missing keys.
		return v == null || v.isJsonNull() || !v.isJsonPrimitive() ? "" : v.getAsString();
	}

	private static int num(JsonObject o, String k, int d) {
		JsonElement v = o.get(k);
		return v == null || v.isJsonNull() || !v.isJsonPrimitive()
				|| !v.getAsJsonPrimitive().isNumber() ? d : v.getAsInt();
	}

	private static boolean bool(JsonObject o, String k) {
		JsonElement v = o.get(k);
		// Only a JSON true counts; the string "true" or the number 1 read as false.
		return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()
				&& v.getAsBoolean();
	}

	private static long time(String iso) {
		// Blank text, text that is not ISO, or text without an offset gives 0, which parse treats
		// as absent.
		if (iso.isBlank())
			return 0;
		try {
			return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
		} catch (Exception bad) {
			return 0;
		}
	}
}
