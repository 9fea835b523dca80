/*
 * Runs a targeting cursor over the playfield: update() moves the pointer unless a drag is in
 * progress, refreshes targetId through findTarget(), then turns press, hold and release of key
 * mask 4112 into a double-press type selection, a growing drag rectangle, or an action on release,
 * and finally recomputes flags, focusId and commandMode from the selected units. A unit counts as
 * selected while its isMoving field is true. resolveActionType() is called both on release in
 * update() and on every render(), so the sprite drawn matches what a release would do. All state
 * lives in static fields, several of them read or set by other classes.
 */
package unnamed;

/**
 * Player-controlled targeting cursor. Moves on the playfield via the D-pad
 * with simple acceleration, tracks the highlighted target under the pointer,
 * and supports rubber-band drag selection. Owns the contextual action sprite
 * displayed at the pointer and resolves what a press/release means in the
 * current game context (move, attack, ...).
 */
public final class CursorController {
	// gameplay action vocabulary resolved from context
	static final int ACT_NONE = 0, ACT_SELECT = 1, ACT_NO_MOVE = 2, ACT_MOVE = 3, ACT_ATTACK = 4, ACT_DEPLOY = 5;
	/**
	 * These values are what resolveActionType() returns; update() acts on some of them on release,
	 * and render() maps each one to a sprite animation index.
	 */
	static final int ACT_RELOAD = 6, ACT_REPAIR = 7, ACT_CHANGE = 8, ACT_SMASH = 9, ACT_GATHER = 10;
	static final int ACT_RETURN_CARGO = 11, ACT_HEAL_START = 12, ACT_HEAL_STOP = 13, ACT_POWER_ON = 14;
	static final int ACT_POWER_OFF = 15, ACT_DEMOLISH = 16, ACT_STOP_HEAL = 17, ACT_RETRACT = 18;

	/**
	 * Map coordinates, not screen ones; moveCursor() and clamp() keep X within 0..MapInfo.maxX and
	 * Y within GameMain.topOffset + ViewportScroller.y..MapInfo.maxY.
	 */
	static int cursorX = 0, cursorY = 0;
	/**
	 * Pixels per frame, held within -26..26 by moveCursor().
	 */
	private static int velocityX = 0, velocityY = 0;
	/**
	 * While false, resolveActionType() only offers SELECT, NONE or NO_MOVE, and findTarget()
	 * passes true to canBeTargeted(). It is set by each selection path and by the aggregation loop
	 * whenever a live selected unit exists; in this class only reset() and updateSelection() can
	 * clear it.
	 */
	static boolean selectionChanged = false;
	static boolean dragging = false;
	/**
	 * holdTime counts held frames before a drag starts; cooldown counts frames without the key
	 * held since the last press, capped at 6, and a press that finds it below 6 is treated as a
	 * double press.
	 */
	private static short holdTime, cooldown;
	/**
	 * Set by a double press; it stops a drag from starting and makes the following release skip
	 * its action. Every release clears it.
	 */
	static boolean actionPending;
	/**
	 * Growth per side per frame of the drag rectangle: 3 when the drag starts, then one more each
	 * held frame up to 9.
	 */
	private static int dragSpeed;
	// rectangle for drag selection
	private static int[] selectionRect = new int[4];
	/**
	 * Entity id under the cursor, or -1. Its low 16 bits are a slot: below 64 a Unit, 64..159 a
	 * Building, 160..415 other entities, matching the ranges findTarget() scans.
	 */
	static int targetId;
	// cursor animation state
	private static int frame, frameTicks, lastCommand;
	/**
	 * focusId is the id of the last live selected unit with unitType 5 in slot order, or -1; flags
	 * is the OR of abilityFlags over live selected units, read through hasFlag().
	 */
	private static int focusId, flags;
	// skips press/hold/release handling
	static boolean paused = false;
	// keeps a long press from starting a drag selection
	static boolean locked;
	/**
	 * 2 when the only selected group among groups 0..2 is group 2, which makes render() use the
	 * alternate MOVE, ATTACK and NO_MOVE animations; otherwise 1.
	 */
	private static int commandMode;

	/**
	 * Puts the pointer at the centre of the play area with no velocity, no target and an 8x8 hit
	 * box around it.
	 */
	static void reset() {
		cursorX = GameMain.playWidth / 2;
		cursorY = GameMain.playHeight / 2;
		velocityX = velocityY = 0;
		dragSpeed = 0;
		targetId = -1;
		holdTime = 0;
		// Starting at the cap means the first press cannot be read as the second half of a double
		// press.
		cooldown = 6;
		actionPending = false;
		selectionChanged = false;
		// selectionRect holds left, top, right, bottom, as the drag code and render() use it; here
		// it is an 8x8 box centred on the pointer.
		selectionRect = Background.buildRect(selectionRect, cursorX - 4, cursorY - 4, 8, 8);
		frame = frameTicks = 0;
		lastCommand = -1;
		focusId = -1;
		flags = 0;
		paused = false;
		locked = false;
		commandMode = 1;
	}

