/*
 * Draws an in-game shop page and runs a purchase as a small state machine kept in the phase field.
 * The init method sizes the rail, grid and detail columns from the window, creates the buttons and
 * starts a catalogue load if none is loaded or running. The load callback fills the catalogue and
 * repairs the chosen category and product. On each frame the phase-specific buttons are hidden,
 * then the body and the phase card show and place only the ones they need, so button positions
 * depend on drawing. Clicks and Esc move the phase between browsing, confirming, buying and the
 * result, and closing some results reloads the catalogue.
 */
package ru.lorlerel.launcherguard.menu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

/**
 * The shop's own page. Browse mode: a category rail on the left, a scrollable grid of product tiles in
 * the middle and a detail panel on the right (on narrow screens the detail opens as an overlay). A
 * purchase goes through a confirm card that shows the price and the balance left afterwards.
 *
 * <p>The page loads the catalogue itself when it opens, and reloads it after a result that may have
 * changed it.
 */
public final class ShopScreen extends Screen {
	/**
	 * Rows are filled only 18 px tall, leaving a 2 px gap; the click handler divides by this same
	 * value to find the row.
	 */
	private static final int ROW_H = 20;     // category row height
	/**
	 * Nominal tile width used only to count columns; the drawn tile stretches to fill the grid
	 * row.
	 */
	private static final int TILE_W = 84;
	private static final int TILE_H = 74;
	/**
	 * Spacing between tiles both across and down; it is also part of the row pitch used for
	 * scrolling and hit-testing.
	 */
	private static final int GAP = 6;
	/**
	 * The toast fades out over its last 400 ms.
	 */
	private static final long TOAST_MS = 5000;

	/**
	 * BUYING covers the time between sending the request and getting an answer; RESULT stays until
	 * the player closes it.
	 */
	private enum Phase { BROWSE, DETAIL, CONFIRM, BUYING, RESULT }

	private final Screen parent;

	private YShop.Catalog catalog;   // null until loaded
	private String loadError;        // set while the catalogue can't be loaded
	/**
	 * Lets init skip starting a second load while one is still running.
	 */
	private boolean loading;

	/**
	 * The rail's first row maps to the empty slug.
	 */
	private String category = "";    // "" is "все товары"
	private String selected = "";    // slug of the highlighted product
	/**
	 * Pixel offset into the grid; grid() clamps it each frame, so mouseScrolled may push it out of
	 * range.
	 */
	private float gridScroll;

	private Phase phase = Phase.BROWSE;
	/**
	 * Captured when the confirm card opens, so the card and the request use this product even if
	 * the selection changes.
	 */
	private YShop.Product buying;    // the product in the open confirm/buying card
	private YShop.Purchase purchase; // the result shown
	/**
	 * Start time of the request, used for the dot animation and the 30-second give-up.
	 */
	private long buyingSince;

	private String toast = "";
	private boolean toastOk;
	/**
	 * Time in ms until which the toast is drawn.
	 */
	private long toastUntil;

	/**
	 * Layout computed in init from the window size and read by drawing and hit-testing.
	 */
	private int margin, bodyY, bodyH, catX, catW, gridX, gridW, detailX, detailW;
	private boolean narrow;

	/**
	 * Created in init; their visibility and positions are reset on every frame.
	 */
	private YButton back, topup, site, buy, retry, confirm, cancel, copy, order, ok, detailBack;

	public ShopScreen(Screen parent) {
		super(Component.literal("Магазин"));
		this.parent = parent;
	}

	@Override public boolean isPauseScreen() { return true; }

	/**
	 * Returns to the screen this page was opened from.
	 */
	@Override public void onClose() {
		if (minecraft != null) minecraft.gui.setScreen(parent);
	}

