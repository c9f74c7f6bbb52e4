// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.renderer.texture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

public class SkinTextureDownloader {
    /** Reads the PNG already saved at file and registers it under id; fails when it is not a readable PNG. */
    public CompletableFuture<ClientAsset.Texture> downloadAndRegisterSkin(Identifier id, Path file, String url,
            boolean legacy) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                NativeImage image = NativeImage.read(Files.readAllBytes(file));
                Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> url, image));
                return new ClientAsset.Texture(id);
            } catch (Exception err) {
                throw new CompletionException(err);
            }
        });
    }
}