	static void update() {
		// The pointer stays put during a drag so that the rectangle alone changes.
		if (!dragging)
			moveCursor();
		// Runs even while paused, so targetId and the cursor sprite stay current.
		findTarget();
		if (!paused) {
			if (GameCanvas.isPressed(4112)) {
				holdTime = 0;
				if (cooldown < 6) {
					// Second press shortly after a release: select every owned unit of the
					// same type as the pressed one and deselect the others.
					int pressedSlot = targetId & 0xFFFF;
					// Only a unit slot (below 64) triggers type selection; with no target, -1 &
					// 0xFFFF gives 65535 and nothing is selected.
					if (pressedSlot >= 0 && pressedSlot < 64) {
						Unit pressed = (Unit) WorldScene.findEntityById(targetId);
						if (pressed != null && pressed.team == 0) {
							for (int p = 0; p < 64; p++) {
								if (WorldScene.entityActive[p] != 1)
									continue;
								Unit u = (Unit) WorldScene.entities[p];
								if (!u.canBeTargeted(true))
									continue;
								if (u.unitType != pressed.unitType) {
									u.isMoving = false;
								} else {
									u.isMoving = true;
									selectionChanged = true;
									WorldScene.selectedTarget = 0;
								}
							}
						}
					}
					// Set even when no unit matched, so this press still cannot start a drag and
					// its release does nothing.
					actionPending = true;
				}
				cooldown = 0;
			}

			if (GameCanvas.isHeld(4112)) {
				// Each held frame the rectangle grows outward on all four sides and is clamped to
				// the map. Example: the drag starts with dragSpeed 3, so the following frames grow
				// each side by 4, 5, 6, 7, 8, 9, i.e. 39 pixels after six frames, then 9 per
				// frame.
				if (dragging) {
					if (++dragSpeed > 9)
						dragSpeed = 9;
					selectionRect[1] -= dragSpeed;
					if (selectionRect[1] < 0)
						selectionRect[1] = 0;
					selectionRect[0] -= dragSpeed;
					if (selectionRect[0] < 0)
						selectionRect[0] = 0;
					selectionRect[3] += dragSpeed;
					if (selectionRect[3] > MapInfo.maxY)
						selectionRect[3] = MapInfo.maxY;
					selectionRect[2] += dragSpeed;
					if (selectionRect[2] > MapInfo.maxX)
						selectionRect[2] = MapInfo.maxX;
				} else {
					// A drag begins on the seventh consecutive held frame (holdTime > 6) unless a
					// double press is pending or locked is set.
					holdTime++;
					if (!actionPending && holdTime > 6 && !locked) {
						dragging = true;
						dragSpeed = 3;
					}
				}
			} else if (++cooldown > 6) {
				// The cap keeps short from overflowing during long idle periods and keeps the
				// double-press test simple.
				cooldown = 6;
			}

			if (GameCanvas.wasReleased(4112)) {
				if (!actionPending) {
					// A drag always resolves to ACT_SELECT, so the rubber band is applied
					// regardless of what lies under the pointer.
					switch (resolveActionType()) {
					case ACT_SELECT:
						if (dragging) {
							// drag rubber band: select every owned unit inside the rect
							WorldScene.selectedTarget = 0;
							// Every active unit outside the rectangle, or not targetable, is
							// deselected, so the rectangle replaces the previous selection rather
							// than adding to it.
							for (int s = 0; s < 64; s++) {
								if (WorldScene.entityActive[s] != 1)
									continue;
								Unit u = (Unit) WorldScene.entities[s];
								if (u.canBeTargeted(true) && Background.overlapsRect(u.pathPoints, selectionRect)) {
									u.isMoving = true;
									selectionChanged = true;
								} else {
									u.isMoving = false;
								}
							}
							break;
						}
						// A tap on a unit clears the whole selection first, then selects only that
						// unit. A tap on a Building of unitType 0, 3/4 or 7/8/9 opens HUD screen 2
						// on tab 0, 1 or 2; other types do nothing.
						int targetSlot = targetId & 0xFFFF;
						if (targetSlot < 64) {
							for (int s = 0; s < 64; s++) {
								if (WorldScene.entityActive[s] == 1)
									((Unit) WorldScene.entities[s]).isMoving = false;
							}
							Unit selected = (Unit) WorldScene.findEntityById(targetId);
							if (selected != null) {
								selected.isMoving = true;
								selectionChanged = true;
								WorldScene.selectedTarget = 0;
							}
						} else if (targetSlot < 160) {
							Building selected = (Building) WorldScene.findEntityById(targetId);
							if (selected != null) {
								switch (selected.unitType) {
								case 0:
									Hud.setScreen(2, true);
									Hud.tab = 0;
									break;
								case 3:
								case 4:
									Hud.setScreen(2, true);
									Hud.tab = 1;
									break;
								case 7:
								case 8:
								case 9:
									Hud.setScreen(2, true);
									Hud.tab = 2;
									break;
								}
							}
						}
						break;
					case ACT_MOVE:
						if (!dragging) {
							// Each selected unit keeps its offset from the group centre, halved
							// until its Manhattan length is at most 64. Example: offset (100, 40)
							// gives (50, 20) then (25, 10), so the unit heads to the cursor plus
							// (25, 10).
							WorldScene.computeGroupCenter(-1, 0);
							for (int s = 0; s < 64; s++) {
								if (WorldScene.entityActive[s] != 1)
									continue;
								Unit u = (Unit) WorldScene.entities[s];
								if (!u.isMoving)
									continue;
								int dx = u.posX - WorldScene.centerX;
								int dy = u.posY - WorldScene.centerY;
								while (Math.abs(dx) + Math.abs(dy) > 64) {
									dx >>= 1;
									dy >>= 1;
								}
								// Order kind 2 gets the spread destination, while setOrderPoint
								// records the exact cursor point.
								u.setOrder(2, -1, dx + cursorX, dy + cursorY);
								u.setOrderPoint(cursorX, cursorY);
								u.pathVisible = true;
							}
						}
						break;
					case ACT_ATTACK:
					case ACT_POWER_ON:
					case ACT_POWER_OFF:
						// Same spread as a move, but order kind 3 also carries targetId and no
						// order point is set.
						if (!dragging) {
							WorldScene.computeGroupCenter(-1, 0);
							for (int s = 0; s < 64; s++) {
								if (WorldScene.entityActive[s] != 1)
									continue;
								Unit u = (Unit) WorldScene.entities[s];
								if (!u.isMoving)
									continue;
								int dx = u.posX - WorldScene.centerX;
								int dy = u.posY - WorldScene.centerY;
								while (Math.abs(dx) + Math.abs(dy) > 64) {
									dx >>= 1;
									dy >>= 1;
								}
								u.setOrder(3, targetId, dx + cursorX, dy + cursorY);
								u.pathVisible = true;
							}
						}
						break;
					case ACT_DEPLOY:
					case ACT_HEAL_START:
					case ACT_HEAL_STOP:
						if (!dragging) {
							Entity selected = WorldScene.findEntityById(targetId);
							if (selected != null) {
								// For a state 9 or 13 target only the first selected unit of type
								// 4 in slot order is ordered; for state 11 every selected unit
								// that canEnterBunker() is sent, with hasRoom() asked again before
								// each one.
								if (selected.state == 9 || selected.state == 13) {
									for (int s = 0; s < 64; s++) {
										if (WorldScene.entityActive[s] != 1)
											continue;
										Unit u = (Unit) WorldScene.entities[s];
										if (u.isMoving && u.unitType == 4) {
											u.setOrder(4, targetId, -1, -1);
											break;
										}
									}
								} else if (selected.state == 11) {
									Entity building = WorldScene.findEntityById(targetId);
									for (int s = 0; s < 64; s++) {
										if (WorldScene.entityActive[s] != 1)
											continue;
										Unit u = (Unit) WorldScene.entities[s];
										if (u.isMoving && u.canEnterBunker() && building.hasRoom()) {
											u.setOrder(4, targetId, -1, -1);
										}
									}
								}
							}
						}
						break;
					case ACT_RELOAD:
					case ACT_REPAIR:
						if (!dragging) {
							Entity selected = WorldScene.findEntityById(targetId);
							// Only one unit is ordered: with flag 4 the first selected type 6,
							// otherwise with flag 8 the first selected type 5 or 4.
							if (selected != null && selected.state == 6) {
								for (int s = 0; s < 64; s++) {
									if (WorldScene.entityActive[s] != 1)
										continue;
									Unit u = (Unit) WorldScene.entities[s];
									if (hasFlag(4)) {
										if (u.isMoving && u.unitType == 6) {
											u.setOrder(6, targetId, -1, -1);
											break;
										}
									} else if (hasFlag(8) && u.isMoving && (u.unitType == 5 || u.unitType == 4)) {
										u.setOrder(6, targetId, -1, -1);
										break;
									}
								}
							}
						}
						break;
					case ACT_SMASH:
						if (!dragging) {
							Entity selected = WorldScene.findEntityById(targetId);
							if (selected != null && selected.state == 11) {
								// No unit is ordered here; the target entity itself scatters its
								// slots.
								selected.scatterSlots();
							}
						}
						break;
					case ACT_GATHER:
						if (!dragging) {
							Entity selected = WorldScene.findEntityById(targetId);
							if (selected != null && selected.state == 11) {
								for (int s = 0; s < 64; s++) {
									if (WorldScene.entityActive[s] != 1)
										continue;
									Unit u = (Unit) WorldScene.entities[s];
									// Unlike the other orders, every matching unit is sent, not
									// just the first, and team 0 is checked explicitly.
									if (u.unitType == 10 && u.isMoving && u.team == 0) {
										u.setOrder(7, targetId, -1, -1);
									}
								}
							}
						}
						break;
					case ACT_STOP_HEAL:
						if (!dragging) {
							Entity selected = WorldScene.findEntityById(targetId);
							if (selected.state == 6) {
								for (int s = 0; s < 64; s++) {
									if (WorldScene.entityActive[s] != 1)
										continue;
									Unit u = (Unit) WorldScene.entities[s];
									// The first selected type 4 unit gets order kind 4 on the
									// state 6 target.
									if (u.isMoving && u.unitType == 4) {
										u.setOrder(4, targetId, -1, -1);
										break;
									}
								}
							}
						}
						break;
					}
				}
				// Reached on every release, including one whose action was skipped, so the next
				// press starts from a clean state.
				actionPending = false;
				holdTime = 0;
				dragging = false;
			}
		}

		// ---- aggregate the ability flags of the selected units
		flags = 0;
		// Recomputed from scratch each frame; when several type 5 units are selected, the highest
		// slot wins.
		focusId = -1;
		int teamFlag = 0;
		for (int s = 0; s < 64; s++) {
			if (WorldScene.entityActive[s] != 1)
				continue;
			Unit u = (Unit) WorldScene.getEntity(s);
			if (u == null || u.health <= 0 || !u.isMoving)
				continue;
			flags |= u.abilityFlags;
			if (u.unitType == 5)
				focusId = u.getId();
			// One bit per unit group, used below to decide commandMode.
			teamFlag |= (1 << u.group);
			selectionChanged = true;
		}
		// With skipCollision, bits 2 and 4 are dropped, so resolveActionType() never offers attack
		// via flag 2 or reload via flag 4.
		if (WorldScene.skipCollision) {
			flags &= ~2;
			flags &= ~4;
		}
		// alternate sprite set when only side 2 is selected
		int teams = 0;
		// Counts how many of groups 0..2 are present; bits for other groups are ignored. Example:
		// teamFlag 4 gives one group and mode 2, while teamFlag 5 gives two groups and mode 1.
		for (int s = 0; s < 3; s++)
			if ((teamFlag & (1 << s)) != 0)
				teams++;
		if (teams == 1 && (teamFlag & 4) != 0) {
			commandMode = 2;
			return;
		}
		commandMode = 1;
	}

