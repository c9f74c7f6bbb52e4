package ru.lorlerel.launcherguard.mixin;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.lorlerel.launcherguard.YSkins;

/**
 * Если {@link YSkins} отдаёт готовый скин для ника — подменяем текстуру тела и модель
 * в {@link PlayerSkin}, плащ и элитры берём из исходного скина. Неизвестные ники не трогаем.
 */
@Mixin(PlayerInfo.class)
public class PlayerInfoMixin {
    /**
     * Injected at RETURN so the vanilla skin is available to supply the cape and elytra.
     */
    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void launcherguard$customSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        try {
            PlayerInfo self = (PlayerInfo) (Object) this;
            GameProfile profile = self.getProfile();
            // A missing profile passes a null nick to readySkin.
            String nick = profile == null ? null : profile.name();
            var ready = YSkins.readySkin(nick);
            YSkins.diagGetSkin(nick, ready);
            // Null means no ready skin for this nick, so the vanilla result is returned unchanged.
            if (ready == null) {
                return;
            }
            PlayerSkin original = cir.getReturnValue();
            // When the original is null, cape and elytra stay null.
            cir.setReturnValue(PlayerSkin.insecure(
                ready.body(),
                original == null ? null : original.cape(),
                original == null ? null : original.elytra(),
                ready.model()
            ));
        } catch (Throwable ignored) {
            // при ошибке остаётся исходный скин
        }
    }
}