	@Override
	protected void init() {
		// Margin is 4% of width, clamped to 10..28: width 400 gives 16, width 1000 gives 28, width
		// 200 gives 10.
		margin = Math.max(10, Math.min(28, Math.round(width * 0.04f)));
		// Leaves 34 px under the top margin for the header text and the top buttons.
		bodyY = margin + 34;
		bodyH = height - bodyY - margin;

		// Narrow windows drop the detail panel: the detail becomes an overlay drawn over the grid.
		narrow = width < 560;
		catX = margin;
		// Rail is 18% of width within 90..160: width 800 gives 144.
		catW = Math.max(90, Math.min(160, Math.round(width * 0.18f)));
		// Detail panel is 30% of width within 170..260, or nothing on narrow windows: width 800
		// gives 240.
		detailW = narrow ? 0 : Math.max(170, Math.min(260, Math.round(width * 0.30f)));
		gridX = catX + catW + 8;
		// The grid takes what is left. Worked for width 800: margin 28, gridX = 28+144+8 = 180,
		// gridW = 800-180-28-248 = 344, detailX = 532, and the panel ends at 772, the right
		// margin.
		gridW = width - gridX - margin - (detailW > 0 ? detailW + 8 : 0);
		detailX = gridX + gridW + 8;

		// The title is drawn 80 px right of this 70 px button.
		back = addRenderableWidget(new YButton(margin, margin, 70, 18,
				Component.literal("← НАЗАД"), YButton.Style.NORMAL, 1f, this::onClose));
		// The lambda reads the catalogue at click time, so it uses whatever catalogue is loaded by
		// then.
		site = addRenderableWidget(new YButton(width - margin - 80, margin, 80, 18,
				Component.literal("НА САЙТ"), YButton.Style.NORMAL, 1f,
				() -> openSite(catalog == null ? "" : catalog.shopUrl(), "/shop/")));
		// Sits left of the site button with a 6 px gap.
		topup = addRenderableWidget(new YButton(width - margin - 80 - 6 - 100, margin, 100, 18,
				Component.literal("ПОПОЛНИТЬ"), YButton.Style.PRIMARY, 1f,
				() -> openSite(catalog == null ? "" : catalog.topupUrl(), "/wallet/")));

		// Created at 0,0; detail() moves, sizes and relabels it on every frame it is shown.
		buy = addRenderableWidget(new YButton(0, 0, 100, 22,
				Component.literal("КУПИТЬ"), YButton.Style.GOLD, 1f, this::askConfirm));
		retry = addRenderableWidget(new YButton(width / 2 - 60, height / 2 + 14, 120, 18,
				Component.literal("ПОВТОРИТЬ"), YButton.Style.NORMAL, 1f, this::reload));

		// Both confirm-card buttons start at 0,0 and are placed by confirmCard.
		confirm = addRenderableWidget(new YButton(0, 0, 110, 20,
				Component.literal("КУПИТЬ"), YButton.Style.GOLD, 1f, this::doBuy));
		cancel = addRenderableWidget(new YButton(0, 0, 90, 20,
				Component.literal("ОТМЕНА"), YButton.Style.NORMAL, 1f, this::cancelConfirm));

		// The three result buttons are laid out in a row by resultCard.
		copy = addRenderableWidget(new YButton(0, 0, 110, 18,
				Component.literal("СКОПИРОВАТЬ"), YButton.Style.PRIMARY, 1f, this::copyCodes));
		order = addRenderableWidget(new YButton(0, 0, 110, 18,
				Component.literal("ОТКРЫТЬ ЗАКАЗ"), YButton.Style.NORMAL, 1f, this::openOrder));
		ok = addRenderableWidget(new YButton(0, 0, 80, 18,
				Component.literal("ГОТОВО"), YButton.Style.NORMAL, 1f, this::closeResult));

		// Goes back to browsing and keeps the selection.
		detailBack = addRenderableWidget(new YButton(0, 0, 80, 22,
				Component.literal("НАЗАД"), YButton.Style.NORMAL, 1f,
				() -> phase = Phase.BROWSE));

		// init runs again when the window is resized; this guard keeps a loaded catalogue and
		// avoids starting a second request.
		if (catalog == null && !loading) reload();
	}

	private void reload() {
		// With in-game actions unavailable no request is sent; body shows the error and keeps the
		// retry button hidden.
		if (!YActions.available()) {
			loadError = "Магазин в игре недоступен на этом сервере";
			return;
		}
		// The flag is set before the request and cleared in the callback, whatever the result.
		loading = true;
		loadError = null;
		YShop.load(res -> {
			loading = false;
			if (res.catalog() != null) {
				catalog = res.catalog();
				loadError = null;
				// A category that vanished after a fresh load would leave an empty page: fall back to all.
				if (!category.isEmpty() && catalog.categories().stream()
						.noneMatch(c -> c.slug().equals(category))) {
					category = "";
				}
				// If the chosen product is gone from the new catalogue, the first product of the
				// current category is chosen, or nothing if it is empty.
				if (find(selected) == null) {
					List<YShop.Product> shown = YShop.inCategory(catalog, category);
					selected = shown.isEmpty() ? "" : shown.get(0).slug();
				}
			} else {
				// A failed reload keeps any earlier catalogue, and body draws that catalogue
				// instead of the error because it checks the catalogue first.
				loadError = res.error();
			}
		});
	}

	/** The current catalogue's product with this slug, or null. */
	private YShop.Product find(String slug) {
		// Linear search; with duplicate slugs the first product wins.
		if (catalog == null || slug == null) return null;
		for (YShop.Product p : catalog.products()) if (p.slug().equals(slug)) return p;
		return null;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		// Tinted wash over the scene behind the page.
		g.fillGradient(0, 0, width, height, 0xC00C0A1A, 0xE00A0816);
	}