	/** Paints the cursor sprite (or selection rectangle while dragging) at the pointer. */
	static void render(GraphicsWrapper gfx) {
		// Converts map coordinates to screen coordinates by removing the scroll and shifting below
		// the top bar.
		int screenX = cursorX - ViewportScroller.x;
		int screenY = GameMain.barHeight + cursorY - ViewportScroller.y;
		// While dragging, only a one-pixel dot at the pointer and the rectangle outline are drawn.
		if (dragging) {
			gfx.setColor(0x00FF00);
			gfx.drawLine(screenX, screenY, screenX, screenY);
			gfx.drawRect(selectionRect[0] - ViewportScroller.x,
					selectionRect[1] - ViewportScroller.y + GameMain.barHeight,
					selectionRect[2] - selectionRect[0], selectionRect[3] - selectionRect[1]);
			return;
		}
		int action = resolveActionType();
		Sprite sprite = ObjectTable.slots[13];
		int command = 4;
		// command is an animation index into sprite slot 13; commandMode 2 swaps the NO_MOVE, MOVE
		// and ATTACK animations to 34, 32 and 33.
		switch (action) {
		case ACT_NONE:
			command = 4;
			break;
		case ACT_SELECT:
			command = 5;
			break;
		case ACT_NO_MOVE:
			command = commandMode == 2 ? 34 : 8;
			break;
		case ACT_MOVE:
			command = commandMode == 2 ? 32 : 6;
			break;
		case ACT_ATTACK:
			command = commandMode == 2 ? 33 : 7;
			break;
		case ACT_DEPLOY:
			command = 9;
			break;
		case ACT_RELOAD:
		case ACT_HEAL_STOP:
			command = 13;
			break;
		case ACT_REPAIR:
			command = 12;
			break;
		case ACT_CHANGE:
			// The change action picks its animation from the HUD's actionKind, with 14 for any
			// value outside 1..5.
			switch (Hud.actionKind) {
			case 1:
				command = 16;
				break;
			case 2:
				command = 15;
				break;
			case 3:
				command = 17;
				break;
			case 4:
				command = 19;
				break;
			case 5:
				command = 18;
				break;
			default:
				command = 14;
				break;
			}
			break;
		case ACT_SMASH:
			command = 10;
			break;
		case ACT_GATHER:
			command = 10;
			break;
		case ACT_RETURN_CARGO:
			command = 14;
			if (Hud.actionKind == 4)
				command = 20;
			break;
		case ACT_HEAL_START:
			command = 11;
			break;
		case ACT_POWER_ON:
			command = 2;
			break;
		case ACT_POWER_OFF:
			command = 3;
			break;
		case ACT_DEMOLISH:
			command = 21;
			break;
		case ACT_STOP_HEAL:
			command = 11;
			break;
		case ACT_RETRACT:
			command = 35;
			break;
		}
		// A new command restarts its animation at frame 0; otherwise frameTicks counts calls until
		// the current frame's duration, then the frame advances and wraps. Example: with three
		// frames of duration 2, frames go 0, 0, 1, 1, 2, 2, 0.
		if (command != lastCommand) {
			lastCommand = command;
			frame = 0;
			frameTicks = 0;
		} else if (++frameTicks >= sprite.frameDuration(lastCommand, frame)) {
			frame = (frame + 1) % sprite.frameCount(lastCommand);
			frameTicks = 0;
		}
		if (command >= 0)
			sprite.drawFrame(lastCommand, frame, screenX, screenY, 0);
	}

