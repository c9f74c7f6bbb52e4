// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
        PlayerModelType model) {
    public static final PlayerSkin STEVE = new PlayerSkin(
            new ClientAsset.Texture(Identifier.withDefaultNamespace("entity/player/wide/steve")), null, null,
            PlayerModelType.WIDE);

    /**
     * There is no secure flag here; Minecraft's insecure marks the skin as not secure.
     */
    public static PlayerSkin insecure(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
            PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model);
    }
}