	/**
	 * Order matters: hide buttons, header, body, phase card, toast, then super draws the widgets
	 * last so the visible buttons sit above the cards.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
		// Every phase shows its own buttons: hide them all first.
		for (YButton b : List.of(buy, retry, confirm, cancel, copy, order, ok, detailBack)) b.visible = false;
		// Header buttons show only while browsing, so they cannot be clicked through an open card.
		boolean browsing = phase == Phase.BROWSE;
		back.visible = browsing;
		topup.visible = browsing && catalog != null;
		site.visible = browsing;

		g.text(font, Component.literal("МАГАЗИН"), margin + 80, margin,
				YMenu.c(0xFF8B5CF6, 1f), false);
		if (catalog != null) {
			String line = "Кошелёк: " + YShop.money(catalog.wallet(), catalog.walletCurrency());
			// The server balance is added only when the catalogue reports one.
			if (!catalog.gameBalance().isEmpty()) {
				line += "   ·   На сервере: " + YShop.money(catalog.gameBalance(), "₷");
			}
			// Reserves 200 px for the top-up and site buttons (100+6+80 plus a gap): width 800
			// with margin 28 leaves 464 px, and the floor is 60.
			int room = width - (margin + 80) - margin - 200;
			g.text(font, Component.literal(BattlePassCard.fit(font, line, Math.max(60, room))),
					margin + 80, margin + 11, YMenu.c(0xFF9D97B5, 1f), false);
		}

		// Passing -1 coordinates while a card is open turns off hover highlights in the panels
		// underneath.
		body(g, browsing ? mx : -1, browsing ? my : -1);

		// DETAIL is entered only from the narrow layout, by a tile click or by cancelling a
		// confirm.
		if (phase == Phase.DETAIL) detailOverlay(g);
		else if (phase == Phase.CONFIRM || phase == Phase.BUYING) confirmCard(g);
		else if (phase == Phase.RESULT) resultCard(g);

		toast(g);
		super.extractRenderState(g, mx, my, delta);
	}

	/**
	 * Shows the load error or a loading line until a catalogue exists, then an empty-shop message
	 * or the three panels.
	 */
	private void body(GuiGraphicsExtractor g, int mx, int my) {
		if (catalog == null) {
			if (loadError != null) {
				center(g, loadError, "Проверь связь и попробуй ещё раз", height / 2 - 16);
				// Retry appears only when actions are available, so the unavailable-server message
				// has no button.
				retry.visible = YActions.available();
			} else {
				center(g, "Загрузка…", null, height / 2 - 8);
			}
			return;
		}
		if (catalog.products().isEmpty()) {
			center(g, "В магазине пока пусто", "Загляни позже", height / 2 - 16);
			return;
		}

		categories(g, mx, my);
		grid(g, mx, my);
		if (!narrow) {
			YShop.Product p = find(selected);
			frame(g, detailX, bodyY, detailW, bodyH);
			// The buy button is shown only while browsing, so it stays hidden behind an open card.
			if (p != null) detail(g, p, detailX, bodyY, detailW, bodyH, phase == Phase.BROWSE);
		}
	}

	// ============================================================ Left rail: categories

	private void categories(GuiGraphicsExtractor g, int mx, int my) {
		// The rail does not scroll; rows beyond the panel are clipped by the scissor, and finally
		// turns it off even if drawing throws.
		frame(g, catX, bodyY, catW, bodyH);
		g.enableScissor(catX + 1, bodyY + 1, catX + catW - 1, bodyY + bodyH - 1);
		try {
			int y = bodyY + 4;
			// Row 0 is the unfiltered list with the total count; the click handler relies on this
			// order, mapping row i > 0 to category i-1.
			y = categoryRow(g, "", "Все товары", catalog.products().size(), y, mx, my);
			for (YShop.Category c : catalog.categories()) {
				y = categoryRow(g, c.slug(), c.title(),
						YShop.inCategory(catalog, c.slug()).size(), y, mx, my);
			}
		} finally {
			g.disableScissor();
		}
	}

	/**
	 * Draws one row with its count right-aligned and the title cut to the room left, then returns
	 * the y of the next row.
	 */
	private int categoryRow(GuiGraphicsExtractor g, String slug, String title, int count,
							int y, int mx, int my) {
		boolean sel = category.equals(slug);
		boolean over = mx >= catX && mx < catX + catW && my >= y && my < y + ROW_H - 2;
		g.fill(catX + 4, y, catX + catW - 4, y + ROW_H - 2,
				YMenu.c(sel ? 0xFF2A2050 : over ? 0xFF1E1A36 : 0xFF141029, 1f));
		// A 2 px accent bar marks the selected row.
		if (sel) g.fill(catX + 4, y, catX + 6, y + ROW_H - 2, YMenu.c(0xFF8B5CF6, 1f));
		String n = String.valueOf(count);
		int nw = font.width(n);
		g.text(font, Component.literal(BattlePassCard.fit(font, title, catW - 24 - nw)),
				catX + 10, y + 5, YMenu.c(sel ? 0xFFFFFFFF : 0xFFE4E1F5, 1f), false);
		g.text(font, Component.literal(n), catX + catW - 9 - nw, y + 5,
				YMenu.c(0xFF6F6890, 1f), false);
		return y + ROW_H;
	}