	/**
	 * Moves the cursor by the current velocity vector, with simple acceleration
	 * when a direction is held. Velocity is halved when reversing direction and
	 * when no direction is held.
	 */
	static void moveCursor() {
		// Holding mask 2052 decreases X and mask 8200 increases it. From rest the speed runs 3, 6,
		// ... 24, then caps at 26 on the ninth frame. On reversal, velocity 20 becomes 20 / 2 - 3
		// = 7 in the new frame.
		if (GameCanvas.isHeld(2052)) {
			if (velocityX > 0)
				velocityX /= 2;
			velocityX -= 3;
			if (velocityX < -26)
				velocityX = -26;
		} else if (GameCanvas.isHeld(8200)) {
			if (velocityX < 0)
				velocityX /= 2;
			velocityX += 3;
			if (velocityX > 26)
				velocityX = 26;
		} else {
			// Integer halving toward zero stops the pointer within a few frames: 26, 13, 6, 3, 1,
			// 0.
			velocityX /= 2;
		}

		// Mask 513 decreases Y and mask 32770 increases it, with the same rules as the X axis.
		if (GameCanvas.isHeld(513)) {
			if (velocityY > 0)
				velocityY /= 2;
			velocityY -= 3;
			if (velocityY < -26)
				velocityY = -26;
		} else if (GameCanvas.isHeld(32770)) {
			if (velocityY < 0)
				velocityY /= 2;
			velocityY += 3;
			if (velocityY > 26)
				velocityY = 26;
		} else {
			velocityY /= 2;
		}
		if (velocityX > 0) {
			cursorX += velocityX;
			if (cursorX > MapInfo.maxX)
				cursorX = MapInfo.maxX;
		} else if (velocityX < 0) {
			cursorX += velocityX;
			if (cursorX < 0)
				cursorX = 0;
		}
		if (velocityY > 0) {
			cursorY += velocityY;
			if (cursorY > MapInfo.maxY)
				cursorY = MapInfo.maxY;
		} else if (velocityY < 0) {
			cursorY += velocityY;
			// The top limit follows the camera's scroll, so the pointer cannot rise above the
			// visible area's top offset.
			if (cursorY < GameMain.topOffset + ViewportScroller.y)
				cursorY = GameMain.topOffset + ViewportScroller.y;
		}
	}

