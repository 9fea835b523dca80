/*
 * Shows text items in one of two modes, chosen by each enqueue call: a paged list with back and
 * forward navigation and a scrollable body, or a queue of dialog boxes held in a 16-slot ring
 * buffer. load rebuilds the script engine, resets the shared static state and runs a script to
 * completion; enqueue fills the parallel short arrays at slot count. advance and loadCurrent move
 * cursor and wrap the item's text into lineWidths. update reacts to keys each frame, and render
 * draws the current item while also stepping the dialog box's opening animation, which update
 * waits on before counting timer down.
 */
package unnamed;

public final class ListMenu {
	/**
	 * Index of the item on show, or -1 after reset. In queue mode it moves around the 16-slot
	 * ring, so it is compared with count modulo 16.
	 */
	private static int cursor = -1;

	/**
	 * In paged mode this is the number of stored items, capped at 16; in queue mode it is the ring
	 * slot the next enqueue writes to.
	 */
	private static int count = 0;

	/**
	 * Parallel arrays indexed by slot: each item keeps its fields at the same index in all of
	 * them.
	 */
	private static short[] itemIds = new short[16];

	private static short[] itemValues = new short[16];

	private static short[] itemLabels = new short[16];

	private static short[] itemFlags = new short[16];

	private static short[] itemExtras = new short[16];

	private static short[] itemHints = new short[16];

	private static Label itemText = new Label();

	static {
		new Label();
	}

	private static int pageSize;

	private static int pageIndex;

	private static int pageCount;

	private static int selectedKind = 0;

	private static int selectedExtra = 0;

	private static int selectedFlags = 0;

	private static short[] lineWidths = new short[128];

	private static boolean hasKind = false;

	/**
	 * Frame index in icon slot 40 for the item's kind. Only kinds 2, 4, 8 and 16 set it; other
	 * kinds from 1 to 31 keep the previous value.
	 */
	private static int kindIndex = 0;

	private static int visibleCount;

	private static int[] metrics;

	private static short[] subIds = new short[16];

	private static short[] subLabels = new short[16];

	private static short[] subValues = new short[16];

	private static short[] subFlags = new short[16];

	private static short[] subExtras = new short[16];

	private static Label titleText = new Label();

	private static Label bodyText = new Label();

	private static Label footerText = new Label();

	private static int focusIndex = -1;

	private static int helpIndex = -1;

	private static int contentHeight = 0;

	/**
	 * Y of the first body line in paged mode. 104 is the top of the clip rectangle, so scrolling
	 * only moves the text up from there and back.
	 */
	private static int scrollOffset = 104;

	/**
	 * Frames left before a queued item accepts keys. It counts down only after the reveal has
	 * finished, and reaching 0 also shows the prompt panel.
	 */
	private static int timer = 28;

	private static int lineHeight = 0;

	private static int contentTop;

	/**
	 * Half-width and half-height of the box clip, grown by render each frame around contentTop;
	 * revealStep is the per-frame growth and increases as the box opens.
	 */
	private static int revealWidth;

	private static int revealHeight;

	private static int revealStep;

	private static boolean revealDone;

	private static boolean revealFinished;

	/**
	 * Selects paged mode; every enqueue call overwrites it with its own paged argument.
	 */
	private static boolean isPaged = true;

	private static int currentFocus = 0;

	/**
	 * Chooses which GameMenu screen the back key returns to when it is pressed on the first page.
	 */
	private static boolean startsAtBeginning = false;

	/**
	 * Resets cursor, count and the display values to their start values before running the script,
	 * so anything the script enqueues begins from slot 0. A negative index skips the script and
	 * switches GameMain to state 8 directly.
	 */
	static void load(int index, boolean atBeginning) {
		ScriptEngine.release();
		ScriptEngine.init(WorldScene.currentRegion);
		ScriptEngine.loadScripts(WorldScene.currentRegion);
		cursor = 0;
		count = 0;
		focusIndex = -1;
		helpIndex = -1;
		contentHeight = 0;
		scrollOffset = 104;
		timer = 28;
		lineHeight = 0;
		startsAtBeginning = atBeginning;
		if (index >= 0) {
			// The script runs synchronously: step is called until it returns 0 or less, and a
			// negative handle skips the loop.
			int handle = ScriptEngine.startScript(index, 0, 0, 0, 0);
			int remaining = 1;
			if (handle >= 0) {
				// Run the script until it reports no remaining steps
				while (remaining > 0)
					remaining = ScriptEngine.step(handle);
				ScriptEngine.clearStates();
			}
		} else {
			GameMain.setState(8);
		}
	}