	// ============================================================ Middle: product grid

	private int cols() {
		// Example for gridW 344: (344-8+6)/90 = 3 columns; the count never drops below 1.
		return Math.max(1, (gridW - 8 + GAP) / (TILE_W + GAP));
	}

	private void grid(GuiGraphicsExtractor g, int mx, int my) {
		frame(g, gridX, bodyY, gridW, bodyH);
		List<YShop.Product> items = YShop.inCategory(catalog, category);
		int cols = cols();
		// Stretches tiles to fill the row: (344-8-12)/3 = 108 px.
		int tileW = (gridW - 8 - GAP * (cols - 1)) / cols;
		// Rounds up: 7 items in 3 columns make 3 rows.
		int rows = (items.size() + cols - 1) / cols;
		// Scroll range is the content height minus the visible height: 3 rows of 80 px in a body
		// 300 high gives 240-292 < 0, so 0 and no scrolling.
		float max = Math.max(0, rows * (TILE_H + GAP) - (bodyH - 8));
		gridScroll = Math.max(0f, Math.min(max, gridScroll));

		g.enableScissor(gridX + 1, bodyY + 1, gridX + gridW - 1, bodyY + bodyH - 1);
		try {
			for (int i = 0; i < items.size(); i++) {
				int x = gridX + 4 + (i % cols) * (tileW + GAP);
				int y = bodyY + 4 + Math.round((i / cols) * (TILE_H + GAP) - gridScroll);
				// Skips tiles fully outside the body; tiles cut at an edge are clipped by the
				// scissor.
				if (y + TILE_H < bodyY || y > bodyY + bodyH) continue;
				tile(g, items.get(i), x, y, tileW, mx, my);
			}
		} finally {
			g.disableScissor();
		}
	}

	private void tile(GuiGraphicsExtractor g, YShop.Product p, int x, int y, int w,
					  int mx, int my) {
		boolean sel = p.slug().equals(selected);
		// Hover also needs the pointer inside the body, so a tile scrolled under the edge does not
		// light up from outside the panel.
		boolean over = mx >= x && mx < x + w && my >= y && my < y + TILE_H
				&& my >= bodyY && my < bodyY + bodyH;
		g.fill(x, y, x + w, y + TILE_H, YMenu.c(sel ? 0xFF2A2050 : over ? 0xFF1E1A36 : 0xFF120F24, 1f));
		g.outline(x, y, w, TILE_H, YMenu.c(sel ? 0xFF8B5CF6 : 0xFF2B2549, 1f));

		icon(g, p, x + w / 2 - 16, y + 6, 32);

		// Badge text comes with the product; the client only draws it.
		if (!p.badge().isEmpty()) {
			// Upper-casing uses the root locale so the badge does not depend on the player's
			// system locale rules.
			String b = BattlePassCard.fit(font, p.badge().toUpperCase(Locale.ROOT), w - 8);
			int bw = font.width(b) + 4;
			g.fill(x + 2, y + 2, x + 2 + bw, y + 12, YMenu.c(0xFFF59E0B, 1f));
			g.text(font, Component.literal(b), x + 4, y + 3, 0xFF1A1206, false);
		}

		// Products that can't be bought get a dimmer title.
		YMenu.text(g, Component.literal(BattlePassCard.fit(font, p.title(), w - 6)),
				x + w / 2f, y + 42, 1f, YMenu.c(p.canBuy() ? 0xFFFFFFFF : 0xFFB8B3CF, 1f), false);
		YMenu.text(g, Component.literal(YShop.money(p.price(), p.currency())),
				x + w / 2f, y + 56, 1f, YMenu.c(0xFFFBBF24, 1f), false);
	}

	// ============================================================ Right: product detail