	// keeps the cursor inside the bounds moveCursor() enforces (after a camera jump)
	static void clamp() {
		if (cursorX > MapInfo.maxX)
			cursorX = MapInfo.maxX;
		if (cursorX < 0)
			cursorX = 0;
		if (cursorY > MapInfo.maxY)
			cursorY = MapInfo.maxY;
		if (cursorY < GameMain.topOffset + ViewportScroller.y)
			cursorY = GameMain.topOffset + ViewportScroller.y;
	}

	/**
	 * Scans entities overlapping the cursor rectangle and picks the nearest
	 * valid one into {@link #targetId}. Units are scanned first; each later
	 * group is only scanned while nothing has been found.
	 */
	static void findTarget() {
		// While dragging, the grown rectangle is kept and hit-tests against it instead of the 8x8
		// box.
		if (!dragging)
			selectionRect = Background.buildRect(selectionRect, cursorX - 4, cursorY - 4, 8, 8);

		int nearest = -1;
		targetId = -1;
		boolean canSelect = true;
		// Under fog, an unrevealed point skips units, state 7/9 objects and buildings; state 11,
		// 13 and 10 objects are still scanned below.
		if (GameMain.fogEnabled)
			canSelect = WorldScene.isRevealed(cursorX, cursorY);

		if (canSelect) {
			// units
			for (int s = 0; s < 64; s++) {
				if (WorldScene.entityActive[s] != 1)
					continue;
				Unit u = (Unit) WorldScene.entities[s];
				// The argument flips with selectionChanged, so which units are targetable depends
				// on whether anything is selected.
				if (!u.canBeTargeted(!selectionChanged))
					continue;
				if (Background.overlapsRect(u.pathPoints, selectionRect) && u.canMove) {
					// Manhattan distance from the pointer; the strict comparison keeps the lower
					// slot on a tie.
					int distance = Math.abs(u.posX - cursorX) + Math.abs(u.posY - cursorY);
					if (nearest < 0 || nearest > distance) {
						nearest = distance;
						targetId = u.getId();
					}
				}
			}
			if (targetId >= 0) {
				((Unit) WorldScene.findEntityById(targetId)).showBar = true;
			}

			// objects of state 7 or 9
			if (targetId < 0) {
				// Slots 160..415 hold non-unit entities; flags 0x400 or 0x10 exclude one from
				// targeting.
				for (int s = 160; s < 416; s++) {
					if (WorldScene.entityActive[s] == 1) {
						Entity e = WorldScene.entities[s];
						if ((e.flags & 0x400) != 0 || (e.flags & 0x10) != 0) {
							continue;
						}
						if (e.state == 7 || e.state == 9) {
							int[] bounds = e.computeBounds();
							int[] box = null;
							if (Background.overlapsRect(bounds, selectionRect)) {
								int distance = Math.abs(e.posX - cursorX) + Math.abs(e.posY - cursorY);
								if (nearest < 0 || nearest > distance) {
									nearest = distance;
									targetId = e.getId();
								}
							}
						}
					}
					if (targetId >= 0) {
						Entity target = WorldScene.findEntityById(targetId);
						if (target != null && target.state == 13) {
							target.params[4] = 1;
						}
					}
				}
			}

			// missiles
			if (targetId < 0) {
				for (int s = 64; s < 160; s++) {
					if (WorldScene.entityActive[s] != 1)
						continue;
					Building m = (Building) WorldScene.entities[s];
					boolean want;
					// Dead buildings and those with flag 0x10 are never wanted. With no selection
					// only team 0 qualifies. With a selection, team 1 with flag 0x8000 is skipped,
					// and otherwise flag 0x400 excludes.
					if (m.health <= 0) {
						want = false;
					} else if ((m.flags & 0x10) != 0) {
						want = false;
					} else if (!selectionChanged) {
						want = m.team == 0;
					} else if (m.team == 1 && (m.flags & 0x8000) != 0) {
						want = false;
					} else {
						want = (m.flags & 0x400) == 0;
					}
					// Buildings are tested against their hitBox, while the other entity groups use
					// computeBounds().
					if (want && Background.overlapsRect(m.hitBox, selectionRect) && m.canMove) {
						int distance = Math.abs(m.posX - cursorX) + Math.abs(m.posY - cursorY);
						if (nearest < 0 || nearest > distance) {
							nearest = distance;
							targetId = m.getId();
						}
					}
				}
				if (targetId >= 0) {
					((Building) WorldScene.findEntityById(targetId)).showBar = true;
				}
			}
		}
		// objects of state 11, 13 or 10
		if (targetId < 0) {
			for (int s = 160; s < 416; s++) {
				if (WorldScene.entityActive[s] == 1) {
					Entity e = WorldScene.entities[s];
					if ((e.flags & 0x400) != 0 || (e.flags & 0x10) != 0) {
						continue;
					}
					if (e.state == 11 || e.state == 13 || e.state == 10) {
						int[] bounds = e.computeBounds();
						int[] box = null;
						if (Background.overlapsRect(bounds, selectionRect)) {
							int distance = Math.abs(e.posX - cursorX) + Math.abs(e.posY - cursorY);
							if (nearest < 0 || nearest > distance) {
								nearest = distance;
								targetId = e.getId();
							}
						}
					}
				}
				// Sets params[4] to 1 on a chosen state 13 entity; the check runs after each slot,
				// not once after the loop.
				if (targetId >= 0) {
					Entity target = WorldScene.findEntityById(targetId);
					if (target != null && target.state == 13) {
						target.params[4] = 1;
					}
				}
			}
		}

	}