	/**
	 * Stores one item at slot count. Paged mode drops items past the 16th and keeps the sub
	 * fields; queue mode wraps count modulo 16 and keeps the flags, extra and hint fields plus a
	 * minimum display time. Each mode writes only its own arrays, so the other mode's fields in
	 * that slot stay as an earlier item left them.
	 */
	static void enqueue(int label, int id, int value, int subId, int subLabel,
			int subValue, int subExtra, int subFlag, int flags, int extra,
			int hint, boolean paged) {
		isPaged = paged;
		if (paged && count >= 16)
			return;
		// After load, cursor and count are both 0, so the first queued item goes to slot 1.
		// advance moves cursor forward before reading, and it needs a ring distance of 2 to find
		// an item. Example: count becomes 1, the item is written to slot 1, and count ends at 2.
		if (!isPaged && cursor == count) {
			count = (cursor + 1) % 16;
		}
		itemLabels[count] = (short) label;
		itemIds[count] = (short) id;
		itemValues[count] = (short) value;
		if (!isPaged) {
			itemFlags[count] = (short) flags;
			itemExtras[count] = (short) extra;
			itemHints[count] = (short) hint;
			// Every queued item waits at least 14 frames before it accepts keys.
			if (subFlag < 14)
				subFlag = 14;
			subFlags[count] = (short) subFlag;
			count = (count + 1) % 16;
			// Only the first item of a burst switches to screen 4 and shows itself; while screen 4
			// is up, later items just wait in the ring. The previous screen and sub-state are
			// saved in Hud so that advance can restore them when the ring drains.
			if (Hud.screen != 4) {
				advance();
				Hud.selectedCount = Hud.screen;
				Hud.pendingDepth = Hud.subState;
				// An animPhase of 4 is kept across the switch; any other phase restarts at 0.
				if (Hud.animPhase != 4) {
					Hud.animPhase = 0;
					Hud.phaseTicks = 0;
				}
				Hud.setScreen(4, true);
				WorldScene.pausedFlag = 1;
			}
		} else {
			subIds[count] = (short) subId;
			// A value of 2 in these three fields is stored as 4; the comparison is made after
			// truncation to short.
			if ((short) subLabel != 2) {
				subLabels[count] = (short) subLabel;
			} else {
				subLabels[count] = 4;
			}
			if ((short) subExtra != 2) {
				subExtras[count] = (short) subExtra;
			} else {
				subExtras[count] = 4;
			}
			if ((short) subValue != 2) {
				subValues[count] = (short) subValue;
			} else {
				subValues[count] = 4;
			}
			subFlags[count] = (short) subFlag;
			// If cursor already points at this slot, for example cursor 0 with the first item
			// after load, its text is loaded now so that render has something to draw.
			if (cursor == count) {
				loadCurrent();
			}
			count++;
		}
	}