	private void detail(GuiGraphicsExtractor g, YShop.Product p, int x, int y, int w, int h,
						boolean interactive) {
		// Stacks icon, title of up to two lines, price and struck-out old price, then fills the
		// space up to the button with description text and an optional two-line reason; with
		// interactive false the buy button is left untouched.
		int pad = 10;
		icon(g, p, x + pad, y + pad, 40);
		int tx = x + pad + 48, tw = w - pad * 2 - 48;
		List<String> title = YMenu.wrap(font, p.title(), tw, 2);
		for (int i = 0; i < title.size(); i++) {
			g.text(font, Component.literal(title.get(i)), tx, y + pad + 2 + i * 10,
					YMenu.c(0xFFFFFFFF, 1f), true);
		}
		// The price line starts under however many title lines were drawn.
		int py = y + pad + 4 + title.size() * 10;
		String price = YShop.money(p.price(), p.currency());
		YMenu.textAt(g, price, tx, py, 1.25f, YMenu.c(0xFFFBBF24, 1f), true);
		if (!p.oldPrice().isEmpty()) {
			String old = YShop.money(p.oldPrice(), p.currency());
			// The price is drawn at 1.25 scale, so its width is scaled the same to place the old
			// price after it.
			int ox = tx + Math.round(font.width(price) * 1.25f) + 6;
			g.text(font, Component.literal(old), ox, py + 2, YMenu.c(0xFF6F6890, 1f), false);
			// A 1 px line through the old price strikes it out.
			g.fill(ox, py + 6, ox + font.width(old), py + 7, YMenu.c(0xFF6F6890, 1f));
		}

		// Text starts below the 40 px icon or below the price, whichever is lower.
		int top = Math.max(y + pad + 44, py + 18);
		int buttonY = y + h - pad - 22;
		// Two lines are reserved only for a product that can't be bought and has a reason.
		int reasonLines = p.canBuy() || p.reason().isEmpty() ? 0 : 2;
		int bottom = buttonY - 6 - reasonLines * 10;
		String text = p.description().isEmpty() ? p.shortText() : p.description();
		// Example with y 62, h 300 and a one-line title: buttonY 330, bottom 324, top max(116,
		// 104) = 116, so (324-116)/10 = 20 lines.
		int lines = Math.max(0, (bottom - top) / 10);
		if (lines > 0 && !text.isEmpty()) {
			List<String> desc = YMenu.wrap(font, text, w - pad * 2, lines);
			for (int i = 0; i < desc.size(); i++) {
				g.text(font, Component.literal(desc.get(i)), x + pad, top + i * 10,
						YMenu.c(0xFFC9C4E0, 1f), false);
			}
		}
		if (reasonLines > 0) {
			List<String> why = YMenu.wrap(font, p.reason(), w - pad * 2, 2);
			for (int i = 0; i < why.size(); i++) {
				g.text(font, Component.literal(why.get(i)), x + pad, bottom + 2 + i * 10,
						YMenu.c(0xFFFF8A8A, 1f), false);
			}
		}

		if (interactive) {
			buy.setX(x + pad);
			buy.setY(buttonY);
			buy.setWidth(w - pad * 2);
			buy.setMessage(Component.literal(("Купить за " + price).toUpperCase(Locale.ROOT)));
			// Stays visible but inactive when the product can't be bought; askConfirm checks the
			// same flag.
			buy.active = p.canBuy();
			buy.visible = true;
		}
	}

	/** Narrow-window detail: a centred card over a dimmed grid, same buy button and reason text. */
	private void detailOverlay(GuiGraphicsExtractor g) {
		// If the selection is gone, for example after a reload, the overlay closes itself.
		YShop.Product p = find(selected);
		if (p == null) {
			phase = Phase.BROWSE;
			return;
		}
		g.fill(0, 0, width, height, 0xC00A0816);
		int w = Math.min(width - 2 * margin, 300);
		int h = Math.min(height - 2 * margin, 220);
		int x = (width - w) / 2, y = (height - h) / 2;
		frame(g, x, y, w, h);
		// Passing h-26 keeps the description clear of the bottom strip; the buy button is then
		// moved into that strip and narrowed. For w 300 it spans x+10 to x+204 and the back button
		// x+210 to x+290.
		detail(g, p, x, y, w, h - 26, true);
		detailBack.setX(x + w - 10 - 80);
		detailBack.setY(y + h - 30);
		detailBack.visible = true;
		buy.setWidth(w - 20 - 86);
		buy.setY(y + h - 30);
	}

	// ============================================================ Purchase: confirm → buying → result

