/*
 * Keeps a catalog of custom player skins fetched over HTTP and turns each entry into a texture
 * registered with the game. readySkin hands these textures to rendering only while the client is
 * connected to a recognized server. A tick handler tracks the server host, sets onOurServer and
 * triggers refresh every 1200 ticks, in addition to the refresh on join. refresh loads the catalog
 * off the client thread, reconciles the shared maps and calls ensureDownloaded for each name,
 * which caches the PNG on disk and registers it. The three maps are keyed by lowercased nickname.
 */
package ru.lorlerel.launcherguard;

import com.google.common.hash.Hashing;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.texture.SkinTextureDownloader;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.lorlerel.launcherguard.mixin.SkinManagerAccessor;

/**
 * Клиентная часть системы скинов.
 * <p>Свои скины показываются только на НАШЕМ сервере: решение "свой/чужой" —
 * по адресу сервера; на чужом любой ник видит ванильную логику.</p>
 */
@Environment(EnvType.CLIENT)
public final class YSkins {
    /**
     * Catalog endpoint; its base comes from a JVM system property with a built-in default.
     */
    private static final String API_URL = System.getProperty("ymine.site.base", "https://site.example") + "/api/minecraft/skins/";
    /**
     * Host of the endpoint, compared in refresh to decide which skin URLs are switched to https.
     */
    private static final String API_HOST = URI.create(API_URL).getHost();
    /**
     * Counted in client ticks whether or not a connection exists; refresh itself returns early
     * when there is none.
     */
    private static final long REFRESH_TICKS = 20 * 60; // раз в минуту

    /** Адреса нашего сервера. */
    private static final Set<String> OUR_HOSTS = Set.of(
            "play.example", "site.example", "203.0.113.10", "203.0.113.11", "localhost", "127.0.0.1", "::1");

    /**
     * Catalog record for one nickname; record equality over url, v and model lets ensureDownloaded
     * notice any change.
     */
    private record Entry(String url, String v, PlayerModelType model) {
    }

    /** Скин, готовый к рендеру: текстура зарегистрирована в движке. */
    public record Ready(ClientAsset.Texture body, PlayerModelType model) {
    }

    /**
     * Current catalog, replaced in place by refresh.
     */
    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Textures already registered; this is the only map readySkin reads.
     */
    private static final Map<String, Ready> ready = new ConcurrentHashMap<>();
    /**
     * The catalog entry each ready texture was made from, compared with the catalog to decide
     * whether to download again.
     */
    private static final Map<String, Entry> downloaded = new ConcurrentHashMap<>();
    /**
     * Names with a download in flight, so a later refresh does not start a second one.
     */
    private static final Set<String> pending = ConcurrentHashMap.newKeySet();
    /**
     * Shared client with a 10 s connect timeout; each request adds its own 15 s timeout.
     */
    private static final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Written by the tick handler and read by readySkin and diagGetSkin, hence volatile.
     */
    private static volatile boolean onOurServer;
    /**
     * Touched only by the tick handler.
     */
    private static long ticks;

    /** Последний увиденный хост сервера (для диагностики в логах). */
    private static volatile String lastHost;

    /** Ники, по которым диагностика уже записана в лог. */
    private static final Set<String> diagLogged = ConcurrentHashMap.newKeySet();

    private YSkins() {
    }

