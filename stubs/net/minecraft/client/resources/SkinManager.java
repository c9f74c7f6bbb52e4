// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.SkinTextureDownloader;

public class SkinManager {
    private final SkinTextureDownloader skinTextureDownloader = new SkinTextureDownloader();
}