	private void confirmCard(GuiGraphicsExtractor g) {
		YShop.Product p = buying; // the product the buy button was pressed on
		if (p == null) {
			phase = Phase.BROWSE;
			return;
		}
		g.fill(0, 0, width, height, 0xD00A0816);
		// Fixed height of 112 px; only the width follows the window.
		int w = Math.min(width - 2 * margin, 280), h = 112;
		int x = (width - w) / 2, y = (height - h) / 2;
		frame(g, x, y, w, h);
		float cx = width / 2f;

		YMenu.text(g, Component.literal(BattlePassCard.fit(font, "Купить «" + p.title() + "»?", w - 20)),
				cx, y + 12, 1f, YMenu.c(0xFFFFFFFF, 1f), true);
		String price = YShop.money(p.price(), p.currency());
		YMenu.text(g, Component.literal("Цена: " + price), cx, y + 30, 1.25f, YMenu.c(0xFFFBBF24, 1f), true);
		// Products paid with the game currency are checked against the server balance, others
		// against the site wallet.
		boolean game = "game".equals(p.payWith());
		String balance = game ? catalog.gameBalance() : catalog.wallet();
		String left = YShop.after(balance, p.price());
		// An empty result from YShop.after switches to a note without an amount.
		String note = left.isEmpty()
				? (game ? "Спишется с игрового баланса на сервере" : "Спишется с кошелька сайта")
				: (game ? "На сервере останется: " : "На кошельке останется: ") + YShop.money(left, p.currency());
		YMenu.text(g, Component.literal(note), cx, y + 50, 1f, YMenu.c(0xFF9D97B5, 1f), false);

		if (phase == Phase.BUYING) {
			// Cycles 0 to 3 dots every 350 ms: at 1000 ms it shows 2 dots.
			String dots = ".".repeat((int) ((System.currentTimeMillis() - buyingSince) / 350 % 4));
			YMenu.text(g, Component.literal("Покупаем" + dots), cx, y + h - 28, 1f,
					YMenu.c(0xFFC4B5FD, 1f), false);
			// Stop waiting after half a minute so the player isn't stranded on a dead spinner.
			if (System.currentTimeMillis() - buyingSince > 30_000) {
				// showResult accepts this because the phase is still BUYING; a real answer
				// arriving later is then dropped by the same guard.
				showResult(YShop.forBuy(new YShop.Purchase(false, "", "timeout", "",
						"", false, List.of(), false, "", "", "")));
			}
		} else {
			// The 110 px confirm button ends at cx-5 and cancel starts at cx+5, leaving a centred
			// 10 px gap.
			confirm.setX((int) cx - 115);
			confirm.setY(y + h - 32);
			cancel.setX((int) cx + 5);
			cancel.setY(y + h - 32);
			confirm.visible = true;
			cancel.visible = true;
		}
	}

	/**
	 * Height grows with up to three message lines and up to three codes: two lines and one code
	 * give 46+20+14+30 = 110.
	 */
	private void resultCard(GuiGraphicsExtractor g) {
		YShop.Purchase r = purchase;
		if (r == null) {
			phase = Phase.BROWSE;
			return;
		}
		g.fill(0, 0, width, height, 0xD00A0816);
		int w = Math.min(width - 2 * margin, 300);
		List<String> msg = YMenu.wrap(font, r.message().isEmpty() ? "Не получилось купить" : r.message(),
				w - 24, 3);
		int codes = Math.min(3, r.codes().size());
		int h = 46 + msg.size() * 10 + codes * 14 + 30;
		int x = (width - w) / 2, y = (height - h) / 2;
		frame(g, x, y, w, h);
		float cx = width / 2f;
		boolean unknown = YShop.uncertain(r);

		// An uncertain result gets its own heading and colour, apart from success and failure.
		YMenu.text(g, Component.literal(r.ok() ? "Готово!" : unknown ? "Ответ не пришёл" : "Не получилось"),
				cx, y + 10, 1.5f, YMenu.c(r.ok() ? 0xFF4ADE80 : unknown ? 0xFFFBBF24 : 0xFFFF8A8A, 1f), true);
		int ty = y + 32;
		for (String line : msg) {
			YMenu.text(g, Component.literal(line), cx, ty, 1f, YMenu.c(0xFFE4E1F5, 1f), false);
			ty += 10;
		}
		ty += 4;
		for (int i = 0; i < codes; i++) {
			YShop.Code c = r.codes().get(i);
			YMenu.text(g, Component.literal(c.label() + ": " + c.code()), cx, ty, 1f,
					YMenu.c(0xFFFBBF24, 1f), true);
			ty += 14;
		}

		int by = y + h - 26;
		// An uncertain result always offers the order page.
		boolean showOrder = (r.ok() && (r.needsSite() || !r.delivered())
				&& !r.orderUrl().isEmpty()) || YShop.uncertain(r);
		// Each optional button takes 110 px plus a 6 px gap; with all three the row is 312 px and
		// starts at cx-156.
		int total = 80 + (codes > 0 ? 116 : 0) + (showOrder ? 116 : 0);
		int bx = (int) cx - total / 2;
		if (codes > 0) {
			copy.setX(bx);
			copy.setY(by);
			copy.visible = true;
			bx += 116;
		}
		if (showOrder) {
			order.setX(bx);
			order.setY(by);
			order.visible = true;
			bx += 116;
		}
		ok.setX(bx);
		ok.setY(by);
		ok.visible = true;
	}

