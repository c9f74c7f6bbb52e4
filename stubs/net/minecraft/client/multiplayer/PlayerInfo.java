// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** The vanilla default skin. */
    public PlayerSkin getSkin() {
        return PlayerSkin.STEVE;
    }
}