    /**
     * The host is compared every tick, but the log line is written only when it changes, including
     * the change to null on leaving.
     */
    public static void init() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> refresh(client));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            String host = currentHost(client); // коннект может появиться позже JOIN
            if (!Objects.equals(host, lastHost)) {
                lastHost = host;
                log("подключение: хост=" + host + ", наш=" + isOurHost(host));
            }
            onOurServer = isOurHost(host);
            // Refresh fires at ticks 1200, 2400 and so on, counted from init rather than from the
            // join.
            if ((++ticks % REFRESH_TICKS) == 0) {
                refresh(client);
            }
        });
    }

    /** Подключены ли мы к нашему серверу. */
    static boolean isOurServer() {
        return onOurServer;
    }

    /** Зовётся из миксина — один раз на ник, в логи для диагностики. */
    public static void diagGetSkin(String nickname, Ready custom) {
        // Set.add returns false for a nickname already logged, so each distinct spelling is logged
        // once; the catalog check lowercases the name the same way the maps do.
        if (nickname != null && diagLogged.add(nickname)) {
            log("getSkin " + nickname + ": наш=" + onOurServer + ", хост=" + lastHost
                    + ", в ready=" + (custom != null)
                    + ", в каталоге=" + entries.containsKey(nickname.toLowerCase(Locale.ROOT)));
        }
    }

    private static String currentHost(Minecraft client) {
        // A null at any stage means no connected server, which isOurHost treats as not ours.
        ClientPacketListener listener = client.getConnection();
        if (listener == null) {
            return null;
        }
        Connection conn = listener.getConnection();
        if (conn == null) {
            return null;
        }
        SocketAddress addr = conn.getRemoteAddress();
        if (addr instanceof InetSocketAddress inet) {
            // getHostString returns the name or literal address as stored, without a reverse
            // lookup.
            return inet.getHostString();
        }
        // Non-IP addresses fall back to their string form, which isOurHost matches like any other
        // host string.
        return addr == null ? null : addr.toString();
    }

    /** Готовый скин игрока для рендера, либо null: ванилла/чужой. */
    public static Ready readySkin(String nickname) {
        // The lookup is case-insensitive through the lowercased key; off our server it returns
        // null even when a texture is ready.
        if (nickname == null || !onOurServer) {
            return null;
        }
        return ready.get(nickname.toLowerCase(Locale.ROOT));
    }

    private static boolean isOurHost(String host) {
        if (host == null) {
            return false;
        }
        // Matching ignores case and trailing dots, so an uppercase host written with a final dot
        // matches its plain form.
        String lower = host.toLowerCase(Locale.ROOT);
        while (lower.endsWith(".")) { // FQDN с точкой — тот же хост
            lower = lower.substring(0, lower.length() - 1);
        }
        // Beyond the exact set, any subdomain under the two suffixes counts as ours.
        return OUR_HOSTS.contains(lower) || lower.endsWith(".play.example") || lower.endsWith(".site-alt.example");
    }

    private static void refresh(Minecraft client) {
        // Refresh needs a live connection; the HTTP work runs on the common pool, so the client
        // thread does not wait on the network.
        if (client == null || client.getConnection() == null) {
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                HttpResponse<String> response = http.send(
                        HttpRequest.newBuilder(URI.create(API_URL)).GET()
                                .timeout(Duration.ofSeconds(15)).build(),
                        HttpResponse.BodyHandlers.ofString());
                // A body that is not a JSON object throws and ends in the warning below, leaving
                // all maps as they were.
                JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                // A missing or non-object "skins" field is treated as an empty catalog, which
                // clears every custom skin once the reconcile below runs.
                JsonObject skins = root.has("skins") && root.get("skins").isJsonObject()
                        ? root.getAsJsonObject("skins") : new JsonObject();
                log("каталог скинов: " + skins.size() + " записей");
                Map<String, Entry> fresh = new HashMap<>();
                for (Map.Entry<String, JsonElement> item : skins.entrySet()) {
                    try {
                        JsonObject s = item.getValue().getAsJsonObject();
                        String url = s.get("url").getAsString();
                        // ссылки на хост API по http качаем по https
                        URI skinUri = URI.create(url);
                        // Only http links to the API host are rewritten: "https" is put in front
                        // of everything after the first four characters, which keeps the "://" and
                        // the rest of the URL.
                        if ("http".equalsIgnoreCase(skinUri.getScheme())
                                && API_HOST.equalsIgnoreCase(skinUri.getHost())) {
                            url = "https" + url.substring(4);
                        }
                        // Only the exact string "slim" selects the slim model; anything else,
                        // including "Slim", gives wide. A missing "model" or "url" throws and
                        // skips that record.
                        String model = "slim".equals(s.get("model").getAsString()) ? "slim" : "wide";
                        // A missing version becomes "0"; the version feeds the cache key in
                        // ensureDownloaded.
                        String v = s.has("v") ? s.get("v").getAsString() : "0";
                        // Keys are lowercased, so two catalog names that differ only in case
                        // collapse into one, and the later one wins.
                        fresh.put(item.getKey().toLowerCase(Locale.ROOT),
                                new Entry(url, v, PlayerModelType.valueOf(model.toUpperCase(Locale.ROOT))));
                    } catch (Exception ignored) {
                        // битая запись — пропускаем, остальные грузим
                    }
                }
                // Reconcile order: drop names gone from the catalog, store the fresh entries, then
                // drop the ready textures and download records of removed names so those players
                // fall back to vanilla.
                entries.keySet().retainAll(fresh.keySet());
                entries.putAll(fresh);
                ready.keySet().removeIf(name -> !entries.containsKey(name));
                downloaded.keySet().removeIf(name -> !entries.containsKey(name));
                // Called for every entry on every refresh; names that are unchanged and ready
                // return at the first check.
                for (Map.Entry<String, Entry> item : fresh.entrySet()) {
                    ensureDownloaded(item.getKey(), item.getValue());
                }
            } catch (Exception err) {
                warn("каталог скинов недоступен: " + err);
            }
        });
    }

    private static void ensureDownloaded(String name, Entry entry) {
        // Skips only when the same entry was downloaded and its texture is still ready; a changed
        // url, v or model misses here and downloads again.
        if (entry.equals(downloaded.get(name)) && ready.containsKey(name)) {
            return; // уже скачан
        }
        // Set.add acts as the in-flight mark: false means an earlier call already started this
        // name.
        if (!pending.add(name)) {
            return; // уже качается
        }
        try {
            // The version is appended as a query, so a new version gives a new SHA-1, a new
            // texture id and a new cache file. A change to the model alone keeps the same hash and
            // reuses the cached file.
            String versioned = entry.url() + "?v=" + entry.v();
            String hash = Hashing.sha1().hashUnencodedChars(versioned).toString();
            Identifier texId = Identifier.fromNamespaceAndPath("launcherguard", "skins/" + hash);
            // The cache file is named by the hash, in a folder under the game directory.
            Path file = FabricLoader.getInstance().getGameDir().resolve("yagine_skins").resolve(hash + ".png");
            // Chain: make sure the PNG is on disk, register it under texId through the game's skin
            // downloader, then publish it to ready and downloaded. A failure at any stage goes to
            // exceptionally, and the final whenComplete releases the in-flight mark after both
            // success and failure.
            fetchToFile(versioned, file)
                    .thenCompose(done -> downloader().downloadAndRegisterSkin(texId, file, versioned, true))
                    .thenAccept(texture -> {
                        // ready is written before downloaded; readers look only at ready.
                        ready.put(name, new Ready(texture, entry.model()));
                        downloaded.put(name, entry);
                        log("скин " + name + " загружен");
                    })
                    .exceptionally(err -> {
                        // Clearing the record makes the next refresh retry this name.
                        downloaded.remove(name); // попробуем в следующий рефреш
                        warn("скин " + name + " не скачался: " + err);
                        return null;
                    })
                    .whenComplete((done, err) -> pending.remove(name));
        } catch (Exception err) {
            // A synchronous failure happens before the chain exists, so pending is released here
            // or the name would stay stuck.
            pending.remove(name);
            warn("скин " + name + ": " + err);
        }
    }

    private static CompletableFuture<Void> fetchToFile(String url, Path file) {
        return CompletableFuture.runAsync(() -> {
            try {
                // Files that fail the PNG check are deleted and downloaded again.
                if (Files.isRegularFile(file) && isPng(file)) {
                    return; // кеш (уникальный URL = свежий скин)
                }
                Files.deleteIfExists(file);
                Files.createDirectories(file.getParent());
                byte[] png = http.send(
                        HttpRequest.newBuilder(URI.create(url)).GET()
                                .timeout(Duration.ofSeconds(15)).build(),
                        HttpResponse.BodyHandlers.ofByteArray()).body();
                // Bytes go to a sibling .tmp file that is then moved over the final name, so the
                // final name only receives a file whose write has finished.
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.write(tmp, png);
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception err) {
                // Wrapping in CompletionException fails the returned future, which sends
                // ensureDownloaded's chain to exceptionally.
                throw new CompletionException(err);
            }
        });
    }

    private static boolean isPng(Path file) {
        try {
            byte[] head = Files.readAllBytes(file);
            // Checks the first four bytes of the PNG signature and requires at least eight bytes
            // in all; an unreadable file counts as not PNG and is fetched again.
            return head.length >= 8 && (head[0] & 0xFF) == 0x89 && head[1] == 'P'
                    && head[2] == 'N' && head[3] == 'G';
        } catch (Exception err) {
            return false;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("launcherguard/yskins");

    private static void log(String msg) {
        LOG.info(msg);
    }

    private static void warn(String msg) {
        LOG.warn(msg);
    }

    private static SkinTextureDownloader downloader() {
        SkinManager skinManager = Minecraft.getInstance().getSkinManager();
        // The downloader is reached through the mixin accessor applied to SkinManager.
        return ((SkinManagerAccessor) skinManager).launcherguard$skinTextureDownloader();
    }
}
