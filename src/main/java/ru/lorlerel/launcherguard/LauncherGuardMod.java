/*
 * Client entry point: registers the custom payload types and starts the animation, emote, action,
 * menu and skin helpers. On every join to a server it builds a proof string from a launch ticket
 * and the installed mod list and sends it as ProofPayload. The send is skipped when no ticket is
 * found. Payload types must be registered before they are sent or received, so all registration
 * happens at client start.
 */
package ru.lorlerel.launcherguard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;

import ru.lorlerel.launcherguard.menu.YActions;
import ru.lorlerel.launcherguard.menu.YMenu;

public class LauncherGuardMod implements ClientModInitializer {
    public static final String MOD_ID = "launcherguard";

    /**
     * JVM property read when the ticket file gives no value.
     */
    private static final String TICKET_PROPERTY = "ymine.launch.ticket";
    private static final String TICKET_FILE = ".ymine-launch-ticket";
    /**
     * Caps the number of names listed; the list also stops growing once it reaches 7000
     * characters.
     */
    private static final int MAX_MODS = 200;

    @Override
    public void onInitializeClient() {
        PayloadTypeRegistry.serverboundPlay().register(ProofPayload.TYPE, ProofPayload.CODEC);
        // The ticket is looked up again on each join. The file is deleted after a read, so later
        // joins fall back to the property.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            String proof = proofData();
            if (proof != null) {
                ClientPlayNetworking.send(new ProofPayload(proof));
            }
        });

        PayloadTypeRegistry.clientboundPlay().register(AnimPayload.TYPE, AnimPayload.CODEC);
        YAnims.init();
        PayloadTypeRegistry.serverboundPlay().register(EmotePayload.TYPE, EmotePayload.CODEC);
        YEmotes.init();
        PayloadTypeRegistry.serverboundPlay().register(ActPayload.TYPE, ActPayload.CODEC);
        // ActPayload travels both ways, so it is registered in both directions with the same
        // codec.
        PayloadTypeRegistry.clientboundPlay().register(ActPayload.TYPE, ActPayload.CODEC);
        YActions.init();
        YMenu.init();
        YSkins.init();
    }

    private static String proofData() {
        String ticket = ticket();
        if (ticket.isEmpty()) {
            return null;
        }
        // Ticket abc with mods a and b gives "abc|fabric|a,b".
        return ticket + "|fabric|" + modsCsv();
    }

    /**
     * The ticket file in the game directory wins and is deleted once read, so it serves at most
     * once. A missing, blank or unreadable file falls back to the JVM property, and if both are
     * absent the result is an empty string.
     */
    private static String ticket() {
        Path file = FabricLoader.getInstance().getGameDir().resolve(TICKET_FILE);
        try {
            if (Files.isRegularFile(file)) {
                String value = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
                Files.deleteIfExists(file);
                if (!value.isEmpty()) {
                    return value;
                }
            }
        } catch (IOException ignored) {
            // Fall back to the JVM property below.
        }
        return System.getProperty(TICKET_PROPERTY, "").trim();
    }

    /**
     * Lists mod ids from the loader, sorted. If that throws or yields nothing, it lists the
     * regular file names in the mods folder instead. Both loops stop adding after 200 entries or
     * once the text reaches 7000 characters, so the last name may push it slightly past 7000.
     */
    private static String modsCsv() {
        StringBuilder csv = new StringBuilder();
        try {
            // A one-element array, because the lambda can only capture effectively final locals.
            int[] count = {0};
            FabricLoader.getInstance().getAllMods().stream()
                    .map(mod -> mod.getMetadata().getId())
                    .sorted()
                    .forEach(id -> {
                        if (count[0]++ < MAX_MODS && csv.length() < 7000) {
                            csv.append(csv.isEmpty() ? "" : ",").append(id);
                        }
                    });
            if (!csv.isEmpty()) {
                return csv.toString();
            }
        } catch (Throwable ignored) {
            // Filesystem fallback below.
        }

        Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
        try (Stream<Path> files = Files.list(mods)) {
            int[] count = {0};
            files.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .sorted()
                    .forEach(name -> {
                        if (count[0]++ < MAX_MODS && csv.length() < 7000) {
                            csv.append(csv.isEmpty() ? "" : ",").append(name);
                        }
                    });
        } catch (IOException ignored) {
            // Whatever was collected so far is sent as is.
        }
        // Can be empty if neither source gave any name.
        return csv.toString();
    }
}
