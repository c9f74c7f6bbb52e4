package ru.lorlerel.launcherguard.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.lorlerel.launcherguard.menu.YMenu;

/**
 * Главное меню и меню паузы: кнопки и кадр {@link YMenu} вместо ванильных. Если раскладка не собралась,
 * экран остаётся ванильным.
 */
@Mixin({TitleScreen.class, PauseScreen.class})
public abstract class MenuScreenMixin extends Screen {

    protected MenuScreenMixin(Component title) { super(title); }

    /**
     * Runs at TAIL so the vanilla buttons exist for buildTitle/buildPause to hide and take actions from.
     */
    @Inject(method = "init()V", at = @At("TAIL"))
    private void launcherguard$buildMenu(CallbackInfo ci) {
        try {
            boolean title = (Object) this instanceof TitleScreen;
            for (AbstractWidget widget : title ? YMenu.buildTitle(this, width, height) : YMenu.buildPause(this, width, height)) {
                addRenderableWidget(widget);
            }
        } catch (Throwable ignored) {
            // любые ошибки игнорируются, экран остаётся ванильным
        }
    }

    @Inject(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V",
            at = @At("HEAD"), cancellable = true)
    private void launcherguard$render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        try {
            if (YMenu.render(this, g, mouseX, mouseY, delta)) {
                ci.cancel();
            }
        } catch (Throwable ignored) {
            // при ошибке кадр рисует ваниль
        }
    }

    /**
     * YMenu.render draws its own background, so the panorama or the dimming is skipped while the layout is ours.
     */
    @Inject(method = "extractBackground(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V",
            at = @At("HEAD"), cancellable = true)
    private void launcherguard$background(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        try {
            if (YMenu.handles(this)) {
                ci.cancel();
            }
        } catch (Throwable ignored) {
            // при ошибке остаётся ванильный фон
        }
    }
}