	// ============================================================ Shared drawing

	private void icon(GuiGraphicsExtractor g, YShop.Product p, int x, int y, int size) {
		// If YIcons.draw reports failure, a chest item is drawn instead, scaled from its 16 px
		// size: size 32 doubles it.
		if (YIcons.draw(g, p.icon(), x, y, size)) return;
		// Push and pop keep the translate and scale from affecting later drawing.
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(size / 16f, size / 16f);
		g.item(FALLBACK, 0, 0);
		g.pose().popMatrix();
	}

	private void toast(GuiGraphicsExtractor g) {
		long now = System.currentTimeMillis();
		if (now >= toastUntil || toast.isEmpty()) return;
		// Alpha falls to 0 over the last 400 ms: 200 ms left gives 0.5.
		float a = Math.min(1f, (toastUntil - now) / 400f);
		// At least 160 px wide, at most the screen minus the margins.
		int w = Math.min(width - 2 * margin, Math.max(160, font.width(toast) + 24));
		int x = (width - w) / 2, y = height - margin - 22;
		g.fill(x, y, x + w, y + 18, YMenu.c(0xEE141029, a));
		g.outline(x, y, w, 18, YMenu.c(toastOk ? 0xFF4ADE80 : 0xFFEF4444, a));
		YMenu.text(g, Component.literal(BattlePassCard.fit(font, toast, w - 12)), x + w / 2f, y + 5,
				1f, YMenu.c(toastOk ? 0xFFE4FFE9 : 0xFFFFD4D4, a), false);
	}

	/**
	 * Shared panel look for the rail, grid, detail and cards.
	 */
	private void frame(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		g.fillGradient(x, y, x + w, y + h, YMenu.c(0xE6141029, 1f), YMenu.c(0xE60C0A1A, 1f));
		g.outline(x, y, w, h, YMenu.c(0xFF2B2549, 1f));
		YMenu.corners(g, x, y, w, h, YMenu.c(0xFF6C3FF5, 1f));
	}

	/**
	 * The optional second line is drawn 16 px under the larger first one.
	 */
	private void center(GuiGraphicsExtractor g, String a, String b, int y) {
		YMenu.text(g, Component.literal(a), width / 2f, y, 1.25f, YMenu.c(0xFFFFFFFF, 1f), true);
		if (b != null) {
			YMenu.text(g, Component.literal(b), width / 2f, y + 16, 1f, YMenu.c(0xFF9D97B5, 1f), false);
		}
	}

	// ============================================================ Purchase flow

	private void askConfirm() {
		// Ignores the click if the selection vanished, can't be bought or no catalogue is loaded.
		YShop.Product p = find(selected);
		if (p == null || !p.canBuy() || catalog == null) return;
		buying = p;
		phase = Phase.CONFIRM;
	}

	private void cancelConfirm() {
		buying = null;
		// On narrow windows cancelling goes back to the detail overlay the buy came from.
		phase = narrow ? Phase.DETAIL : Phase.BROWSE;
	}

	private void doBuy() {
		// The phase check stops a second request from repeated clicks, and the phase changes
		// before the request is sent.
		if (phase != Phase.CONFIRM || buying == null) return;
		phase = Phase.BUYING;
		buyingSince = System.currentTimeMillis();
		YShop.buy(buying, this::showResult);
	}

