package ru.lorlerel.launcherguard.menu;

import java.util.Random;

/**
 * Чистая математика мягкой тени: радиальная эллиптическая маска.
 * Без зависимостей от Minecraft.
 */
final class ShadeMath {

	/** Размер текстуры тени. */
	static final int TEX_W = 256;
	static final int TEX_H = 128;

	/** Плотность тени в центре. */
	static final float CORE = 0.46f;
	/** Доля радиуса, проходимая центром, прежде чем край начинает пропадать. */
	static final float PLATEAU = 0.22f;
	/** #0a0816 - цвет тени. */
	static final int COLOR = 0x0A0816;

	private ShadeMath() {}

	/**
	 * Альфа тени при нормализованном радиусе: плато до {@link #PLATEAU}, затем
	 * плавный спад (smoothstep с кубическим сглаживанием) до 0 на радиусе 1.
	 */
	static float alpha(float r) {
		// This return is needed because smoothstep is not clamped above t = 1. At the texture
		// corners, where r is about 1.41, alpha would climb back near CORE.
		if (r >= 1f)
			return 0f;
		float t = Math.max(0f, (r - PLATEAU) / (1f - PLATEAU));
		float s = t * t * (3f - 2f * t);
		float k = 1f - s;
		// Example: r = 0.61 gives t = 0.5, s = 0.5, k = 0.5 and alpha 0.46 · 0.25 · 2 = 0.23.
		return CORE * k * k * (3f - 2f * k);
	}

	/** ARGB-пиксели текстуры; альфа дизерится шумом из {@code seed}. */
	static int[] pixels(long seed) {
		Random rnd = new Random(seed);
		int[] px = new int[TEX_W * TEX_H];
		for (int y = 0; y < TEX_H; y++) {
			float dy = (y + 0.5f - TEX_H / 2f) / (TEX_H / 2f);
			for (int x = 0; x < TEX_W; x++) {
				float dx = (x + 0.5f - TEX_W / 2f) / (TEX_W / 2f);
				float r = (float) Math.sqrt(dx * dx + dy * dy);
				float a = alpha(r) * 255f;
				// Noise in [-0.5, 0.5) before rounding breaks up banding. Zero-alpha pixels take
				// no noise and draw no random number.
				int alphaInt = a <= 0f ? 0 : Math.max(0, Math.min(255, Math.round(a + rnd.nextFloat() - 0.5f)));
				px[y * TEX_W + x] = (alphaInt << 24) | COLOR;
			}
		}
		return px;
	}
}
