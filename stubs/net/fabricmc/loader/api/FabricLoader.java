// Stands in for Fabric Loader: the game folder and the mods the launcher found.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import net.fabricmc.loader.impl.Launch;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The setting {@code host.gameDir}, the working directory by default. */
    public Path getGameDir() {
        return Path.of(System.getProperty("host.gameDir", "")).toAbsolutePath();
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableList(Launch.MODS);
    }
}