	/**
	 * Copies the item at cursor into the four labels and the focus fields, skipping any label id
	 * below 0 so the previous text stays. The body is wrapped to screenWidth - 62 pixels, and
	 * contentHeight = lines * lineHeight, measured with sprite font 4, sets the scroll limits used
	 * by update and render.
	 */
	private static void loadCurrent() {
		short label = itemLabels[cursor];
		short id = itemIds[cursor];
		short value = itemValues[cursor];
		short subId = subIds[cursor];
		if (label >= 0) {
			itemText = AppInitializer.loadLabel(label, itemText);
		}
		if (id >= 0) {
			titleText = AppInitializer.loadLabel(id, titleText);
		}
		if (value >= 0) {
			bodyText = AppInitializer.loadLabel(value, bodyText);
		}
		if (subId >= 0) {
			footerText = AppInitializer.loadLabel(subId, footerText);
		}
		focusIndex = subLabels[cursor];
		helpIndex = subValues[cursor];
		currentFocus = subExtras[cursor];
		AppInitializer.setStyle(-3);
		int maxWidth = GameMain.screenWidth - 24 - 28 - 10;
		// Only the entries written by the last wrap are cleared, using the old count held in entry
		// 0.
		for (int i = 1; i <= lineWidths[0]; i++)
			lineWidths[i] = 0;
		lineWidths[0] = 0;
		AppInitializer.wrapText(itemText, lineWidths, maxWidth, (short) 124);
		visibleCount = lineWidths[0];
		AppInitializer.useSprite(GameMain.sprites[4]);
		lineHeight = AppInitializer.lineHeight();
		AppInitializer.useSprite(GameMain.sprites[0]);
		contentHeight = visibleCount * lineHeight;
		scrollOffset = 104;
		AppInitializer.setStyle(0);
		timer = 28;
	}

	/**
	 * Empties the bookkeeping for both modes; the item arrays keep their contents.
	 */
	private static void reset() {
		cursor = -1;
		count = 0;
	}

	/**
	 * In paged mode this steps to the next item, up to slot 15. In queue mode it restarts the
	 * reveal animation and then either closes the dialog, when cursor is the last filled slot, or
	 * moves to the next slot and splits its text into pages.
	 */
	private static void advance() {
		if (isPaged) {
			if (cursor < 15) {
				cursor++;
				loadCurrent();
			}
		} else {
			revealStep = 1;
			revealWidth = 1;
			revealHeight = 1;
			revealDone = false;
			revealFinished = false;
			if (Hud.hoverIndex != -1) {
				Hud.animPhase = Hud.hoverIndex;
				Hud.hoverIndex = -1;
			}
			hasKind = false;
			// Queue exhausted: restore the previous screen
			if ((count - cursor + 16) % 16 == 1) {
				Hud.setScreen(Hud.selectedCount, true);
				Hud.setSubState(Hud.pendingDepth);
				Hud.clearTab(Hud.tab);
				WorldScene.pausedFlag = 0;
				GameCanvas.clearKeys(1);
			} else {
				cursor = (cursor + 1) % 16;
				short label = itemLabels[cursor];
				selectedFlags = itemHints[cursor];
				selectedKind = itemFlags[cursor];
				selectedExtra = itemExtras[cursor];
				timer = subFlags[cursor];
				// Only values 1 to 31 count as kinds with an icon; 128 and 256 instead change how
				// render aligns and decorates the text.
				if (selectedKind > 0 && selectedKind < 32) {
					hasKind = true;
					switch (selectedKind) {
					case 2:
						kindIndex = 0;
						break;
					case 4:
						kindIndex = 3;
						break;
					case 8:
						kindIndex = 2;
						break;
					case 16:
						kindIndex = 1;
						break;
					}
				}
				if (hasKind) {
					// The current animPhase is parked in hoverIndex while phase 2 is shown, and
					// the next advance puts it back.
					Hud.hoverIndex = Hud.animPhase;
					Hud.animPhase = 2;
				}
				itemText = AppInitializer.loadLabel(label, itemText);
				AppInitializer.useSprite(GameMain.sprites[4]);
				AppInitializer.setStyle(-3);
				int maxWidth = GameMain.screenWidth - 10 - 5 - 10;
				for (int i = 1; i <= lineWidths[0]; i++)
					lineWidths[i] = 0;
				lineWidths[0] = 0;
				AppInitializer.wrapText(itemText, lineWidths, maxWidth, (short) 124);
				int lineCount = lineWidths[0];
				// Each page holds at most selectedExtra - 2 lines, and the page count rounds up.
				// Example: 7 lines with extra 5 give pageSize 3 and pageCount (7 + 2) / 3 = 3. The
				// division needs pageSize above zero.
				pageSize = Math.min(lineCount, selectedExtra - 2);
				pageCount = (lineCount + pageSize - 1) / pageSize;
				pageIndex = 0;
				if (pageCount > 1) {
					new Label(new StringBuffer()
							.append(Integer.toString(pageIndex + 1))
							.append("/").append(Integer.toString(pageCount))
							.toString());
				}
				AppInitializer.setStyle(0);
				if ((selectedFlags & 0x4) == 0)
					GameCanvas.clearKeys(2);
			}
		}
	}

