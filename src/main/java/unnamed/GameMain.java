/*
 * Runs a mobile game's top-level state machine. update(now) is called each tick and acts on
 * gameState, and render draws the screen for that same state. setState runs exit work for the old
 * state and entry work for the new one before it stores the new value. State 0 loads fonts, sound
 * and the save, and then waits in state 1. Loading runs in stages over states 2, 8 and 9, with a
 * progress bar and a running sprite driven by updateStage. Layout fields follow the canvas size.
 * Progress is kept in an 80-byte buffer, written by saveProgress and read back in state 0 in the
 * same field order. A digit-code cheat entry runs only when the application property for it is on.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameMain {
	private static String versionText;
	/**
	 * These defaults assume a 240x320 screen. The first update() call replaces them through
	 * updateScreenSize when the canvas differs.
	 */
	static int screenWidth = 240;
	static int screenHeight = 320;
	static int barHeight = 28;
	static int playWidth = screenWidth;
	static int playHeight = screenHeight - barHeight;
	static int mapWidth = playWidth;
	static int mapHeight = playHeight;
	static int sidePanelX = screenWidth - 30;
	static int rowStartX = sidePanelX + 4;
	static int buttonX1 = screenWidth - 25;
	static int buttonX2 = screenWidth - 38;
	/**
	 * Integer division: with a height of 320, (320-100-20)/39 = 200/39 = 5. That gives gridWidth
	 * 195 and gridRight 100+195-39+21 = 277.
	 */
	static int cellSize = (screenHeight - 100 - 20) / 39;
	private static int gridWidth = 39 * cellSize;
	static int gridRight = 100 + gridWidth - 39 + 21;
	static int hintX = sidePanelX - 14 - 10 - 23;
	private static int margin = 35;
	/**
	 * 10 / 2 is evaluated first, so a height of 320 with margin 35 gives 320+5-35 = 290.
	 * bottomRowY is 285 in the same case.
	 */
	private static int footerY = screenHeight + 10 / 2 - margin;
	private static int bottomRowY = screenHeight - margin;
	static int rightPanelX = playWidth + 64;
	static int thirdPlayHeight = playHeight / 3;
	static int topOffset = 64 - barHeight;
	/**
	 * For 240x320 this gives labelY 120, barX 90 and valueX 155.
	 */
	static short labelY = (short) ((screenHeight >> 1) - 40);
	static int barX = (screenWidth >> 1) - 30;
	static int valueX = (screenWidth >> 1) + 30 + 5;
	protected static SoundPlayer devicePlayer;
	private static GameCanvas canvas;
	public static Object[] sprites;
	public static Label labelText = new Label("");
	public static int gameState;
	public static boolean victory;
	private static int canvasWidth;
	private static int canvasHeight;
	static int stage;
	private static int stageTarget;
	private static int stageTimer;
	static int tickCount = 0;
	private static long lastTickTime;
	private static int progress;
	/**
	 * Set by updateStage while a loading step has to wait for the runner animation to reach a
	 * usable frame.
	 */
	private static boolean blockedFlag = false;
	static int bestWorld = 0;
	static int bestStage = -1;
	static int maxLives = 0;
	static int maxStars = -1;
	public static boolean orderLinesOn = true;
	static boolean musicOn = false;
	static boolean failedFlag = false;
	static boolean completedFlag = false;
	static int countdownA = 0;
	static int countdownB = 0;
	static int countdownC = 0;
	private static int musicDelay = 120;
	static boolean vibrateOn = true;
	static boolean sfxOn = true;
	private static boolean introDone = false;
	static int selectedLevel = -1;
	private static int pulseTimer = 0;
	private static boolean introStarted = false;
	private static int slideOffset = 0;
	static boolean fogEnabled = true;
	private static int saveSlot = 1;
	/**
	 * Read and write helpers share the saveOffset cursor. Once the buffer is full, writes are
	 * skipped and reads return 0 or false.
	 */
	private static byte[] saveBuffer = new byte[80];
	private static int saveOffset = 0;
	public static int bestTotal;
	/**
	 * spriteSet is the ObjectTable slot of the runner sprite. animType is its current animation,
	 * frameTicks counts the ticks left on the current frame, and flagBits bit 0x20 marks a
	 * completed cycle. The low three bits of flagBits are passed as draw flags.
	 */
	private static int spriteSet = 18;
	private static int animType = 11;
	private static int frameIndex = 0;
	private static int frameTicks;
	private static int flagBits = 0;
	/**
	 * Index k of pinCodes matches bit k of cheatMask and cheatNames[k].
	 */
	private static Label[] pinCodes = { new Label("1234"), new Label("2345"), new Label("3456"), new Label("1337"),
			new Label("4567"), new Label("4321") };
	private static Label[] cheatNames = { new Label("UNLOCK_ALL_LEVELS"), new Label("INSTANT_WIN"),
			new Label("INSTANT_LOOSE"), new Label("GOD_MODE"), new Label("REVEAL_MAP"),
			new Label("SHOW ALL ACHIVEMENTS") };
	private static boolean cheatsEnabled = false;
	/**
	 * Ring buffer of the last ten digits typed. inputHead is the next slot to write and wraps to 0
	 * after 9.
	 */
	private static char[] inputBuffer = new char[10];
	private static int inputHead;
	/**
	 * Number of ticks the cheat list overlay stays visible after a code matches.
	 */
	private static int cheatTimer;
	private static int cheatMask;

	/**
	 * The canvas is stored in a static field that updateScreenSize reads, so this constructor must
	 * run before the first update().
	 */
	public GameMain(GameCanvas gameCanvas) {
		canvas = gameCanvas;
	}

	public static void goToTitle() {
		setState(0);
	}

	public static byte[] readBytes(int i) {
		return PackedResourceStream.readBytes(i);
	}

	/**
	 * Caches the canvas size for render's full clear. The layout is rebuilt only when the size
	 * changed or when flag forces it.
	 */
	public static void updateScreenSize(boolean flag) {
		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
		if (screenWidth != canvasWidth || screenHeight != canvasHeight || flag) {
			screenWidth = canvasWidth;
			screenHeight = canvasHeight;
			barHeight = 28;
			playWidth = screenWidth;
			playHeight = screenHeight - barHeight;
			recalcLayout();
		}
	}

	/**
	 * Derives every layout coordinate from screenWidth, screenHeight, playWidth and barHeight. For
	 * a width of 240, sidePanelX is 210, rowStartX is 214 and hintX is 210-47 = 163.
	 */
	public static void recalcLayout() {
		mapWidth = playWidth;
		mapHeight = playHeight;
		rowStartX = (sidePanelX = screenWidth - 30) + 4;
		buttonX1 = screenWidth - 25;
		buttonX2 = screenWidth - 38;
		hintX = sidePanelX - 14 - 10 - 23;
		rightPanelX = playWidth + 64;
		topOffset = 64 - barHeight;
		cellSize = (screenHeight - 100 - 20) / 39;
		gridWidth = 39 * cellSize;
		gridRight = 100 + gridWidth - 39 + 21;
		labelY = (short) ((screenHeight >> 1) - 40);
		barX = (screenWidth >> 1) - 30;
		valueX = (screenWidth >> 1) + 30 + 5;
		footerY = screenHeight + 10 / 2 - margin;
		bottomRowY = screenHeight - margin;
	}

	public static void update(long now) {
		updateScreenSize(false);
		if (cheatsEnabled) {
			if (cheatTimer > 0) {
				cheatTimer--;
			}
			// Mask 0x1ff80 covers bits 7 to 16, that is 128<<0 up to 128<<9, one bit per digit
			// key. Key j stores the character '0'+j (48 is ASCII '0').
			if (GameCanvas.isPressed(0x1ff80)) {
				for (int j = 0; j < 10; j++) {
					if (GameCanvas.isPressed(128 << j)) {
						inputBuffer[inputHead++] = (char) (j + 48);
						if (inputHead >= 10) {
							inputHead = 0;
						}
					}
				}

				// compare the most recently typed digits with each cheat code
				for (int k = 0; k < 6; k++) {
					Label code = pinCodes[k];
					int codeLength = code.length();
					// Walks each code backwards against the ring buffer. With inputHead 2 and a
					// code of length 4, pos 3 reads slot (2-1+10)%10 = 1 and pos 0 reads slot
					// (2-4+10)%10 = 8.
					int pos = codeLength - 1;
					for (; pos >= 0; pos--) {
						if (code.charAt(pos) != inputBuffer[((inputHead - (codeLength - pos)) + 10) % 10]) {
							break;
						}
					}

					// A match toggles bit k, so typing the same code again turns the cheat off.
					// The checks below then re-apply the effects of every cheat that is active,
					// not only cheat k.
					if (pos == -1) {
						cheatTimer = 20;
						cheatMask ^= 1 << k;
						if (isCheatActive(0)) {
							bestWorld = 7;
							bestStage = 14;
							maxLives = 18;
						}
						if (isCheatActive(1) && gameState == 5) {
							GameCanvas.clearKeys(2);
							WorldScene.finishRegion(0);
						}
						if (isCheatActive(2) && gameState == 5) {
							GameCanvas.clearKeys(2);
							WorldScene.finishRegion(1);
						}
						// The reveal-map cheat turns fog off and reveals the whole tile grid;
						// clearing bit 4 turns fog back on.
						if (isCheatActive(4)) {
							fogEnabled = false;
							WorldScene.revealTiles(0, 0, MapInfo.tileColumns, MapInfo.tileRows);
						} else if (!isCheatActive(4)) {
							fogEnabled = true;
						}
					}
				}

			}
		}
		if (musicOn) {
			// musicDelay counts 120 ticks down while music is on. At zero it starts looping track
			// 28 once and sets the delay to -1, which stops the countdown. It never starts during
			// state 8.
			if (musicDelay == 0 && gameState != 8) {
				devicePlayer.setLoopCount2(-1);
				devicePlayer.play(28);
				musicDelay = -1;
			} else if (musicDelay > 0) {
				musicDelay--;
			}
		}
		switch (gameState) {
		case 0:
			ObjectTable.initSlots();
			versionText = (new StringBuffer()).append("VERSION: ")
					.append(SDKMIDlet.readProperty("MIDlet-Version")).toString();
			new Label(versionText);
			sprites = new Object[9];
			// Fonts are built in three groups, each sharing one byte array: slots 0-3 use resource
			// 9, slots 7-8 use resource 11 and slots 4-6 use resource 10.
			byte fontData0[] = PackedResourceStream.readBytes(9);
			sprites[0] = AppInitializer.loadFont(PackedResourceStream.readObject(0), fontData0);
			sprites[1] = AppInitializer.loadFont(PackedResourceStream.readObjectAt(0, 1), fontData0);
			sprites[2] = AppInitializer.loadFont(PackedResourceStream.readObjectAt(0, 2), fontData0);
			sprites[3] = AppInitializer.loadFont(PackedResourceStream.readObjectAt(0, 3), fontData0);
			byte fontData1[] = PackedResourceStream.readBytes(11);
			sprites[7] = AppInitializer.loadFont(PackedResourceStream.readObject(7), fontData1);
			sprites[8] = AppInitializer.loadFont(PackedResourceStream.readObjectAt(7, 8), fontData1);
			byte fontData2[] = PackedResourceStream.readBytes(10);
			sprites[4] = AppInitializer.loadFont(PackedResourceStream.readObject(4), fontData2);
			sprites[5] = AppInitializer.loadFont(PackedResourceStream.readObjectAt(4, 5), fontData2);
			sprites[6] = AppInitializer.loadFont(PackedResourceStream.readObjectAt(4, 6), fontData2);
			devicePlayer = SoundPlayer.getInstance();
			GameMenu.init();
			GameMenu2.initSelection();
			ObjectTable.setDefaultFlags();
			ObjectTable.loadStageData();
			Background.pixelBuffer = new int[1034];
			gameState = -1;
			setState(1);
			stage = 0;
			stageTarget = 11;
			stageTimer = 0;
			bestWorld = 0;
			bestStage = -1;
			maxLives = 15;
			maxStars = -1;
			// The loaded values overwrite the defaults set just above only when a save exists. The
			// read order must match the write order in saveProgress.
			if (AppInitializer.hasSave(saveSlot)) {
				saveBuffer = AppInitializer.readSave(saveSlot);
				bestWorld = readInt();
				bestStage = readInt();
				maxLives = readInt();
				maxStars = readInt();
				bestTotal = readInt();
				GameMenu2.flawlessRegions = readInt();
				GameMenu2.grandCampaignRegions = readInt();
				GameMenu2.shadowOpsRegions = readInt();
				GameMenu2.pressCount = readInt();
				GameMenu2.successCount = readInt();
				GameMenu2.failCount = readInt();
				GameMenu2.loopCount = readInt();
				GameMenu2.chainCount = readInt();
				GameMenu2.noMissionLost = readBool();
				GameMenu2.shotCount = readInt();
				GameMenu2.dirty = readBool();
				GameMenu2.blockCount = readInt();
				GameMenu2.goalCount = readInt();
				GameMenu2.noPowerUsed = readBool();
				GameMenu2.noSpyFought = readBool();
				GameMenu2.allSitesHeld = readBool();
				vibrateOn = readBool();
				sfxOn = readBool();
				orderLinesOn = readBool();
				selectedLevel = readInt();
			}
			loadCheats();
			lastTickTime = System.currentTimeMillis();
			recalcLayout();
			spriteSet = 18;
			setAnim(18);
			GameMenu.spawnParticles();
			break;
		case 1:
			// 0x4e20 / 20 * 3 = 20000 / 20 * 3 = 3000 ms since lastTickTime before moving on.
			if (now - lastTickTime > 0x4e20L / 20L * 3L) {
				int i1;
				// When no level matches the stored selection, the level list in state 13 opens
				// with the first entry highlighted. Otherwise loading starts in state 2.
				if ((i1 = AppInitializer.findLevel(selectedLevel)) < 0) {
					GameMenu.selectedIndex = 0;
					setState(13);
					lastTickTime = now;
					AppInitializer.selectLevel(GameMenu.selectedIndex);
				} else {
					AppInitializer.selectLevel(i1);
					selectedLevel = i1;
					setState(gameState + 1);
					lastTickTime = now;
				}
			}
			// Once in state 2, the image that state 1 renders is dropped and memory is collected.
			if (gameState == 2) {
				ObjectTable.pendingData = null;
				System.gc();
			}
			break;
		case 2:
			updateStage();
			// One loading stage runs per tick. When stage reaches stageTarget (11), the loader
			// waits 40 more ticks and then moves on to the intro in state 3.
			if (stage == stageTarget) {
				if (++stageTimer == 40) {
					setState(gameState + 1);
				}
			} else if ((blockedFlag || animType == 18) && (stage % 3 == 0 || stage % 5 == 0)) {
				return;
			} else {
				System.gc();
				// Stage 0 builds the world and the map image, stages 1-8 call loadLevel once each,
				// stage 9 sets up scripts and trigger tables, and stage 10 sets up scheduling.
				// stage++ then lets stage reach 11.
				switch (stage) {
				case 0:
					WorldScene.createEntities();
					WorldScene.loadTables();
					WorldScene.loadCollisionMaps();
					MapInfo.mapImage = AppInitializer.createImage(mapWidth, mapHeight);
					MapInfo.imageWidth = mapWidth;
					MapInfo.imageHeight = mapHeight;
					GameImage image = MapInfo.mapImage;
					GraphicsWrapper wrapper;
					(wrapper = new GraphicsWrapper()).setGraphics(image.image.getGraphics());
					MapInfo.mapGraphics = wrapper;
					WorldScene.currentRegion = -1;
					WorldScene.forcedSides = false;
					WorldScene.forcedSideA = 2;
					WorldScene.forcedSideB = 2;
					ObjectTable.slots[40].flags |= 0x403;
					LevelData.tempBuffer = new int[12288];
					LevelData.colorTable = new int[12288];
					LevelData.mapData = new byte[64 * 64];
					for (int row = 0; row < 64; row++) {
						for (int col = 0; col < 64; col++) {
							int index = (row << 6) + col;
							int value;
							// Fills the 64x64 table with row*col*7/252, capped at 63. For example,
							// row 40 and col 40 give 11200/252 = 44, while row 63 and col 63 give
							// 110, which is capped to 63. The index is row*64+col.
							if ((value = row * col * 7 / 252) > 63) {
								value = 63;
							}
							LevelData.mapData[index] = (byte) value;
						}

					}

					LevelData.indexTable = new int[32];
					LevelData.paletteTable = new int[32][256];
					LevelData.rowStride = 0;
					LevelData.levelData = new short[2016];
					LevelData.ambientColor = 39398550;
					break;

				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					ObjectTable.loadLevel();
					break;

				case 9:
					ScriptEngine.init(-1);
					ScriptEngine.loadScripts(-1);
					Triggers.zoneCount = 0;
					Triggers.zones = new int[576];
					Triggers.pointCount = 0;
					Triggers.points = new short[480];
					Triggers.spawnCount = 0;
					Triggers.spawns = new short[160];
					Background.reset();
					break;

				case 10:
					ActionScheduler.slots = new int[64][4];
					ActionScheduler.cooldowns = new int[6];
					ActionScheduler.resetSlots();
					TaskSlots.initSlots();
					Background.setSeed(System.currentTimeMillis());
					AppInitializer.setMode(2);
					break;
				}
				stage++;
				PackedResourceStream.closeCached();
				System.gc();
				return;
			}
			break;

		case 3:
			// The first intro screen waits for a soft key. Right starts without music; left plays
			// track 34 once and turns music on. Both begin the same fade.
			if (!introStarted) {
				if (GameCanvas.isPressed(GameCanvas.SOFT_RIGHT)) {
					musicOn = false;
					introStarted = true;
					Background.startFade(false, 20, true);
				} else if (GameCanvas.isPressed(GameCanvas.SOFT_LEFT)) {
					devicePlayer.setLoopCount2(1);
					devicePlayer.play(34);
					musicOn = true;
					introStarted = true;
					Background.startFade(false, 20, true);
				}
			} else {
				Background.stepFade();
				// After the fade starts, keys in mask 0x1010 finish the intro. slideOffset then
				// grows by 18 per tick (0, 18 ... 126, 144) until it is at least 130, and the next
				// tick moves to the menu.
				if (GameCanvas.isPressed(0x1010)) {
					introDone = true;
				}
			}
			if (introDone) {
				if (slideOffset < 130) {
					slideOffset += 18;
				} else {
					setState(gameState + 1);
				}
			}
			GameMenu.updateParticles();
			break;

		case 4:
			GameMenu.update();
			// isBusy is set by onKeyPressed when the menu controller consumed a key. Clearing it
			// here and returning skips the rest of this tick.
			if (GameMenu.isBusy) {
				GameMenu.isBusy = false;
				return;
			}
			break;

		case 5:
			tickCount++;
			WorldScene.update();
			break;

		case 6:
			GameMenu.update();
			break;

		case 7:
			GameMenu.update();
			break;

		case 8:
			updateStage();
			// This is the negation of the wait test in state 2. The region loads one step per
			// stage unless the runner animation is holding the bar.
			if (!blockedFlag && animType != 18 || stage % 3 != 0 && stage % 5 != 0) {
				WorldScene.loadRegion(WorldScene.currentRegion, stage);
			}
			// At stage 10 the region index is recorded. Regions 0-7 raise bestWorld, later ones
			// below 14 raise bestStage, and the game is saved. Play then resumes in state 5 with
			// completedFlag set, countdownC at 21 and the delayed music start cancelled.
			if (stage == 10) {
				if (WorldScene.currentRegion < 14) {
					maxStars = WorldScene.currentRegion;
					if (WorldScene.currentRegion <= 7) {
						if (bestWorld < maxStars) {
							bestWorld = maxStars;
						}
					} else if (WorldScene.currentRegion <= 14 && bestStage < maxStars) {
						bestStage = maxStars;
					}
					saveProgress();
				}
				setState(5);
				failedFlag = false;
				completedFlag = true;
				countdownA = 0;
				countdownB = 0;
				countdownC = 0;
				musicDelay = -1;
				countdownC = 21;
				if (musicOn) {
					devicePlayer.setLoopCount2(-1);
					devicePlayer.play(29);
					return;
				}
			}
			break;

		case 9:
			updateStage();
			// Same gating as state 8, but each stage is handed to GameMenu2.tick. State 10 follows
			// once stage reaches 10.
			if (!blockedFlag && animType != 18 || stage % 3 != 0 && stage % 5 != 0) {
				GameMenu2.tick(stage);
			}
			if (stage == 10) {
				setState(10);
				return;
			}
			break;

		case 10:
			GameMenu2.update();
			return;

		case 11:
			GameMenu.update();
			break;

		case 13:
			// Mask 0x1030 confirms the highlighted level and starts loading. 0x201 moves up,
			// wrapping to the last item; 0x8002 moves down by modulo, so with 4 items, index 3
			// goes to 0.
			if (GameCanvas.isPressed(0x1030)) {
				AppInitializer.selectLevel(GameMenu.selectedIndex);
				selectedLevel = GameMenu.selectedIndex;
				setState(2);
				return;
			}
			if (GameCanvas.isPressed(0x201)) {
				if (--GameMenu.selectedIndex < 0) {
					GameMenu.selectedIndex = GameMenu.itemCount - 1;
				}
			} else if (GameCanvas.isPressed(0x8002)) {
				GameMenu.selectedIndex = (GameMenu.selectedIndex + 1) % GameMenu.itemCount;
			}
			break;
		}
	}

	public static void render(GraphicsWrapper graphics) {
		// The whole canvas is cleared using the size cached by updateScreenSize, even when the
		// layout fields are not yet updated.
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		AppInitializer.drawBackground(graphics);
		Sprite.beginFrame(graphics);
		switch (gameState) {
		case 1:
			graphics.drawImage(ObjectTable.pendingData, screenWidth >> 1, screenHeight >> 1, 3);
			break;

		case 2:
			drawStage(graphics);
			break;

		case 3:
			GraphicsWrapper introGraphics;
			introGraphics = graphics;
			graphics.setColor(0);
			introGraphics.fillRect(0, 0, screenWidth, screenHeight);
			if (introStarted) {
				drawFrame(introGraphics);
				// pulseTimer cycles through 0 to 15. The prompt text is drawn for the first 13
				// ticks and hidden for the next 2, which makes it blink.
				if (pulseTimer < 13) {
					pulseTimer++;
					AppInitializer.useSprite(sprites[4]);
					labelText = AppInitializer.loadLabel(15, labelText);
					short wrappedLines[] = GameMenu.textLines;
					int maxWidth = screenWidth;
					wrappedLines = AppInitializer.wrapText(labelText, GameMenu.textLines, maxWidth, (short) 124);
					GameMenu.textLines = wrappedLines;
					// The first entry of textLines is treated as the number of wrapped lines. Only
					// when it is above 1 is the text drawn line by line.
					if (GameMenu.textLines[0] > 1) {
						AppInitializer.drawLines(labelText, GameMenu.textLines, 1, GameMenu.textLines[0],
								screenWidth >> 1, screenHeight - 30, 33);
					} else {
						AppInitializer.drawLabel(labelText, screenWidth >> 1, screenHeight - 30, 33);
					}
				} else if (pulseTimer < 15) {
					pulseTimer++;
				} else {
					pulseTimer = 0;
				}
				Background.drawFade(introGraphics);
			} else if (!introStarted) {
				AppInitializer.useSprite(sprites[0]);
				AppInitializer.loadLabel(18, labelText);
				AppInitializer.drawLabel(labelText, screenWidth >> 1, screenHeight >> 1, 17);
				AppInitializer.useSprite(sprites[4]);
				AppInitializer.loadLabel(14, labelText);
				AppInitializer.drawLabel(labelText, screenWidth - 1, screenHeight - 1, 40);
				AppInitializer.loadLabel(13, labelText);
				AppInitializer.drawLabel(labelText, 1, screenHeight - 1, 36);
			}
			break;

		case 4:
			GameMenu.draw(graphics);
			break;

		case 5:
			drawOverlay(graphics);
			break;

		case 6:
			drawOverlay(graphics);
			GameMenu.draw(graphics);
			break;

		case 7:
			GameMenu.draw(graphics);
			break;

		case 8:
			drawStage(graphics);
			break;

		case 9:
			drawStage(graphics);
			break;

		case 10:
			GameMenu2.render(graphics);
			break;

		case 11:
			GameMenu.draw(graphics);
			break;

		case 13:
			GraphicsWrapper menuGraphics;
			menuGraphics = graphics;
			graphics.setColor(0);
			menuGraphics.fillRect(0, 0, screenWidth, screenHeight);
			AppInitializer.useSprite(sprites[4]);
			int lineHeight = AppInitializer.lineHeight();
			// Centres the list vertically. With a height of 320, a line height of 20 and 4 items,
			// the first row is at 160 - 40 = 120.
			int y = (screenHeight >> 1) - (lineHeight * GameMenu.itemCount >> 1);
			for (int row = 0; row < GameMenu.itemCount; row++) {
				AppInitializer.setRowText(row, 0, labelText);
				if (row == GameMenu.selectedIndex) {
					AppInitializer.useSprite(sprites[1]);
					AppInitializer.drawLabel(labelText, screenWidth >> 1, y, 17);
					AppInitializer.useSprite(sprites[4]);
				} else {
					AppInitializer.drawLabel(labelText, screenWidth >> 1, y, 1);
				}
				y += lineHeight;
			}

			Hud.drawTextPanel(AppInitializer.setRowText(GameMenu.selectedIndex, 1, labelText), true, 4, false, false,
					0);
			break;
		}
		// Draws the six cheat names last, over every state, 20 pixels apart. Active cheats use the
		// sprites[4] font and inactive ones use sprites[5].
		if (cheatsEnabled && cheatTimer > 0) {
			int i = 5;
			for (int j3 = 0; j3 < 6; j3++) {
				if (isCheatActive(j3)) {
					AppInitializer.useSprite(sprites[4]);
					AppInitializer.drawLabel(cheatNames[j3], 3, i, 0);
				} else {
					AppInitializer.useSprite(sprites[5]);
					AppInitializer.drawLabel(cheatNames[j3], 3, i, 0);
				}
				i += 20;
			}

		}
	}

	/**
	 * Stops sound, ignoring any error from the player. A transition in phase 1 or 2 is forced to
	 * phase 3 with a fade pending, and live play (state 5) moves to the pause menu (state 6).
	 */
	public static void onPause() {
		CursorController.dragging = false;
		Hud.holdCounter = 0;
		try {
			if (devicePlayer != null) {
				devicePlayer.stop();
			}
		} catch (Exception exception) {
		}
		if (WorldScene.transitionState > 0 && WorldScene.transitionState < 3) {
			Background.pending = true;
			Background.fading = false;
			Background.fadeSpeed = 20;
			WorldScene.transitionState = 3;
			WorldScene.canTransition = false;
		}
		if (gameState == 5) {
			setState(6);
		}
	}

	/**
	 * Waits half a second, then restarts the looping track for the current state when music is on.
	 * Menus and the intro use 28; play and pause use 30 after a failure and 29 otherwise.
	 */
	public static void onResume() {
		try {
			Thread.sleep(500L);
		} catch (Exception exception) {
		}
		if (musicOn && (gameState == 4 || gameState == 9 || gameState == 10 || gameState == 3)) {
			devicePlayer.setLoopCount2(-1);
			devicePlayer.play(28);
		}
		if (musicOn && (gameState == 5 || gameState == 6)) {
			if (failedFlag) {
				devicePlayer.setLoopCount2(-1);
				devicePlayer.play(30);
				return;
			}
			devicePlayer.setLoopCount2(-1);
			devicePlayer.play(29);
		}
	}

	public static void flushSave() {
		saveProgress();
	}

	// advances the loading-bar runner animation and decides whether loading work may proceed
	private static void updateStage() {
		// The frame advances unless both 0x800 and 0x20 are set (0x820 = 2080). Bit 0x20 is
		// cleared first and set again only when the frame index wraps to 0.
		if (frameTicks != 0 && (flagBits & 0x820) != 2080) {
			flagBits &= -33;
			if (--frameTicks <= 0) {
				Sprite sprite = ObjectTable.slots[spriteSet];
				if (++frameIndex >= sprite.frameCount(animType)) {
					frameIndex = 0;
					flagBits |= 0x20;
				}
				frameTicks = sprite.frameDuration(animType, frameIndex);
			}
		}
		// i is the bar width per stage. The runner x (progress, starting at 42) moves 3 pixels per
		// tick while it trails the end of stage+1. With a width of 240 and a target of 11, i is
		// 21, so at stage 0 it runs until progress reaches 63, which takes 7 ticks.
		int i = screenWidth / stageTarget;
		if (progress - 42 < i * (stage + 1) && stage < 9) {
			if (animType != 18) {
				setAnim(18);
			}
			progress += 3;
			return;
		}
		// Stages 0 and 5 switch to animation 13 and block until a full cycle ends. Stages 3 and 6,
		// and every stage from 9 on, use animation 92 and block only while the cycle is unfinished
		// and the frame index is at most 2.
		if (stage < 9 && stage % 5 == 0) {
			if (animType != 13) {
				setAnim(13);
				frameTicks = 1;
			}
			if (!isReady()) {
				blockedFlag = true;
				return;
			}
		} else if (stage < 9 && stage % 3 == 0) {
			if (animType != 92) {
				setAnim(92);
			}
			if (!isReady() && frameIndex <= 2) {
				blockedFlag = true;
				return;
			}
			blockedFlag = false;
			return;
		}
		if (stage < 9) {
			blockedFlag = false;
			return;
		}
		if (animType != 92) {
			setAnim(92);
		}
		if (!isReady() && frameIndex <= 2) {
			blockedFlag = true;
			return;
		} else {
			blockedFlag = false;
			return;
		}
	}

	/**
	 * In state 5, key code 64 or 0x80000 opens the pause menu.
	 */
	public static void onKeyPressed(int i) {
		if (GameMenu.menuController != null && GameMenu.menuController.isActive()
				&& GameMenu.menuController.pollKey(i) == 1) {
			GameMenu.isBusy = true;
		}
		switch (gameState) {
		case 5:
			if (i == 64 || i == 0x80000) {
				setState(6);
			}
			break;
		}
	}

	private static void drawOverlay(GraphicsWrapper graphics) {
		WorldScene.draw(graphics);
		AppInitializer.useSprite(sprites[4]);
	}

	private static void drawStage(GraphicsWrapper graphics) {
		drawFrame(graphics);
		// The loading label is shown at footerY only while stages remain.
		if (stage != stageTarget) {
			AppInitializer.useSprite(sprites[4]);
			AppInitializer.loadLabel(17, labelText);
			AppInitializer.drawLabel(labelText, screenWidth >> 1, footerY, 17);
		}
	}

	private static void drawFrame(GraphicsWrapper graphics) {
		Sprite sprite = ObjectTable.slots[45];
		int i = 0;
		int j = 0;
		if (gameState != 8) {
			if (introStarted) {
				GameMenu.drawBackground(true);
				GameMenu.drawParticles(false);
			}
			Sprite overlay;
			if (introStarted && (overlay = ObjectTable.slots[47]) != null) {
				i = 0;
				if (screenHeight < screenWidth) {
					i = 30;
				}
				overlay.draw(0, screenWidth + slideOffset, screenHeight + i, 0);
			}
			i = 0;
			// The frame of sprite slot 45 depends on selectedLevel: 1 gives frame 17, 3 gives
			// frame 20, and any other value gives frame 0.
			if (selectedLevel == 1) {
				i = 17;
			}
			if (selectedLevel == 3) {
				i = 20;
			}
			if (selectedLevel == 2) {
				i = 0;
			}
			sprite.draw(i, 58, 12, 0);
		}
		// Loading states draw the bar as three fixed tiles at x 0, 20 and 40. They then draw a row
		// of tiles from x 42, clipped to k*(stage+1) pixels so the bar grows per stage. With a
		// width of 240 and a target of 11, k is 22, so stage 4 shows 110 pixels. The runner is
		// drawn last at progress.
		if (gameState == 2 || gameState == 8 || gameState == 9) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			i = 42;
			j = bottomRowY;
			int k = screenWidth / stageTarget + 1;
			sprite.draw(3, 0, j, 0);
			sprite.draw(3, 20, j, 0);
			sprite.draw(3, 40, j, 0);
			graphics.setClip(42, 0, k * (stage + 1), screenHeight);
			for (int l = 0; l < screenWidth / 20 + 1; l++) {
				sprite.draw(3, i, j, 0);
				i += 20;
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);
			i = progress;
			j = bottomRowY;
			k = i;
			Sprite runner;
			(runner = ObjectTable.slots[spriteSet]).setFrame(0);
			runner.drawFrame(animType, frameIndex, k, j, flagBits & 7);
		}
	}

	/**
	 * Exit actions are keyed on the old gameState and entry actions on the new one; the field is
	 * assigned only at the end. Entry to state 4 relies on this to skip restarting music when
	 * coming from state 3 or 10.
	 */
	static void setState(int i) {
		switch (gameState) {
		case 3:
			if (ObjectTable.slots[47] != null) {
				ObjectTable.slots[47].dispose();
				ObjectTable.slots[47] = null;
			}
			break;

		case 4:
			GameMenu.closeScreen();
			break;

		case 6:
			GameMenu.closeScreen();
			GameCanvas.clearKeys(2);
			break;

		case 11:
			GameMenu.closeScreen();
			break;
		}
		switch (i) {
		case 3:
			Background.startFade(true, 1, true);
			Background.stepFade();
			break;

		case 4:
			AppInitializer.setMode(20);
			if (gameState != 3 && gameState != 10 && musicOn) {
				devicePlayer.setLoopCount2(-1);
				devicePlayer.play(28);
			}
			ObjectTable.slots[11].setFrame(0);
			GameMenu.setScreen(0);
			break;

		case 6:
			CursorController.dragging = false;
			Hud.holdCounter = 0;
			GameCanvas.clearKeys(2);
			GameMenu.setScreen(3);
			break;

		case 7:
			WorldScene.computeRatings();
			GameMenu.scrollY = 0;
			if (victory) {
				GameMenu.setScreen(18);
			} else {
				GameMenu.setScreen(5);
			}
			break;

		case 8:
			devicePlayer.stop();
			ViewportScroller.x = 0;
			ViewportScroller.y = 0;
			WorldScene.resetSession();
			stage = 0;
			WorldScene.pausedFlag = 0;
			GameCanvas.clearKeys(2);
			resetStage();
			break;

		case 2:
			resetStage();
			AppInitializer.setMode(1);
			break;

		case 9:
			stage = 0;
			resetStage();
			GameMenu2.tick(stage);
			GameCanvas.clearKeys(2);
			break;

		case 10:
			GameMenu2.resetScroll();
			break;

		case 12:
			GameMenu.setScreen(13);
			break;

		case 11:
			GameMenu.setScreen(12);
			break;
		}
		gameState = i;
	}

	private static void resetStage() {
		// Puts the runner back at x 42, the start of the bar, in run animation 18.
		blockedFlag = false;
		progress = 42;
		spriteSet = 18;
		setAnim(18);
	}

	private static void writeInt(int i) {
		// Writes little-endian, low byte first, so 0x01020304 is stored as 04 03 02 01. An int
		// that would end exactly at the buffer end is refused by the >= test; the refusal is
		// logged and the cursor does not move.
		if (saveOffset + 4 >= saveBuffer.length) {
			System.out.println((new StringBuffer()).append("int BUFFER_SIZE too small!").append(saveOffset).toString());
			return;
		}
		for (int j = 0; j < 4; j++) {
			saveBuffer[saveOffset++] = (byte) i;
			i >>= 8;
		}

	}

	private static void writeBool(boolean flag) {
		if (saveOffset >= saveBuffer.length) {
			System.out.println("bool BUFFER_SIZE too small!");
			return;
		} else {
			saveBuffer[saveOffset++] = (byte) (flag ? 1 : 0);
			return;
		}
	}

	/**
	 * Rebuilds the little-endian value written by writeInt. -1 stored as FF FF FF FF sums back to
	 * -1 through int overflow, so defaults of -1 round-trip. When fewer bytes remain than the
	 * bound allows, it returns 0 without moving the cursor.
	 */
	private static int readInt() {
		int i = 0;
		if (saveOffset + 4 >= saveBuffer.length) {
			return 0;
		}
		for (int j = 0; j < 4; j++) {
			i += (saveBuffer[saveOffset++] & 0xff) << (j << 3);
		}

		return i;
	}

	private static boolean readBool() {
		if (saveOffset >= saveBuffer.length) {
			return false;
		}
		// Only the byte value 1 reads as true.
		if (saveBuffer[saveOffset++] == 1) {
			return true;
		} else {
			return false;
		}
	}

	// field order must match the order in which update() reads the save back
	public static void saveProgress() {
		// Restarts the shared cursor. 17 ints and 8 booleans take 76 bytes, which fit the 80-byte
		// buffer.
		saveOffset = 0;
		writeInt(bestWorld);
		writeInt(bestStage);
		writeInt(maxLives);
		writeInt(maxStars);
		writeInt(bestTotal);
		writeInt(GameMenu2.flawlessRegions);
		writeInt(GameMenu2.grandCampaignRegions);
		writeInt(GameMenu2.shadowOpsRegions);
		writeInt(GameMenu2.pressCount);
		writeInt(GameMenu2.successCount);
		writeInt(GameMenu2.failCount);
		writeInt(GameMenu2.loopCount);
		writeInt(GameMenu2.chainCount);
		writeBool(GameMenu2.noMissionLost);
		writeInt(GameMenu2.shotCount);
		writeBool(GameMenu2.dirty);
		writeInt(GameMenu2.blockCount);
		writeInt(GameMenu2.goalCount);
		writeBool(GameMenu2.noPowerUsed);
		writeBool(GameMenu2.noSpyFought);
		writeBool(GameMenu2.allSitesHeld);
		writeBool(vibrateOn);
		writeBool(sfxOn);
		writeBool(orderLinesOn);
		writeInt(selectedLevel);
		AppInitializer.writeSave(saveSlot, saveBuffer);
	}

	/**
	 * Restarts the runner at frame 0 of animation i, loads that frame's duration and clears the
	 * cycle-finished bit, so isReady turns false for timed animations.
	 */
	private static void setAnim(int i) {
		animType = i;
		frameIndex = 0;
		frameTicks = ObjectTable.slots[spriteSet].frameDuration(animType, frameIndex);
		flagBits &= -33;
	}

	/**
	 * True when the current frame has no timing (frameTicks 0) or when a full cycle has ended
	 * since the bit was last cleared.
	 */
	private static boolean isReady() {
		if (frameTicks != 0 && (flagBits & 0x20) == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Cheats are on only when the property, trimmed and in any letter case, equals ON. A missing
	 * property or any exception turns them off. Every cheat bit and the typed digits are cleared
	 * as well.
	 */
	private static void loadCheats() {
		try {
			String s;
			if ((s = SDKMIDlet.readProperty("Enable-Cheats")) != null) {
				cheatsEnabled = s.trim().toUpperCase().equals("ON");
			} else {
				cheatsEnabled = false;
			}
		} catch (Exception exception) {
			cheatsEnabled = false;
		}
		cheatMask = 0;
		for (int i = 0; i < 10; i++) {
			inputBuffer[i] = 0;
		}

		inputHead = 0;
	}

	/**
	 * Returns false whenever cheats are disabled, whatever bits cheatMask holds.
	 */
	public static boolean isCheatActive(int i) {
		if (!cheatsEnabled) {
			return false;
		}
		if ((cheatMask & 1 << i) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears bit i; does nothing when cheats are disabled.
	 */
	public static void clearCheat(int i) {
		if (!cheatsEnabled) {
			return;
		} else {
			cheatMask &= ~(1 << i);
			return;
		}
	}

}
