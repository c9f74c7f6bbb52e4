/*
 * Exposes the private skinTextureDownloader field of SkinManager through a generated getter,
 * reached by casting a SkinManager instance to this interface.
 */
package ru.lorlerel.launcherguard.mixin;

import net.minecraft.client.renderer.texture.SkinTextureDownloader;
import net.minecraft.client.resources.SkinManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Аксессор поля {@code skinTextureDownloader} у {@link SkinManager}.
 */
@Mixin(SkinManager.class)
public interface SkinManagerAccessor {
    @Accessor("skinTextureDownloader")
    SkinTextureDownloader launcherguard$skinTextureDownloader();
}