	/**
	 * Runs once per frame. In paged mode, key mask 4112 moves forward or, on the last item, leaves
	 * to GameMain state 8; SOFT_RIGHT moves back or, on the first item, returns to a GameMenu
	 * screen; with no key pressed, the held masks 32770 and 513 scroll by 5 pixels. Queue mode
	 * ignores keys until timer reaches 0.
	 */
	public static void update() {
		if (isPaged) {
			if (GameCanvas.isPressed(4112)) {
				if (cursor < count - 1) {
					advance();
				} else {
					GameMain.setState(8);
					isPaged = false;
					reset();
				}
			} else if (GameCanvas.isPressed(GameCanvas.SOFT_RIGHT)) {
				if (cursor > 0) {
					if (cursor > 0) {
						cursor--;
						loadCurrent();
					}
				} else {
					GameMenu.closeScreen();
					if (startsAtBeginning)
						GameMenu.setScreen(0);
					else
						GameMenu.setScreen(6);
					reset();
				}
			} else if (GameCanvas.isPressed(GameCanvas.SOFT_LEFT)) {
				GameMain.setState(8);
				isPaged = false;
				reset();
			} else if (GameCanvas.isPressed(GameCanvas.CLEAR)) {
				GameMenu.closeScreen();
				GameMenu.setScreen(6);
				reset();
			} else {
				AppInitializer.useSprite(GameMain.sprites[0]);
				int textHeight = AppInitializer.lineHeight();
				// Scrolling down is allowed only while the text's bottom edge, scrollOffset +
				// contentHeight, lies below screenHeight - (18 - textHeight) - 85; scrolling up is
				// allowed only until the first line is back at 104.
				if (scrollOffset + contentHeight > GameMain.screenHeight
						- (20 - textHeight - 2) - 85)
					if (GameCanvas.isHeld(32770)) {
						scrollOffset -= 5;
					}
				if (scrollOffset < 104)
					if (GameCanvas.isHeld(513)) {
						scrollOffset += 5;
					}
			}
		} else {
			// Because timer decreases only once revealFinished is set, the box must finish opening
			// before the countdown starts.
			if (timer <= 0) {
				if (GameCanvas.isPressed(4112)
						|| GameCanvas.isPressed(GameCanvas.SOFT_LEFT)) {
					// Forward first pages through the item's text. On the last page it moves to
					// the next queued item, or closes the dialog if none remain.
					if (pageIndex < pageCount - 1)
						pageIndex++;
					else if (pageIndex == pageCount - 1) {
						advance();
					}
					GameCanvas.clearKeys(1);
				} else if (GameCanvas.isPressed(128)) {
					// Keys 128, STAR and POUND jump to Hud screen 2 on tabs 0, 1 and 2, but only
					// while Hud.barSlide is 0 or below; the queued items stay in the ring.
					if (Hud.barSlide <= 0) {
						Hud.setScreen(2, true);
						Hud.tab = 0;
						Hud.setSubState(0);
						WorldScene.pausedFlag = 0;
						GameCanvas.clearKeys(1);
					}
				} else if (GameCanvas.isPressed(GameCanvas.STAR)) {
					if (Hud.barSlide <= 0) {
						Hud.setScreen(2, true);
						Hud.tab = 1;
						Hud.setSubState(0);
						WorldScene.pausedFlag = 0;
						GameCanvas.clearKeys(1);
					}
				} else if (GameCanvas.isPressed(GameCanvas.POUND)) {
					if (Hud.barSlide <= 0) {
						Hud.setScreen(2, true);
						Hud.tab = 2;
						Hud.setSubState(0);
						WorldScene.pausedFlag = 0;
						GameCanvas.clearKeys(1);
					}
				}
			} else if (revealFinished) {
				timer--;
			}
		}
	}

