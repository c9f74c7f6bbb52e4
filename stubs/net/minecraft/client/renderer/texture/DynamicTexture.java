// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage image;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.image = image;
    }

    public NativeImage getPixels() {
        return image;
    }
}
