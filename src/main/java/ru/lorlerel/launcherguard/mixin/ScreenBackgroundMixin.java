package ru.lorlerel.launcherguard.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.lorlerel.launcherguard.menu.YMenu;

/**
 * Экраны вне мира (настройки и прочие, открытые из главного меню) получают клеточный фон
 * {@link YMenu#menuBackground} вместо ванильного.
 */
@Mixin(Screen.class)
public class ScreenBackgroundMixin {

    /**
     * Only with no world loaded: in a world the vanilla background keeps the world visible.
     */
    @Inject(method = "extractBackground(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V",
            at = @At("HEAD"), cancellable = true)
    private void launcherguard$menuBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        try {
            Screen self = (Screen) (Object) this;
            if (Minecraft.getInstance().level == null && YMenu.menuBackground(g, self.width, self.height)) {
                ci.cancel();
            }
        } catch (Throwable ignored) {
            // при ошибке остаётся ванильный фон
        }
    }
}
