/*
 * After the multiplayer server list screen finishes setting up its widgets, walks its child
 * widgets and hides every button that the helper matches against one of four selectServer
 * translation keys. LauncherGuardMixinHelper.hasKey decides what counts as a match. Matched
 * buttons stay in the children list and only their visibility flag is cleared.
 */
package ru.lorlerel.launcherguard.mixin;

import java.util.Set;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.lorlerel.launcherguard.LauncherGuardMixinHelper;

/**
 * Прячет кнопки управления серверами (Добавить/Редактировать/Удалить/Напрямую) по i18n-ключу
 * {@code selectServer.*}, через helper {@link LauncherGuardMixinHelper#hasKey}.
 */
@Mixin(JoinMultiplayerScreen.class)
public abstract class MultiplayerScreenMixin extends Screen {

    /**
     * These are the keys whose buttons are hidden. A key that matches no button changes nothing.
     */
    private static final Set<String> HIDDEN = Set.of(
        "selectServer.add",
        "selectServer.edit",
        "selectServer.delete",
        "selectServer.direct"
    );

    protected MultiplayerScreenMixin(Component title) { super(title); }

    /**
     * Injecting at TAIL means every button that init creates already exists in children().
     */
    @Inject(method = "init()V", at = @At("TAIL"))
    private void launcherguard$lockServerList(CallbackInfo ci) {
        // Any Throwable, including one from the helper, stops the loop: buttons already handled
        // stay hidden and the rest are left untouched.
        try {
            for (GuiEventListener child : children()) {
                if (!(child instanceof Button button)) {
                    continue;
                }
                for (String key : HIDDEN) {
                    if (LauncherGuardMixinHelper.hasKey(button, key)) {
                        button.visible = false;
                    }
                }
            }
        } catch (Throwable ignored) {
            // любые ошибки игнорируются, экран остаётся как есть
        }
    }
}