	/**
	 * Has side effects as well as drawing: in queue mode each call advances the opening animation
	 * by one step, so the animation's speed follows the frame rate.
	 */
	static void render(GraphicsWrapper g) {
		Sprite sprite;
		int menuMode;
		int textHeight;
		if (isPaged) {
			sprite = ObjectTable.slots[11];
			int x = GameMain.screenWidth - 24 - 28;
			int row;
			// Regions below 8 use divider style 2 and arrow sprite frame 0; all other regions use
			// style 7 and frame 1.
			if (WorldScene.currentRegion < 8) {
				row = 2;
			} else {
				row = 7;
			}
			if (row == 2) {
				sprite.setFrame(0);
			} else {
				sprite.setFrame(1);
			}
			AppInitializer.useSprite(GameMain.sprites[4]);
			AppInitializer.setStyle(-3);
			Background.drawShade(g, -1308622848, 0, 0, GameMain.screenWidth,
					GameMain.screenHeight);
			AppInitializer.useSprite(GameMain.sprites[0]);
			textHeight = AppInitializer.lineHeight();
			GameMenu.drawDivider(GameMain.screenWidth - 40, 21, 40,
					74 - 2 - textHeight, row);
			GameMenu.drawDivider(GameMain.screenWidth, 21, 0, 74, row);
			if (helpIndex >= 0)
				GameMenu.drawDivider(GameMain.screenWidth - 40, 21, 0,
						GameMain.screenHeight - 20 - 2 - textHeight, row);
			else
				GameMenu.drawDivider(GameMain.screenWidth, 21, 0,
						GameMain.screenHeight - 20 - 2 - textHeight, row);
			GameMenu.drawDivider(GameMain.screenWidth, 21, 0,
					GameMain.screenHeight - 20, row);
			Sprite icon = ObjectTable.slots[40];
			if (helpIndex >= 0) {
				// Icons in slot 40 use frame 0 for the field that currently has focus and frame 1
				// otherwise; the same test picks sprite font 0 or 3 for the matching text.
				if (currentFocus != helpIndex)
					icon.setFrame(1);
				else
					icon.setFrame(0);
				// Entries 2 and 3 of the returned metrics offset the icon from the right and
				// bottom screen edges.
				metrics = icon.layout(helpIndex, 0, 0, 0);
				icon.draw(helpIndex, GameMain.screenWidth - metrics[2],
						GameMain.screenHeight - 20 - metrics[3], 0);
				icon.setFrame(0);
				if (itemValues[cursor] != -1) {
					if (currentFocus == helpIndex)
						AppInitializer.useSprite(GameMain.sprites[0]);
					else
						AppInitializer.useSprite(GameMain.sprites[3]);
					AppInitializer.drawLabel(
							bodyText,
							GameMain.screenWidth - metrics[2] - 20,
							GameMain.screenHeight - 20 - 1 - textHeight, 8);
				}
			}
			if (focusIndex >= 0) {
				if (currentFocus != focusIndex)
					icon.setFrame(1);
				else
					icon.setFrame(0);
				metrics = icon.layout(focusIndex, 0, 0, 0);
				icon.draw(focusIndex, -20, 74 - metrics[3], 0);
				icon.setFrame(0);
			}
			short id = itemIds[cursor];
			if (id != -1) {
				if (currentFocus == focusIndex)
					AppInitializer.useSprite(GameMain.sprites[0]);
				else
					AppInitializer.useSprite(GameMain.sprites[3]);
				// Here metrics comes from the focus icon's layout when focusIndex >= 0, so the
				// title follows that icon; with no icon it starts at x 29.
				AppInitializer.drawLabel(titleText, focusIndex >= 0 ? metrics[2] - 20 : 29,
						74 - 1 - textHeight, 4);
			}
			if (subIds[cursor] != -1) {
				AppInitializer.useSprite(GameMain.sprites[0]);
				AppInitializer.drawLabel(footerText,
						GameMain.screenWidth >> 1, 35, 1);
			}
			Hud.drawTextPanel(
					AppInitializer.loadLabel(12, GameMain.labelText), true, 4,
					false, false, -3);
			Hud.drawTextPanel(
					AppInitializer.loadLabel(4, GameMain.labelText), false, 4,
					false, false, -3);
			AppInitializer.drawLabel(
					AppInitializer.loadLabel(11, GameMain.labelText),
					GameMain.screenWidth >> 1, GameMain.screenHeight - 1 - 3,
					33);
			// Body text is clipped to a window that starts at y 104, the scroll origin, so lines
			// scrolled above it are hidden.
			g.setClip(24, 104, x, GameMain.screenHeight - 74 - 30
					- (20 - textHeight - 2) - 85);
			AppInitializer.useSprite(GameMain.sprites[4]);
			AppInitializer.drawLines(itemText, lineWidths, 1, visibleCount, 29,
					scrollOffset, 4);
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			AppInitializer.setStyle(0);
			// Scroll arrows, highlighted while the matching key is held
			if (scrollOffset + contentHeight > GameMain.screenHeight
					- (20 - textHeight - 2) - 85) {
				int arrow;
				if (GameCanvas.isHeld(32770))
					arrow = 93;
				else {
					arrow = 14;
				}
				sprite.draw(arrow, GameMain.screenWidth >> 1, GameMain.screenHeight
						- (20 - textHeight - 2) - 85 + 20, 0);
			}
			if (scrollOffset < 104) {
				int arrow;
				if (GameCanvas.isHeld(513))
					arrow = 92;
				else {
					arrow = 13;
				}
				sprite.draw(arrow, GameMain.screenWidth >> 1, 94, 0);
			}
		} else {
			AppInitializer.useSprite(GameMain.sprites[4]);
			AppInitializer.setStyle(-3);
			int x;
			if (WorldScene.sideA == 0) {
				x = 2;
			} else {
				x = 7;
			}
			int drawCount;
			// With hint 1, the box keeps the full page height on every page; otherwise it shrinks
			// to the lines left on the last page. Example: 7 lines, pageSize 3 and pageIndex 2
			// give drawCount min(3, 7 - 6) = 1.
			if (selectedFlags == 1) {
				visibleCount = pageSize;
				drawCount = Math.min(pageSize, lineWidths[0] - pageIndex
						* pageSize);
			} else {
				drawCount = Math.min(pageSize, lineWidths[0] - pageIndex
						* pageSize);
				visibleCount = Math.min(pageSize, lineWidths[0] - pageIndex
						* pageSize);
			}
			menuMode = GameMain.screenWidth - 5 - 10;
			Sprite icon = ObjectTable.slots[40];
			int boxTop = 64;
			int boxBottom;
			// With a kind icon, the box starts below the icon, and contentTop, the centre of the
			// reveal, takes in the 24-pixel title band above boxTop. Without one, boxTop is 118
			// and the centre lies midway between 118 and boxBottom.
			if (hasKind && kindIndex >= 0) {
				icon.setFrame(0);
				metrics = icon.layout(kindIndex, 0, 0, 0);
				boxTop += metrics[3];
				boxBottom = boxTop + (visibleCount + 2)
						* AppInitializer.lineHeight();
				contentTop = (boxTop - 24 + boxBottom) >> 1;
			} else {
				boxTop += 54;
				boxBottom = boxTop + (visibleCount + 2)
						* AppInitializer.lineHeight();
				contentTop = (118 + boxBottom) >> 1;
			}
			// Opening animation: widen first, then grow vertically
			if (revealDone) {
				// The height grows by 1, 3, 5 and so on until the next step would reach boxBottom.
				// It is then set to boxBottom - contentTop, and revealFinished lets the timer and
				// the icons start.
				if (revealHeight + revealStep + contentTop < boxBottom) {
					revealHeight += revealStep;
					revealStep += 2;
				} else {
					revealHeight = boxBottom - contentTop;
					revealFinished = true;
				}
			} else if (revealWidth + revealStep < GameMain.screenWidth >> 1) {
				revealWidth += revealStep;
				revealStep += 4;
			} else {
				revealWidth = GameMain.screenWidth >> 1;
				revealStep = 1;
				revealDone = true;
			}
			// Until the reveal finishes, everything drawn below is clipped to the growing
			// rectangle centred at (screenWidth / 2, contentTop).
			if (!revealFinished)
				g.setClip((GameMain.screenWidth >> 1) - revealWidth,
						contentTop - revealHeight, 2 * revealWidth, 2
								* revealHeight + 4 - 2);
			if (hasKind && kindIndex >= 0)
				Background.drawShade(g, -2147483648, 0, boxTop - 24,
						GameMain.screenWidth, boxBottom - boxTop + 24);
			else {
				Background.drawShade(g, -2147483648, 0, boxTop,
						GameMain.screenWidth, boxBottom - boxTop);
			}
			GameMenu.drawDivider(GameMain.screenWidth, 21, 0, boxTop, x);
			short id;
			// Kinds 2 to 16 draw the title at the right, 20 pixels in and half a line above boxTop
			// - 12; all other kinds centre it at boxTop - 12.
			if ((id = itemIds[cursor]) != -1) {
				switch (selectedKind) {
				case 2:
				case 4:
				case 8:
				case 16:
					AppInitializer.useSprite(GameMain.sprites[0]);
					AppInitializer.drawLabel(AppInitializer.loadLabel(id, GameMain.labelText),
							GameMain.screenWidth - 20, boxTop
									- 12
									- (AppInitializer.lineHeight() >> 1), 24);
					break;
				default:
					AppInitializer.useSprite(GameMain.sprites[0]);
					AppInitializer.drawLabel(AppInitializer.loadLabel(id, GameMain.labelText),
							GameMain.screenWidth >> 1, boxTop - 12, 3);
					break;
				}
				AppInitializer.useSprite(GameMain.sprites[4]);
			}
			int textY = boxTop + AppInitializer.lineHeight();
			if (pageCount > 1) {
				Background.drawFraction(pageIndex + 1, pageCount, "/",
						menuMode + 5 - 20, boxTop, 1, 0);
			}
			AppInitializer.useSprite(GameMain.sprites[4]);
			if (selectedKind == 128 || selectedKind == 256)
				AppInitializer.drawLines(itemText, lineWidths, 1 + pageIndex
						* pageSize, drawCount, GameMain.screenWidth >> 1, textY,
						1);
			else
				AppInitializer.drawLines(itemText, lineWidths, 1 + pageIndex
						* pageSize, drawCount, 15, textY, 4);
			// The two dividers sit on the current top and bottom edges of the reveal, so they move
			// outwards while the box opens.
			GameMenu.drawDivider(GameMain.screenWidth, 21, 0,
					contentTop - revealHeight, x);
			GameMenu.drawDivider(GameMain.screenWidth, 21, 0,
					contentTop + revealHeight, x);
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			if (revealFinished)
				if (hasKind && kindIndex >= 0) {
					icon.draw(kindIndex, 10, boxTop - metrics[3], 0);
				}
			// Kind 128 adds a decoration from slot 45 at the top edge: frame 18 with divider style
			// 2, or frame 19 with style 7.
			if (revealFinished) {
				if (selectedKind == 128) {
					Sprite style;
					int styleIndex;
					style = ObjectTable.slots[45];
					styleIndex = 18;
					if (x == 7)
						styleIndex++;
					style.draw(styleIndex, GameMain.screenWidth >> 1, contentTop
							- revealHeight, 0);
				}
			}
			AppInitializer.setStyle(0);
			// The prompt panel appears only once timer is exactly 0, the same moment update starts
			// taking keys.
			if (timer == 0) {
				Hud.drawTextPanel(
						AppInitializer.loadLabel(5, GameMain.labelText),
						true, 4, true, true, 0);
			}
		}
	}
}
