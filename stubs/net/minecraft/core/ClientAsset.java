// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public final class ClientAsset {
    private ClientAsset() {
    }

    /** A texture named by its id. */
    public record Texture(Identifier id) {
    }
}
