/*
 * Sends in-game actions to the server as JSON inside ActPayload and routes each reply back to its
 * callback by a numeric id. send stores a Pending entry with a deadline in PENDING. The entry then
 * leaves the map through a matching reply, the timeout check run on each tick, a disconnect, or a
 * failed send, and the callback gets either the server's reply or an object with ok=false.
 * Replies, timeouts and disconnects are only handled after init has been called.
 */
package ru.lorlerel.launcherguard.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.lorlerel.launcherguard.ActPayload;

/**
 * Клиентская сторона действий из игры: отправка запроса серверу и
 * асинхронная доставка ответа по id.
 */
public final class YActions {

	/** Сколько ждём ответа на запрос. */
	private static final long TIMEOUT_MS = 25_000L;

	private static final Logger LOG = LoggerFactory.getLogger("launcherguard/actions");

	/** id → куда доставить ответ. */
	private static final Map<Long, Pending> PENDING = new ConcurrentHashMap<>();

	/**
	 * getAndIncrement gives each request in this process its own id, starting at 1.
	 */
	private static final AtomicLong IDS = new AtomicLong(1);

	private YActions() {}

	/** Установить приёмник ответов, проверку таймаутов и обработку разрыва соединения. */
	public static void init() {
		// The payload arrives off the client thread, so only the body string is handed over to the
		// client thread.
		ClientPlayNetworking.registerGlobalReceiver(ActPayload.TYPE, (payload, ctx) -> {
			String body = payload.data();
			// доставить в клиентском потоке: обработчики трогают UI
			ctx.client().execute(() -> receive(body));
		});
		// Timeouts are checked once per client tick, so a request fails at the first tick at or
		// after its deadline, and no request expires while ticks stop.
		ClientTickEvents.END_CLIENT_TICK.register(client -> expire(System.currentTimeMillis()));
		ClientPlayConnectionEvents.DISCONNECT.register(
				(handler, client) -> client.execute(() -> failAll("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c \u043f\u043e\u0442\u0435\u0440\u044f\u043d\u043e.")));
	}

	/** Можно ли сейчас отправлять действия серверу. */
	public static boolean available() {
		// Any Throwable from the connection or networking checks counts as unavailable.
		try {
			return Minecraft.getInstance().getConnection() != null
					&& ClientPlayNetworking.canSend(ActPayload.TYPE);
		} catch (Throwable early) {
			return false;
		}
	}

	/**
	 * Отправить действие `{id, op, args}` и доставить ответ в {@code done}.
	 * Недоступность, ошибка отправки и таймаут приходят как ответ с {@code ok=false}.
	 */
	public static void send(String op, JsonObject args, Consumer<JsonObject> done) {
		// Here done runs on the calling thread before send returns, and nothing is stored in
		// PENDING.
		if (!available()) {
			done.accept(fail("\u0417\u0430\u0431\u0440\u0430\u0442\u044c \u043c\u043e\u0436\u043d\u043e \u043d\u0430 \u0441\u0430\u0439\u0442\u0435: \u0441\u0435\u0440\u0432\u0435\u0440 \u043f\u043e\u043a\u0430 \u043d\u0435 \u043f\u0440\u0438\u043d\u0438\u043c\u0430\u0435\u0442 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0438\u0437 \u0438\u0433\u0440\u044b.",
					"unavailable"));
			return;
		}
		long id = IDS.getAndIncrement();
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("op", op);
		// A null args is sent as an empty object, so the JSON always has an args field.
		o.add("args", args == null ? new JsonObject() : args);
		// The entry is stored before sending, so a fast reply finds it. A send at t=1000 gets
		// deadline 26000, and expire fails it on the first tick with now ≥ 26000.
		PENDING.put(id, new Pending(done, System.currentTimeMillis() + TIMEOUT_MS));
		try {
			ClientPlayNetworking.send(new ActPayload(o.toString()));
		} catch (Throwable broken) {
			// This path calls done directly, not through deliver, so an exception from done
			// escapes send.
			PENDING.remove(id);
			LOG.info("\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 {} \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e: {}", op, broken.toString());
			done.accept(fail("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u043f\u0440\u043e\u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0443.", "send_failed"));
		}
	}

	/** Разобрать ответ сервера и доставить соответствующий ожидающий вызов. */
	private static void receive(String body) {
		// A body that does not parse, or is not an object, is dropped, and its request waits until
		// its timeout.
		JsonObject o;
		try {
			JsonElement parsed = JsonParser.parseString(body);
			if (!parsed.isJsonObject())
				return;
			o = parsed.getAsJsonObject();
		} catch (Exception bad) {
			LOG.info("\u043e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u043d\u0435 \u0440\u0430\u0437\u043e\u0431\u0440\u0430\u043d: {}", bad.toString());
			return;
		}
		JsonElement idEl = o.get("id");
		// ответ без числового id или на неизвестный id отбрасывается
		if (idEl == null || !idEl.isJsonPrimitive() || !idEl.getAsJsonPrimitive().isNumber())
			return;
		// Remove-then-deliver means a second reply with the same id finds nothing and is ignored.
		Pending p = PENDING.remove(idEl.getAsLong());
		if (p != null)
			deliver(p, o);
	}

	/** Завершить ошибкой запросы, чей дедлайн прошёл. */
	private static void expire(long now) {
		var it = PENDING.entrySet().iterator();
		while (it.hasNext()) {
			var e = it.next();
			if (now >= e.getValue().deadline()) {
				// The entry is removed before delivery, so a later pass cannot fail it a second
				// time.
				it.remove();
				deliver(e.getValue(), fail("\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b - \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u0435\u0449\u0451 \u0440\u0430\u0437.", "timeout"));
			}
		}
	}

	/** Завершить ошибкой все ожидающие запросы. */
	private static void failAll(String message) {
		// Keys are copied first, so requests that callbacks add during this loop are not failed.
		// The null check skips entries already taken by another path.
		for (Long id : PENDING.keySet().toArray(new Long[0])) {
			Pending p = PENDING.remove(id);
			if (p != null)
				deliver(p, fail(message, "disconnected"));
		}
	}

	/** Доставить ответ; исключение в обработчике только логируется. */
	private static void deliver(Pending p, JsonObject reply) {
		// A throwing callback is logged, so the expire and failAll loops keep going.
		try {
			p.done().accept(reply);
		} catch (Throwable broken) {
			LOG.warn("\u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a \u043e\u0442\u0432\u0435\u0442\u0430 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0443\u043f\u0430\u043b", broken);
		}
	}

	/**
	 * Builds the error reply shape: ok=false, a user-facing message, and a short error code such
	 * as timeout or send_failed.
	 */
	static JsonObject fail(String message, String error) {
		JsonObject o = new JsonObject();
		o.addProperty("ok", false);
		o.addProperty("message", message);
		o.addProperty("error", error);
		return o;
	}

	/**
	 * The deadline is absolute epoch milliseconds taken from System.currentTimeMillis.
	 */
	private record Pending(Consumer<JsonObject> done, long deadline) {}
}
