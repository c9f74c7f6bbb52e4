/*
 * Builds a soft shadow texture once from the ShadeMath pixel array, registers it with the client
 * texture manager under a fixed id, and draws it stretched to any rectangle. The first draw call
 * creates and registers the texture, and later calls reuse the id, so draw needs the Minecraft
 * client to be running.
 */
package ru.lorlerel.launcherguard.menu;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Процедурная текстура мягкой тени (см. {@link ShadeMath}); создаётся и
 * регистрируется при первом рисовании.
 */
final class SoftShade {

	private static final Identifier ID =
			Identifier.fromNamespaceAndPath("launcherguard", "dyn/soft_shade");

	private static boolean registered;

	private SoftShade() {}

	/**
	 * Sets registered only after register returns, so if building or registering the image throws,
	 * the next call tries again.
	 */
	private static Identifier texture() {
		if (!registered) {
			NativeImage img = new NativeImage(ShadeMath.TEX_W, ShadeMath.TEX_H, false);
			int[] px = ShadeMath.pixels(24301L);
			for (int y = 0; y < ShadeMath.TEX_H; y++)
				for (int x = 0; x < ShadeMath.TEX_W; x++)
					img.setPixel(x, y, px[y * ShadeMath.TEX_W + x]);
			Minecraft.getInstance().getTextureManager()
					.register(ID, new DynamicTexture(() -> "yagermine soft shade", img));
			registered = true;
		}
		return ID;
	}

	/** Растянуть тень на прямоугольник {@code w}×{@code h} с центром в ({@code cx}, {@code cy}). */
	static void draw(GuiGraphicsExtractor g, float cx, float cy, float w, float h) {
		Identifier id = texture();
		int tw = ShadeMath.TEX_W, th = ShadeMath.TEX_H;
		// The push and pop keep the translate and scale local to this draw. The texture is blitted
		// at full 256×128 size, and the scale maps it onto w×h. For example, w=512 and h=64 gives
		// scale 2×0.5.
		g.pose().pushMatrix();
		g.pose().translate(cx - w / 2f, cy - h / 2f);
		g.pose().scale(w / tw, h / th);
		g.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0, 0f, 0f, tw, th, tw, th);
		g.pose().popMatrix();
	}
}
