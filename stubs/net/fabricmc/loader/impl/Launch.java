// Stands in for Fabric Loader: the launcher. It reads each fabric.mod.json on the class path, applies the
// mods' mixins with sponge-mixin, calls the client entrypoints and starts the client, all inside the
// transforming class loader.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.ModContainer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launch {
    /** The mods found, for {@code FabricLoader.getAllMods()}. */
    public static final List<ModContainer> MODS = new CopyOnWriteArrayList<>();

    private Launch() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader parent = Launch.class.getClassLoader();
        List<String> entrypoints = new ArrayList<>();
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(in).getAsJsonObject();
            }
            MODS.add(new LoadedMod(mod.get("id").getAsString()));
            JsonObject points = mod.getAsJsonObject("entrypoints");
            if (points != null && points.has("client")) {
                points.getAsJsonArray("client").forEach(e -> entrypoints.add(text(e, "value")));
            }
            if (mod.has("mixins")) {
                mod.getAsJsonArray("mixins").forEach(e -> configs.add(text(e, "config")));
            }
        }

        MixinBootstrap.init();
        // Each phase has its own environment; the DEFAULT one must know the side, or "client" mixins are skipped.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        configs.forEach(Mixins::addConfiguration);
        // Without reaching the DEFAULT phase Mixin skips every config silently.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        StandinMixinService service = (StandinMixinService) MixinService.getService();
        ClassLoader loader = new TransformingClassLoader(parent, service.transformer());
        service.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        try {
            for (String name : entrypoints) {
                Object entrypoint = Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
                ((ClientModInitializer) entrypoint).onInitializeClient();
            }
            Class.forName("net.minecraft.client.main.Main", true, loader)
                    .getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** A JSON entry that is either a plain string or an object holding it under {@code key}. */
    private static String text(JsonElement entry, String key) {
        return entry.isJsonObject() ? entry.getAsJsonObject().get(key).getAsString() : entry.getAsString();
    }

    /** A class's bytes from {@code loader}'s class path (name with '.' or '/'), or null when there is none. */
    static byte[] readClass(ClassLoader loader, String name) throws ClassNotFoundException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
