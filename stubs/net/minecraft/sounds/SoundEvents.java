// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = new Holder<>(of("block.note_block.hat"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = new Holder<>(of("ui.button.click"));
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = of("ui.toast.challenge_complete");
    public static final SoundEvent PLAYER_LEVELUP = of("entity.player.levelup");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("entity.experience_orb.pickup");

    private SoundEvents() {
    }

    /**
     * Builds an unregistered event; Minecraft registers each one in its sound event registry.
     */
    private static SoundEvent of(String path) {
        return new SoundEvent(Identifier.withDefaultNamespace(path));
    }
}