	/** Passes the current {@code selectedTarget} to {@code WorldScene.regroupSelected}. */
	static void commitSelection() {
		WorldScene.regroupSelected(WorldScene.selectedTarget);
	}

	/** Refreshes {@code selectionChanged} and spawns an effect at the cursor for a valid selected target. */
	static void updateSelection() {
		selectionChanged = WorldScene.selectGroup(WorldScene.selectedTarget);
		// Values 0 and -1 produce no marker; otherwise the marker kind is 70 plus the value, e.g.
		// selectedTarget 3 spawns kind 73.
		if (WorldScene.selectedTarget != 0 && WorldScene.selectedTarget != -1)
			if (WorldScene.findEntityById(WorldScene.getTargetSlot(WorldScene.selectedTarget)) != null) {
				WorldScene.spawnMarker(0, cursorX, cursorY, 71 + WorldScene.selectedTarget - 1);
			}
	}

	/**
	 * Resolves what a pointer release means given the current context (drag
	 * state, HUD sub-screen, terrain under the cursor, current selection and
	 * target entity). Returns one of the ACT_* constants.
	 */
	static int resolveActionType() {
		if (dragging)
			return ACT_SELECT;
		// dedicated sub-screen actions
		if (Hud.screen == 2) {
			// An own state 6 building whose unitType is not 0 can be demolished; anything else,
			// including no target, gives RETRACT.
			if (Hud.subState == 5) {
				Entity target = WorldScene.findEntityById(targetId);
				if (target != null && target.state == 6) {
					Building building = (Building) target;
					if (building.unitType != 0 && building.team == 0) {
						return ACT_DEMOLISH;
					}
				}
				return ACT_RETRACT;
			}
			if (Hud.subState == 3) {
				if (WorldScene.skipCollision && MapInfo.terrainAt(cursorX, cursorY) == 3
						&& Hud.actionKind == 4) {
					return ACT_NO_MOVE;
				}
				if (GameMain.fogEnabled && !WorldScene.isRevealed(cursorX, cursorY)) {
					return ACT_NO_MOVE;
				}
				return ACT_CHANGE;
			}
			// Same checks as sub-state 3, plus terrain above 4 blocks the action.
			if (Hud.subState == 4) {
				if (WorldScene.skipCollision && MapInfo.terrainAt(cursorX, cursorY) == 3
						&& Hud.actionKind == 4) {
					return ACT_NO_MOVE;
				}
				if (GameMain.fogEnabled && !WorldScene.isRevealed(cursorX, cursorY)) {
					return ACT_NO_MOVE;
				}
				if (MapInfo.terrainAt(cursorX, cursorY) > 4)
					return ACT_NO_MOVE;
				return ACT_RETURN_CARGO;
			}
		}
		// general actions
		if (!selectionChanged) {
			if (GameMain.fogEnabled && !WorldScene.isRevealed(cursorX, cursorY))
				return ACT_NO_MOVE;
			return (targetId >= 0) ? ACT_SELECT : ACT_NONE;
		} else {
			// Unrevealed ground ignores targetId and is treated as empty ground: terrain above 4,
			// or terrain 3 with skipCollision, blocks the move.
			if (GameMain.fogEnabled && !WorldScene.isRevealed(cursorX, cursorY)) {
				if (MapInfo.terrainAt(cursorX, cursorY) > 4)
					return ACT_NO_MOVE;
				if (WorldScene.skipCollision && MapInfo.terrainAt(cursorX, cursorY) == 3)
					return ACT_NO_MOVE;
				return ACT_MOVE;
			} else {
				Entity target = WorldScene.findEntityById(targetId);
				if (target == null) {
					if (MapInfo.terrainAt(cursorX, cursorY) > 4)
						return ACT_NO_MOVE;
					if (WorldScene.skipCollision && MapInfo.terrainAt(cursorX, cursorY) == 3)
						return ACT_NO_MOVE;
					return ACT_MOVE;
				} else {
					switch (target.state) {
					case 5:
						Unit targetUnit = (Unit) target;
						// For a unit target: own units are selected, team 2 is moved to, and
						// otherwise the target's 0x100 ability and the selection's flags 512 and 1
						// decide between attack, power toggle and move.
						if (targetUnit.team == 0) {
							return ACT_SELECT;
						}
						if (targetUnit.team == 2) {
							if (MapInfo.terrainAt(cursorX, cursorY) > 4)
								return ACT_NO_MOVE;
							return ACT_MOVE;
						} else if ((targetUnit.abilityFlags & 0x100) != 0) {
							if (hasFlag(2)) {
								if (WorldScene.skipCollision)
									return ACT_NO_MOVE;
								return ACT_ATTACK;
							}
							if (MapInfo.terrainAt(cursorX, cursorY) > 4)
								return ACT_NO_MOVE;
							if (WorldScene.skipCollision
									&& MapInfo.terrainAt(cursorX, cursorY) == 3) {
								return ACT_NO_MOVE;
							}
							return ACT_MOVE;
						} else if (hasFlag(512)) {
							// focusId comes from update(). Within that unit's moveRange, as
							// Manhattan distance, and reachable by MapInfo.canReach, the action
							// toggles: POWER_OFF if that unit already targets this entity, else
							// POWER_ON.
							Unit selected = (Unit) WorldScene.findEntityById(focusId);
							int distance = Math.abs(selected.posX - targetUnit.posX)
									+ Math.abs(selected.posY - targetUnit.posY);
							if (distance < selected.moveRange && MapInfo.canReach(selected, target, 10)) {
								if (selected.targetId == target.getId()) {
									return ACT_POWER_OFF;
								}
								return ACT_POWER_ON;
							} else {
								return ACT_ATTACK;
							}
						} else if (hasFlag(1)) {
							if (WorldScene.skipCollision)
								return ACT_NO_MOVE;
							return ACT_ATTACK;
						} else {
							if (MapInfo.terrainAt(cursorX, cursorY) > 4)
								return ACT_NO_MOVE;
							if (WorldScene.skipCollision
									&& MapInfo.terrainAt(cursorX, cursorY) == 3) {
								return ACT_NO_MOVE;
							}
							return ACT_MOVE;
						}
					case 6:
						Building building = (Building) target;
						if (building.team == 0) {
							// Flag 128 on a damaged own building other than types 5 and 6 gives
							// STOP_HEAL instead of a plain select.
							if (hasFlag(128) && building.health < building.maxHealth && building.unitType != 5
									&& building.unitType != 6) {
								return ACT_STOP_HEAL;
							}
							return ACT_SELECT;
						} else if (building.team == 2) {
							return ACT_NONE;
						} else if (building.unitType != 5 && building.unitType != 6) {
							if (hasFlag(4))
								return ACT_RELOAD;
							if (hasFlag(8) && WorldScene.cooldowns[1][building.unitType] == 0)
								return ACT_REPAIR;
						}
						if (hasFlag(2))
							return ACT_ATTACK;
						if (MapInfo.terrainAt(cursorX, cursorY) > 4)
							return ACT_NO_MOVE;
						if (WorldScene.skipCollision && MapInfo.terrainAt(cursorX, cursorY) == 3) {
							return ACT_NO_MOVE;
						}
						return ACT_MOVE;
					case 7:
						if (hasFlag(16)) {
							return ACT_ATTACK;
						} else if (MapInfo.terrainAt(cursorX, cursorY) > 4) {
							return ACT_NO_MOVE;
						} else if (WorldScene.skipCollision && MapInfo.terrainAt(cursorX, cursorY) == 3) {
							return ACT_NO_MOVE;
						} else {
							return ACT_MOVE;
						}
					case 9:
						if (hasFlag(128)) {
							// With flag 128, a state 9 target starts healing when
							// anyTargetActive() returns 1, and otherwise stops it.
							if (target.anyTargetActive() == 1) {
								return ACT_HEAL_START;
							}
							return ACT_HEAL_STOP;
						}
						return ACT_NO_MOVE;
					case 11:
						// For a state 11 target: matchesKind(0) picks deploy when there is room,
						// smash when it carries something, and otherwise NO_MOVE. Other kinds
						// allow gather, attack or move.
						if (target.matchesKind(0)) {
							if (hasFlag(64) && target.hasRoom()) {
								return ACT_DEPLOY;
							} else if (target.hasCarried()) {
								return ACT_SMASH;
							} else {
								return ACT_NO_MOVE;
							}
						} else if (hasFlag(1024) && target.hasCarried()) {
							return ACT_GATHER;
						} else if (hasFlag(32)) {
							return ACT_ATTACK;
						} else if (MapInfo.terrainAt(cursorX, cursorY) > 4) {
							return ACT_NO_MOVE;
						} else {
							return ACT_MOVE;
						}
					case 13:
						// params[1] decides: 1 attacks, 0 blocks, any other value deploys only
						// with flag 128.
						short group = target.params[1];
						if (group == 1) {
							return ACT_ATTACK;
						} else if (group == 0) {
							return ACT_NO_MOVE;
						} else if (hasFlag(128)) {
							return ACT_DEPLOY;
						} else {
							return ACT_NO_MOVE;
						}
					default:
						if (MapInfo.terrainAt(cursorX, cursorY) > 4) {
							return ACT_NO_MOVE;
						} else if (WorldScene.skipCollision && MapInfo.terrainAt(cursorX, cursorY) == 3) {
							return ACT_NO_MOVE;
						} else {
							return ACT_MOVE;
						}
					}
				}
			}
		}
	}

	/**
	 * Reads flags as last computed at the end of update(), so release handling inside update()
	 * sees the previous frame's selection flags.
	 */
	private static boolean hasFlag(int bit) {
		return (flags & bit) != 0;
	}
}