	private void showResult(YShop.Purchase r) {
		// This guard also means only the first of the timeout and the real answer is shown.
		if (phase != Phase.BUYING) return; // late or repeated result
		purchase = r;
		phase = Phase.RESULT;
		// Only a successful purchase plays the level-up sound.
		if (r.ok()) sound(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.2f, 0.7f));
	}

	private void closeResult() {
		YShop.Purchase r = purchase;
		purchase = null;
		buying = null;
		// Clearing both references first makes the confirm and result cards fall back cleanly if
		// drawn again.
		phase = Phase.BROWSE;
		// After a purchase, an uncertain result or a price/availability error the catalogue may have
		// changed: reload it.
		if (r != null && (r.ok() || YShop.uncertain(r) || "price_changed".equals(r.error())
				|| "unavailable".equals(r.error()))) {
			reload();
		}
	}

	private void copyCodes() {
		// Copies every code, not only the three shown, separated by spaces.
		if (purchase == null || purchase.codes().isEmpty() || minecraft == null) return;
		StringBuilder sb = new StringBuilder();
		for (YShop.Code c : purchase.codes()) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(c.code());
		}
		minecraft.keyboardHandler.setClipboard(sb.toString());
		showToast(true, purchase.codes().size() == 1 ? "Код скопирован" : "Коды скопированы");
	}

	private void openOrder() {
		// Falls back to the site's orders path when the order URL can't be resolved.
		if (purchase != null) openSite(purchase.orderUrl(), "/shop/orders/");
	}

	private static void openSite(String url, String fallbackPath) {
		// When IconMath.resolve returns null, the site address plus the fallback path is opened.
		String full = IconMath.resolve(YMenu.SITE, url);
		YMenu.open(full != null ? full : YMenu.SITE + fallbackPath);
	}

	private void showToast(boolean good, String text) {
		toastOk = good;
		// A null text becomes empty, which toast() never draws.
		toast = text == null ? "" : text;
		toastUntil = System.currentTimeMillis() + TOAST_MS;
	}

	private void sound(SimpleSoundInstance s) {
		// Any failure while playing a sound is swallowed so it cannot break click handling.
		try {
			if (minecraft != null) minecraft.getSoundManager().play(s);
		} catch (Throwable ignored) {}
	}

	// ============================================================ Input

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
		// Buttons take clicks first.
		if (super.mouseClicked(event, doubled)) return true;
		// Rail and grid clicks count only while browsing with a catalogue; cards rely on their
		// buttons.
		if (phase != Phase.BROWSE || catalog == null) return false;
		if (event.button() != 0) return false;

		double mx = event.x(), my = event.y();
		// Category rail.
		if (mx >= catX && mx < catX + catW && my >= bodyY + 4 && my < bodyY + bodyH) {
			// Example: a click 45 px below the first row's top gives row 2, the second category;
			// clicks in the 2 px gap count for the row above.
			int i = (int) Math.floor((my - bodyY - 4) / ROW_H);
			if (i == 0) { pickCategory(""); return true; }
			if (i > 0 && i <= catalog.categories().size()) {
				pickCategory(catalog.categories().get(i - 1).slug());
				return true;
			}
			return false;
		}
		// Product grid, with the scroll offset applied.
		if (mx >= gridX + 4 && mx < gridX + gridW - 4 && my >= bodyY && my < bodyY + bodyH) {
			List<YShop.Product> items = YShop.inCategory(catalog, category);
			int cols = cols();
			int tileW = (gridW - 8 - GAP * (cols - 1)) / cols;
			// Mirrors the layout in grid(), with the scroll offset added to the y position.
			int col = (int) Math.floor((mx - gridX - 4) / (tileW + GAP));
			int row = (int) Math.floor((my - bodyY - 4 + gridScroll) / (TILE_H + GAP));
			// The offset inside the cell rejects clicks in the gaps: with 108 px tiles, an x
			// offset of 110 falls in column 0 but 110 ≥ 108, so it is ignored.
			double inX = mx - (gridX + 4) - col * (tileW + GAP);
			double inY = my - bodyY - 4 + gridScroll - row * (TILE_H + GAP);
			int i = row * cols + col;
			// i < items.size() rejects empty cells in the last row.
			if (col >= 0 && col < cols && row >= 0 && inX < tileW && inY < TILE_H && i < items.size()) {
				selected = items.get(i).slug();
				// On narrow windows a tile click also opens the detail overlay.
				if (narrow) phase = Phase.DETAIL;
				sound(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.3f));
				return true;
			}
		}
		return false;
	}

	private void pickCategory(String slug) {
		category = slug;
		// A new category starts at the top of the grid.
		gridScroll = 0f;
		// A choice survives a category change if the product is still visible.
		List<YShop.Product> shown = YShop.inCategory(catalog, slug);
		if (shown.stream().noneMatch(p -> p.slug().equals(selected))) {
			selected = shown.isEmpty() ? "" : shown.get(0).slug();
		}
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		// Only the x position is checked against the grid.
		if (phase == Phase.BROWSE && x >= gridX && x < gridX + gridW) {
			// One wheel notch moves half a row, 40 px; grid() clamps the result on the next frame.
			gridScroll -= (float) (scrollY * (TILE_H + GAP) / 2);
			return true;
		}
		return super.mouseScrolled(x, y, scrollX, scrollY);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.input() == GLFW.GLFW_KEY_ESCAPE) { // Esc steps out of the current phase first, then out of the page
			switch (phase) {
				case DETAIL -> phase = Phase.BROWSE;
				case CONFIRM -> cancelConfirm();
				case BUYING -> {}                 // let the purchase finish
				case RESULT -> closeResult();
				// While browsing, Esc falls through to the default handling, which closes the page
				// through onClose.
				default -> { return super.keyPressed(event); }
			}
			return true;
		}
		return super.keyPressed(event);
	}

	/**
	 * Icon drawn when a product's own icon can't be drawn.
	 */
	private static final ItemStack FALLBACK = new ItemStack(Items.CHEST);
}
