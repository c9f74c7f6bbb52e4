package ru.lorlerel.launcherguard.menu;

/**
 * Чистая математика размеров экрана пропуска. Зависит только от размеров gui,
 * поэтому не требует клиента.
 */
final class PassLayout {

	/** Базовый размер плитки при масштабе 1. */
	static final int BASE_TILE = 30;
	/** Максимальный масштаб плитки. */
	static final float MAX_K = 2.5f;
	/** Ширина колонки подписей слева от дорожки. */
	static final int LABEL_W = 64;
	/** Базовая ширина колонки уровня при масштабе 1. */
	static final int BASE_COL = 40;
	/** Сколько уровней должно помещаться по ширине. */
	static final int MIN_LEVELS = 8;
	/** Предпочтительная высота инфо-панели по умолчанию. */
	static final int DEFAULT_NEED = 90;
	/** Высота строки номеров уровней. */
	static final int NUM_ROW = 22;
	/** Внутренний отступ панели дорожки. */
	static final int PANEL_PAD = 14;
	/** Промежуток под подписью между блоками. */
	static final int CAPTION = 26;
	/** Минимальная высота инфо-панели. */
	static final int MIN_INFO = 78;
	/** При gui уже этого инфо-панель скрыта. */
	static final int MIN_INFO_W = 520;

	/** Итоговый вертикальный макет, подогнанный под размер экрана. infoTop/infoH — весь просвет до нижнего отступа. */
	record Size(int top, int tile, int col, int panelH, boolean info, int infoTop, int infoH) {}

	/** Сфокусированная ячейка + её тир, выбранная для инфо-панели. */
	record Focus(YPassTrack.Level level, YPassTrack.Line line, String tier) {}

	private PassLayout() {}

	/** Высота дорожки при заданном размере плитки. */
	static int panelH(int tile) {
		// With tile 30 this is 22 + 60 + 14 = 96, the base height that the vertical scale is
		// measured against.
		return NUM_ROW + 2 * tile + PANEL_PAD;
	}

	/** Разместить всё между верхней границей и нижним отступом {@code margin}. */
	static Size fit(int guiW, int guiH, int topY, int margin) {
		return fit(guiW, guiH, topY, margin, DEFAULT_NEED);
	}

	/**
	 * Разместить дорожку и (если хватает места) инфо-панель между верхней границей
	 * и нижним отступом. Плитки растут, пока хватает места, а блок центрируется
	 * по вертикали.
	 */
	static Size fit(int guiW, int guiH, int topY, int margin, int infoPref) {
		boolean wantInfo = guiW >= MIN_INFO_W;
		// на широком gui под дорожкой резервируется место для инфо-панели
		int infoReserveH = wantInfo ? 84 : 0;
		int basePanel = panelH(BASE_TILE);
		int avail = guiH - topY - margin - CAPTION - infoReserveH;
		int availW = guiW - 2 * margin - LABEL_W - 6;
		float innerH = (float) avail / basePanel;
		// по ширине должны поместиться MIN_LEVELS колонок базовой ширины
		float innerW = availW / (float) (BASE_COL * MIN_LEVELS);
		// Example: gui 854×480, topY 40, margin 10 gives avail 320, innerH 320/96 ≈ 3.33, availW
		// 764, innerW 764/320 ≈ 2.39, so k ≈ 2.39, tile 72, col 96, panelH 180. k never drops
		// below 1, so on a small screen tiles keep their base size even if they overflow.
		float k = Math.max(1, Math.min(MAX_K, Math.min(innerW, innerH)));

		int tile = Math.round(BASE_TILE * k);
		int col = Math.round(tile * 4f / 3f);
		int panelH = panelH(tile);

		// вертикальный просвет под дорожкой и подписью до нижнего отступа
		int space = guiH - margin - topY - panelH - CAPTION;
		// Info needs both a wide enough gui and at least MIN_INFO rows left. In the example space
		// is 224, so infoH is 90.
		boolean info = guiW >= MIN_INFO_W && space >= MIN_INFO;
		int infoH = info ? infoHeight(space, infoPref) : 0;
		int block = panelH + CAPTION + infoH;
		// infoH is used only to center the block; the returned info height is the whole gap down
		// to the margin. In the example slack is 134, top 107, infoTop 313 and the returned height
		// 157.
		int slack = Math.max(0, guiH - margin - topY - block);
		int panelTop = topY + slack / 2;
		return new Size(panelTop, tile, col, panelH, info, panelTop + panelH + CAPTION,
				guiH - margin - (panelTop + panelH + CAPTION));
	}

	/** Высота инфо-панели: то, что просит панель (не меньше минимума), зажатое доступным просветом. */
	static int infoHeight(int space, int pref) {
		// The result never exceeds space; fit calls this only when space is at least MIN_INFO.
		return Math.min(space, Math.max(MIN_INFO, pref));
	}

	/** Понятное человеку состояние ячейки для инфо-панели. */
	static String state(YPassTrack.Track t, YPassTrack.Level lv, YPassTrack.Line line, String tier) {
		boolean lockedPremium = "premium".equals(tier) && !t.premium();
		// Order matters: a claimed reward reads as claimed even when premium is locked, and a
		// locked premium takes priority over an unreached level.
		return line.claimed() ? "\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e"
				: lockedPremium ? "\u043d\u0443\u0436\u0435\u043d Premium"
				: !lv.reached() ? "\u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f \u043d\u0430 " + lv.level() + " \u0443\u0440."
				: "\u043d\u0430\u0436\u043c\u0438, \u0447\u0442\u043e\u0431\u044b \u0437\u0430\u0431\u0440\u0430\u0442\u044c";
	}

	/**
	 * Выбрать главную ячейку для инфо-панели: самую раннюю открытую и ещё не забранную
	 * награду, free раньше premium. Иначе первую награду самого раннего не открытого
	 * уровня. Возвращает {@code null}, когда ничего не подходит.
	 */
	static Focus focus(YPassTrack.Track t) {
		// самый низкий открытый, ещё не забранный трофей, free раньше premium
		for (YPassTrack.Level lv : t.levels()) {
			if (!lv.reached())
				continue;
			if (lv.free() != null && !lv.free().claimed())
				return new Focus(lv, lv.free(), "free");
			// Without premium this loop skips premium rewards, but the second loop can still pick
			// one on an unreached level.
			if (t.premium() && lv.premium() != null && !lv.premium().claimed())
				return new Focus(lv, lv.premium(), "premium");
		}
		// самый ранний ещё не открытый уровень
		for (YPassTrack.Level lv : t.levels()) {
			if (lv.reached())
				continue;
			if (lv.free() != null)
				return new Focus(lv, lv.free(), "free");
			if (lv.premium() != null)
				return new Focus(lv, lv.premium(), "premium");
		}
		// Reached only when every reached level is claimed or empty and no unreached level has any
		// reward.
		return null;
	}
}
