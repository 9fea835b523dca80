/*
 * Models every object in the game world as one class whose behaviour is picked by the integer
 * state. Each entry point (setState, readFrom, prepareAction, startAction, update, draw, onHit,
 * onInteract) switches on that state. State 5 is cast to Unit and state 6 to Building, and the
 * other kinds are handled inline: timed effects, ownable objects, carriers, projectiles, trails
 * and air strikes. setState must run first because it allocates the per-state params and slots
 * arrays that readFrom, prepareAction and startAction then fill, resolve and start; after that,
 * update runs once per tick and draw once per frame. Animation is driven by animSet, animFrame,
 * animStep and animTimer against the shared ObjectTable sprite sheets, and entities reach each
 * other through the WorldScene pool by id or by pool index, with several kinds also claiming
 * LevelData records that they release on removal.
 */
package unnamed;

import java.io.IOException;

public class Entity {
    /**
     * Low three bits of flags, passed as the last argument to the sprite draw in render,
     * drawSprite and the state 14 branch; higher flag bits never reach the sprite.
     */
    final static int EF_SHEET_MASK = 7;
    /**
     * When set, update returns at once, so the entity neither animates nor runs any of its state
     * logic.
     */
    final static int EF_FROZEN = 0x8;
    /**
     * When set, draw returns at once; the state 6 branch of update sets this bit on a building's
     * target entity to hide it while the building is hidden under fog.
     */
    final static int EF_NO_COLLIDE = 0x10;
    /**
     * Set by advanceAnim when the animation runs past its last step, and cleared by setAnimFrame
     * and by the next advanceAnim call that runs, so isAnimDone sees it for one tick on a looping
     * animation.
     */
    final static int EF_PAUSED = 0x20;
    /**
     * The default branch of update advances the animation only when this bit is set and animSet is
     * not negative.
     */
    final static int EF_RENDERED = 0x80;
    /**
     * A state 2 effect with this bit removes itself from the world once its animation is done;
     * spawnShot sets it through its flags value of 512.
     */
    final static int EF_NO_LOOP = 0x200;

    /**
     * Shared counter behind newId, kept in the range 0 to 4095.
     */
    private static short nextId = 0;
    /**
     * Label and wrapped-line buffer shared by all entities; drawOverlay reloads the label and
     * rewraps it into tooltipLines on each call, so neither keeps anything meaningful between
     * calls.
     */
    private static Label tooltip;
    private static short[] tooltipLines = new short[128];

    /**
     * Together with idLow, forms the 32-bit id returned by getId. idLow on its own is also the
     * entity's WorldScene pool index, which is why other entities store idLow and later pass it to
     * WorldScene.getEntity.
     */
    short idHigh;
    short idLow;
    /**
     * Behaviour selector; reset sets it to -1, the only value releaseState returns on without
     * doing anything.
     */
    int   state;
    /**
     * Loaded as the first short of each saved record and zeroed by releaseState.
     */
    int   tick;
    /** render flags (EF_*) */
    int   flags;
    /**
     * World pixel coordinates; the screen position is the world position minus ViewportScroller,
     * plus GameMain.barHeight on y unless flag 0x2000 is set.
     */
    int   posX;
    int   posY;
    /**
     * One of the eight directions 0 to 7 returned by directionOf, used to pick sprite frames and
     * by the turning logic.
     */
    byte  direction;
    int   phase;
    /**
     * Per-state sub-mode. setState resets it to -1, state 7 negates it when triggered, and the
     * strike states use it as a step counter.
     */
    int   mode;
    /**
     * General per-state tick counter, counting up or down depending on the state.
     */
    int   delay;
    /**
     * Per-state shorts, sized by setState or replaced outright by setKind and startProjectile for
     * trail entities; reset leaves it null.
     */
    short[] params;

    /**
     * Per-state ints; setState allocates them only for states 2, 10, 11, 106 and 112.
     */
    private int[] slots;
    /**
     * Vertical offset in pixels of the tooltip above the entity, set per state in drawOverlay.
     */
    private int cooldown;
    /**
     * Label id loaded into the tooltip by drawOverlay. It is kept between calls, so state 9 reuses
     * the previous id when neither partner slot is filled.
     */
    private int modelId;

    /** current animation set (ObjectTable slot, -1 = none) */
    int animSet;
    /** current animation within animSet */
    int animFrame;
    /** current frame index within the animation */
    int animStep;

    /**
     * Ticks left on the current animation step; 0 stops advanceAnim entirely and makes isAnimDone
     * report true.
     */
    int animTimer;

    /**
     * Pre-increments and masks to 12 bits, so ids run 1, 2 … 4095 and then wrap to 0; for example,
     * nextId 4095 gives 4096 & 0xfff = 0.
     */
    protected static short newId() {
        return nextId = (short) (nextId + 1 & 0xfff);
    }

    /**
     * A new entity starts in state 0 rather than the -1 that reset uses, so a later setState(0) on
     * it skips the reset and allocates nothing.
     */
    public Entity(int id) {
        idLow = (short) id;
        state = 0;
        tick = 0;
        flags = 0;
        posX = 0;
        posY = 0;
        phase = 0;
        delay = 0;
        slots = null;
        params = null;
        animSet = 0;
        animFrame = 0;
        animStep = 0;
        animTimer = 0;
        direction = 0;
        cooldown = 0;
        modelId = 0;
    }

    /**
     * Clears every field, including both arrays, and sets state -1, so the next setState with any
     * real state sees a change and reallocates.
     */
    public final void reset() {
        state = -1;
        tick = 0;
        flags = 0;
        posX = 0;
        posY = 0;
        phase = 0;
        delay = 0;
        slots = null;
        params = null;
        animSet = 0;
        animFrame = 0;
        animStep = 0;
        animTimer = 0;
        direction = 0;
        cooldown = 0;
        modelId = 0;
    }

    /**
     * Reallocates the per-state arrays only when the state actually changes. Calling it again with
     * the current state keeps params and slots, but mode, animSet and flags are still cleared
     * below.
     */
    public final void setState(int newState) {
        if (this.state != newState) {
            reset();
            switch (newState) {
                // slots[0] holds a LevelData slot (-1 for none) and slots[1] the ticks to wait
                // before showing, both overwritten by setup.
                case 2:
                    this.slots = new int[2];
                    this.slots[0] = -1;
                    this.slots[1] = 0;
                    break;
                case 9:
                    this.params = new short[2];
                    break;
                case 10:
                    this.slots = new int[1];
                    break;
                // Carrier layout: slots 0 to 7 hold passenger ids and slots 8 to 15 their former
                // groups, since absorb writes slots[i + 8]; this fits while the capacity in
                // params[5] is at most 8.
                case 11:
                    this.params = new short[6];
                    this.slots = new int[16];
                    break;
                case 13:
                    this.params = new short[5];
                    this.params[4] = 0;
                    break;
                case 103:
                    // Projectile layout of sixteen shorts, filled by configure.
                    this.params = new short[16];
                    break;
                case 104:
                    this.params = new short[2];
                    break;
                case 105:
                    this.params = new short[4];
                    break;
                // slots[0] is the step, slots[1] counts lingering ticks, slots[2] the drop height,
                // slots[3] the fall speed, slots[4] is set by startOrbitalStrike and the blast,
                // and slots[5] the LevelData slot.
                case 106:
                    this.slots = new int[6];
                    break;
                case 109:
                    this.params = new short[6];
                    break;
                // Strike aircraft layout, filled by startCarpetBombing or startRocketStrike.
                case 110:
                case 111:
                    this.params = new short[16];
                    break;
                // slots[0] is the countdown, slots[1] the number of chosen units, then that many
                // unit ids, as filled by chooseTargets; the size comes from the same animation
                // value chooseTargets stores in slots[1].
                case 112:
                    this.slots = new int[2 + WorldScene.getAnimValue(2, 3)];
                    break;
                case 113:
                    this.params = new short[6];
                    break;
                case 114:
                    this.params = new short[3];
                    break;
                case 115:
                    this.params = new short[8];
                    break;
                default:
                    break;
            }
        }
        // Applied even when the state is unchanged; animSet -1 keeps render from drawing anything
        // until the kind sets an animation set.
        this.state = newState;
        this.mode = -1;
        this.animSet = -1;
        this.flags = 0;
    }

    /**
     * Ends the current state's hold on the world. State 5 hands over to Unit; state 6 removes the
     * building's target entity and restores the collision map under it. Every other state only
     * clears tick.
     */
    public final void releaseState() {
        if (this.state == -1) {
            return;
        }
        tick = 0;
        switch (this.state) {
            case 5:
                ((Unit) this).onReleased();
                break;
            case 6: {
                Building missile = (Building) this;
                WorldScene.removeEntityById(missile.targetId);
                missile.targetId = -1;
                missile.homingId = -1;
                if (!WorldScene.skipCollision) {
                    missile.setBuildZone(false);
                }
                // fillCollision's last argument is 6 for unitType 2, 1 for unitType 5 or 6 while
                // skipCollision is set, and 0 otherwise.
                int variant = 0;
                if (missile.unitType == 2) {
                    variant = 6;
                }
                // veteranLevel 1 shifts the collision shape index by 10, so a level-1 type 3
                // building uses shape 13.
                int veteranOffset = 0;
                if (missile.veteranLevel == 1) {
                    veteranOffset = 10;
                }
                if (WorldScene.skipCollision && (missile.unitType == 6 || missile.unitType == 5)) {
                    variant = 1;
                }
                WorldScene.fillCollision(missile.posX, missile.posY, veteranOffset + missile.unitType, variant);
                WorldScene.clearUnitsOfType(1);
                WorldScene.clearUnitsOfType(0);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Reads one saved record in a fixed order: tick, x and y as shorts, then the per-state fields.
     * The arrays written here must already exist, so setState has to run before this.
     */
    public final void readFrom(PackedResourceStream d) throws IOException {
        tick = d.readShort();
        // Goes through setPosition rather than assigning directly, so a unit reports the move to
        // Triggers.
        setPosition(d.readShort(), d.readShort());
        switch (this.state) {
            case 0:
            case 1:
                animSet = d.read();
                animFrame = d.read();
                // ORed rather than assigned, so any bits already in flags are kept.
                flags |= d.read();
                phase = d.read();
                if (this.state == 1) {
                    animStep = d.read();
                    return;
                }
                break;
            case 2:
                animSet = d.read();
                animFrame = d.read();
                flags |= d.read();
                phase = d.read();
                return;
            case 5:
                ((Unit) this).readState(d);
                return;
            case 6: {
                Building missile = (Building) this;
                missile.unitType = (byte) d.read();
                missile.team = (byte) d.read();
                missile.veteranLevel = (byte) d.read();
                return;
            }
            case 7:
                // The stored mode becomes the blast multiplier: onHit negates it and update later
                // deals -mode * (100 - dist).
                mode = d.read();
                return;
            case 8:
                mode = d.read();
                flags |= d.read();
                return;
            case 9:
                this.params[0] = d.readShort();
                this.params[1] = d.readShort();
                return;
            case 10:
                // Only the low 16 bits of the int are kept.
                this.slots[0] = d.readInt() & 0xffff;
                return;
            case 11:
                // The stored byte is one more than params[0], and startAction shows frame 1 +
                // params[0]; for example, a stored 3 gives params[0] = 2 and frame 3.
                this.params[0] = (short) ((d.read() & 0xff) - 1);
                this.animSet = 1;
                this.phase = 3;
                // params[5] is the seat capacity; params[2] and params[3] both start at the read
                // value, as current and maximum hit points.
                this.params[5] = (short) (d.read() & 0xff);
                this.params[2] = this.params[3] = d.readShort();
                // Five passenger tags, which startAction resolves into entities and absorbs.
                for (int i = 0; i < 5; i++) {
                    this.slots[i] = d.readShort();
                }
                return;
            case 13:
                // Both bytes are sign-extended by the byte cast. params[0] is the kind and
                // params[1] the owner, with 2 meaning none. params[2] is maximum and params[3]
                // current hit points, the reverse of the state 11 layout.
                this.params[0] = (byte) d.read();
                this.params[1] = (byte) d.read();
                this.params[2] = this.params[3] = (short) d.readShort();
                break;
            default:
                break;
        }
    }

    /**
     * Second load step: resolves saved references and sets the resting animation set before
     * startAction picks frames.
     */
    public final void prepareAction() {
        switch (this.state) {
            case 5:
                ((Unit) this).loadFromTable();
                return;
            case 6:
                ((Building) this).initFootprint();
                return;
            case 7:
                this.phase = 3;
                this.animSet = 14;
                return;
            case 8:
                this.animSet = 4;
                this.phase = 2;
                return;
            case 9:
                // params 0 and 1 hold partner tags from readFrom. Each is replaced by the pool
                // index of the state-8 entity with that tag, so later getEntity calls can use it;
                // -1 means no partner.
                for (int j = 0; j <= 1; j++) {
                    if (this.params[j] != -1) {
                        Entity part = WorldScene.findEntityByTag(8, this.params[j]);
                        this.params[j] = part.idLow;
                    }
                }
                this.animSet = 4;
                this.phase = 2;
                return;
            case 10:
                this.animSet = 1;
                this.phase = 3;
                // Marks this entity's footprint in the collision map with shape 22.
                WorldScene.stampCollision(this.posX, this.posY, 22);
                return;
            case 11:
                // Starts with 0 carried and owner 2, the value matchesKind treats as belonging to
                // nobody.
                this.params[4] = 0;
                this.params[1] = 2;
                return;
            case 13:
                // params[4] is the health-bar flag that draw clears after each frame.
                this.params[4] = 0;
                this.animSet = 1;
                this.phase = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Third load step: picks the starting frame and links saved references, using the arrays
     * filled by readFrom.
     */
    public final void startAction() {
        switch (this.state) {
            case 2:
                return;
            case 5:
                ((Unit) this).enterWorld();
                return;
            case 6:
                ((Building) this).initStats();
                return;
            case 8: {
                // Clears mode first because changeMode returns early when asked for the current
                // mode; this way the mode read from the stream is actually applied.
                int old = this.mode;
                this.mode = -1;
                changeMode(old, false);
                return;
            }
            case 9:
                setAnimFrame(2);
                return;
            case 10:
                setAnimFrame(0);
                return;
            case 11:
                // Frame 1 + params[0] is the empty look; absorb switches to the loaded frame 1 +
                // params[0] + 6.
                setAnimFrame(1 + this.params[0]);
                for (int i = 0; i < 5; i++) {
                    int id = this.slots[i];
                    // Each seat is emptied before absorb runs, so absorb finds free seats from
                    // index 0. Passengers whose tag no longer resolves are simply dropped.
                    this.slots[i] = -1;
                    Entity passenger;
                    if ((passenger = WorldScene.findEntityByTag(5, id)) != null) {
                        absorb(passenger);
                    }
                }
                // Seats 5 to 7 are not saved, so they are marked empty too.
                for (int i = 5; i < 8; i++) {
                    this.slots[i] = -1;
                }
                return;
            case 13:
                playAnim();
                // Registers the object under its kind and owner; onHit removes this entry and
                // onInteract moves it to the new owner.
                WorldScene.addBucket(13, this.params[0], this.params[1]);
                break;
            default:
                break;
        }
    }

    /**
     * Runs one tick of the state's behaviour; frozen entities are skipped entirely.
     */
    public final void update() {
        if ((this.flags & EF_FROZEN) != 0) {
            return;
        }
        switch (this.state) {
            case 2: {
                // slots[1] counts hidden ticks. For example, setup with a wait of 3 stays hidden
                // for four ticks (3, 2, 1, 0) and restarts the animation on the tick it reads 0;
                // draw renders it only once the counter is negative.
                int light = this.slots[0];
                int wait;
                if ((wait = this.slots[1]) >= 0) {
                    if (wait == 0) {
                        setAnimFrame(this.animFrame);
                    }
                    wait--;
                } else {
                    // While visible, the linked LevelData value at offset 5 falls by 15 per tick
                    // while it is positive, and the cue is played again after each change.
                    if (light > 0) {
                        if (LevelData.levelData[light + 5] > 0) {
                            LevelData.levelData[light + 5] -= 15;
                        }
                        LevelData.playCue(light, false);
                    }
                    advanceAnim();
                    // Only effects with EF_NO_LOOP end; their LevelData value is zeroed before
                    // removal.
                    if ((this.flags & EF_NO_LOOP) != 0 && isAnimDone()) {
                        if (light > 0) {
                            LevelData.levelData[light + 5] = 0;
                            LevelData.playCue(light, false);
                        }
                        WorldScene.removeEntity(this);
                    }
                }
                this.slots[1] = wait;
                return;
            }
            case 5:
                ((Unit) this).updateState();
                return;
            case 6: {
                Building u = (Building) this;
                // Visibility: team-0 buildings are always visible, and others need visibilityOf of
                // their step-0 bounds to reach 40.
                if (u.team == 0) {
                    u.canMove = true;
                } else if (WorldScene.visibilityOf(u.computeBoundsAt()) >= 40) {
                    u.canMove = true;
                } else {
                    u.canMove = false;
                }
                // The target entity gets bit 0x10, which makes draw skip it, whenever the building
                // is hidden under fog or carries that bit itself; under fog a visible building
                // clears it.
                if (u.targetId > 0) {
                    Entity target = WorldScene.findEntityById(u.targetId);
                    if (GameMain.fogEnabled) {
                        if (u.canMove) {
                            target.flags &= ~0x10;
                        } else {
                            target.flags |= 0x10;
                        }
                    }
                    if ((u.flags & 0x10) != 0) {
                        target.flags |= 0x10;
                    }
                }
                if ((u.flags & EF_FROZEN) == 0) {
                    // Once 8 seconds have passed since the last action, repairs 10 hit points
                    // every 2 seconds. For example, 95 of 100 would become 105, which is not below
                    // 100, so health is set to exactly 100.
                    if (u.health < u.maxHealth && GameCanvas.nowMillis() - u.lastActionTime > 8000L
                            && GameCanvas.nowMillis() - u.lastRepairTime > 2000L) {
                        if (u.health + 10 < u.maxHealth) {
                            u.health += 10;
                            // A building flagged needsRefill is refreshed once it passes half
                            // health; type 6 is excluded.
                            if (u.needsRefill && u.health > u.maxHealth / 2 && u.unitType != 6) {
                                u.updateState();
                                u.needsRefill = false;
                            }
                        } else {
                            u.health = u.maxHealth;
                        }
                        u.lastRepairTime = GameCanvas.nowMillis();
                    }
                    // Types 5 and 6 charge actionTimer up to twice cycleLength.
                    if ((u.unitType == 5 || u.unitType == 6) && u.actionTimer < u.cycleLength << 1) {
                        u.actionTimer++;
                    }
                    if (u.animSet >= 0) {
                        u.advanceAnim();
                    }
                    // Mode 0 idles and searches, 1 attacks, 2 and 4 destroy, and 3 counts delay up
                    // and switches to stage 2 once it passes 14.
                    switch (u.mode) {
                        case 0: {
                            // Idle animation: thinkTimer counts down. When it expires with the
                            // animation finished and the team allowed to spawn, a new delay from
                            // randomRange(14, 140) is chosen and the type's idle frame (54 to 61)
                            // is started; otherwise a finished animation refreshes the state.
                            if (u.unitType != 6 && u.unitType != 5 && !u.needsRefill) {
                                u.thinkTimer--;
                                if (u.thinkTimer <= 0 && u.isAnimDone() && WorldScene.canSpawnUnit(u.team)) {
                                    u.thinkTimer = (byte) Background.randomRange(14, 140);
                                    int idleFrame = 0;
                                    switch (u.unitType) {
                                        case 0:
                                            idleFrame = 54;
                                            break;
                                        case 1:
                                            idleFrame = 55;
                                            break;
                                        case 2:
                                            idleFrame = 56;
                                            break;
                                        case 3:
                                            idleFrame = 57;
                                            break;
                                        case 4:
                                            idleFrame = 58;
                                            break;
                                        case 7:
                                            idleFrame = 59;
                                            break;
                                        case 8:
                                            idleFrame = 60;
                                            break;
                                        case 9:
                                            idleFrame = 61;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (u.animFrame != idleFrame) {
                                        u.setAnimFrame(idleFrame);
                                    }
                                } else if (u.thinkTimer > 0 && u.isAnimDone()) {
                                    u.updateState();
                                }
                            }
                            if (u.autoFire) {
                                // delay is reset to 4 after each scan and the scan runs when it
                                // drops below 0, so the target search happens every fifth tick.
                                u.delay--;
                                if (u.delay < 0) {
                                    u.delay = 4;
                                    Entity found;
                                    if ((u.flags & 0x4000) == 0
                                            && (found = u.findTarget(u.team, u.range, u.range, -1, 10)) != null) {
                                        // Buildings that need power fire only while their team is
                                        // within its unit cap and its type-1 cooldown is over;
                                        // teams other than 0 and 1 always pass this test.
                                        if (u.health > 0 && (!u.needsPower || (u.team == 0
                                                ? WorldScene.unitCountA <= WorldScene.unitCapA && WorldScene.cooldowns[0][1] <= 0
                                                : u.team != 1 || WorldScene.unitCountB <= WorldScene.unitCapB
                                                        && WorldScene.cooldowns[1][1] <= 0))) {
                                            u.focusId = found.getId();
                                            u.setStage(1);
                                        }
                                    }
                                }
                            }
                            // Type 2 skips the search result. Once delay passes 32 while its
                            // team's cooldown is over, it takes up to 100 from the focused
                            // entity's slots[0]: 60 left gives 60 and leaves 0. The gain is halved
                            // when the team cannot spawn and added to that team's timer limit.
                            if (u.unitType == 2) {
                                if (u.team != 2 && WorldScene.cooldowns[u.team][u.unitType] <= 0) {
                                    u.delay++;
                                    if (u.delay > 32) {
                                        Entity source;
                                        if ((source = WorldScene.findEntityById(u.focusId)) != null) {
                                            u.delay = 0;
                                            int amount = 100;
                                            int gained = 0;
                                            int remain;
                                            if ((remain = source.slots[0]) > 0) {
                                                if ((remain -= 100) < 0) {
                                                    amount = remain + 100;
                                                    remain = 0;
                                                }
                                                gained = amount;
                                            }
                                            source.slots[0] = remain;
                                            int income = gained;
                                            if (!WorldScene.canSpawnUnit(u.team)) {
                                                income >>= 1;
                                            }
                                            if (u.team == 0) {
                                                WorldScene.timerLimitA += income;
                                                return;
                                            }
                                            if (u.team == 1) {
                                                WorldScene.timerLimitB += income;
                                            }
                                        }
                                        return;
                                    }
                                }
                            } else {
                                // A level-0 type 5 shows frame 5 while its team has free unit
                                // capacity and no type-1 cooldown, otherwise frame 53.
                                if (u.unitType == 5 && u.veteranLevel == 0) {
                                    int free;
                                    if (u.team == 0) {
                                        free = WorldScene.unitCapA - WorldScene.unitCountA;
                                    } else {
                                        if (u.team != 1) {
                                            return;
                                        }
                                        free = WorldScene.unitCapB - WorldScene.unitCountB;
                                    }
                                    if (free > 0 && WorldScene.cooldowns[u.team][1] <= 0) {
                                        if (u.animFrame != 5) {
                                            u.setAnimFrame(5);
                                        }
                                    } else if (u.animFrame != 53) {
                                        u.setAnimFrame(53);
                                        return;
                                    }
                                    return;
                                }
                                // The level-1 variant also arms fireTimer at 0 when capacity is
                                // free and disarms it with -1 otherwise.
                                if (u.unitType == 5 && u.veteranLevel == 1) {
                                    int free;
                                    if (u.team == 0) {
                                        free = WorldScene.unitCapA - WorldScene.unitCountA;
                                    } else {
                                        if (u.team != 1) {
                                            return;
                                        }
                                        free = WorldScene.unitCapB - WorldScene.unitCountB;
                                    }
                                    if (free > 0 && WorldScene.cooldowns[u.team][1] <= 0) {
                                        if (u.fireTimer == -1) {
                                            u.fireTimer = 0;
                                        }
                                        if (u.animFrame != 5) {
                                            u.setAnimFrame(5);
                                        }
                                    } else {
                                        u.fireTimer = -1;
                                        if (u.animFrame != 53) {
                                            u.setAnimFrame(53);
                                            return;
                                        }
                                    }
                                }
                            }
                            return;
                        }
                        case 1: {
                            // Drops the focus when power is lost, when the target has no hit
                            // points left, moves out of Manhattan range or carries 0x8000, or when
                            // this building carries 0x4000. A level-1 type 5 keeps attacking while
                            // it still has a pending target.
                            Entity focus = WorldScene.findEntityById(u.focusId);
                            boolean lost;
                            if (u.needsPower && !WorldScene.canSpawnUnit(u.team)) {
                                u.delay = 0;
                                u.actionTimer = 0;
                                u.focusId = -1;
                                u.setStage(0);
                                lost = true;
                            } else if (focus != null && focus.getCount() > 0) {
                                int dist = Math.abs(focus.posX - u.posX) + Math.abs(focus.posY - u.posY);
                                if (dist > u.range || (focus.flags & 0x8000) != 0 || (u.flags & 0x4000) != 0) {
                                    u.delay = 0;
                                    u.focusId = -1;
                                    u.setStage(0);
                                    lost = true;
                                } else {
                                    lost = false;
                                }
                            } else if (u.unitType != 5 || u.veteranLevel != 1 || u.pendingTargetId == -1) {
                                u.delay = 0;
                                u.focusId = -1;
                                if (u.isAnimDone()) {
                                    u.setStage(0);
                                }
                                lost = true;
                            } else {
                                lost = false;
                            }
                            if (!lost) {
                                Entity aim = WorldScene.findEntityById(u.focusId);
                                if (u.pendingTargetId != -1) {
                                    aim = WorldScene.findEntityById(u.pendingTargetId);
                                }
                                if (aim != null) {
                                    byte wanted = directionOf(aim.posX - u.posX, aim.posY - u.posY);
                                    // Turning buildings rotate one step toward the aim direction
                                    // every third tick and do nothing else until they face it;
                                    // others snap to it at once.
                                    if (u.turning && wanted != u.direction) {
                                        if (u.delay > 2) {
                                            u.direction = turnToward(wanted, u.direction);
                                            u.updateState();
                                            u.delay = 0;
                                        }
                                    } else {
                                        u.direction = wanted;
                                    }
                                    if (u.turning) {
                                        u.delay++;
                                        if (u.direction != wanted) {
                                            return;
                                        }
                                    }
                                    // A level-1 type 5 charges in two stages: once actionTimer
                                    // passes cycleLength - 8 it links nearby idle allies, and once
                                    // actionTimer passes cycleLength it fires.
                                    if (u.unitType == 5 && u.veteranLevel == 1) {
                                        if (u.actionTimer > u.cycleLength - 9 + 1 && u.focusId != -1 && !u.inAttack) {
                                            if (u.fireTimer == 0) {
                                                u.attackBonus = 1;
                                                int reach = WorldScene.getLevelValue(u.weaponId, 3);
                                                int reachSq = reach * reach;
                                                if (WorldScene.getBucket(6, 5, u.team) > 1) {
                                                    // Scans building pool slots 64 to 159 for living
                                                    // same-team level-1 type 5 allies inside the squared
                                                    // reach. Each one that is charged, has no focus and
                                                    // has no pending target is set to fire at this
                                                    // building, and every ally that joins adds 1 to
                                                    // attackBonus, the factor spawnProjectile applies to
                                                    // weapon-16 damage.
                                                    for (int index = 64; index < 160; index++) {
                                                        Building ally;
                                                        if (WorldScene.entityActive[index] == 1
                                                                && (ally = (Building) WorldScene.getEntity(index)).unitType == 5
                                                                && ally.veteranLevel == 1 && ally.health > 0
                                                                && ally.getId() != u.getId() && ally.team == u.team
                                                                && (ally.posX - u.posX) * (ally.posX - u.posX)
                                                                        + (ally.posY - u.posY) * (ally.posY - u.posY) < reachSq) {
                                                            // Example: if two allies join, attackBonus ends at
                                                            // 3, and the leader's next weapon-16 hit deals three
                                                            // times its damage.
                                                            int leaderId = u.getId();
                                                            Entity allyFocus = WorldScene.findEntityById(ally.focusId);
                                                            Entity allyPending = WorldScene.findEntityById(ally.pendingTargetId);
                                                            boolean joined;
                                                            if (ally.actionTimer >= ally.cycleLength - 9 + 1
                                                                    && (allyFocus == null || ally.focusId == -1)
                                                                    && allyPending == null) {
                                                                ally.mode = 1;
                                                                ally.updateState();
                                                                ally.startCharge();
                                                                ally.pendingTargetId = leaderId;
                                                                ally.inAttack = true;
                                                                ally.fireTimer = 0;
                                                                ally.actionTimer = ally.cycleLength - 9 + 1;
                                                                ally.attackBonus = 1;
                                                                joined = true;
                                                            } else {
                                                                joined = false;
                                                            }
                                                            if (joined) {
                                                                u.attackBonus++;
                                                            }
                                                        }
                                                    }
                                                }
                                                // Holds the timer at the threshold; inAttack stops a
                                                // second link step until the shot clears it.
                                                u.actionTimer = u.cycleLength - 9 + 1;
                                                u.inAttack = true;
                                                return;
                                            }
                                        } else if (u.actionTimer > u.cycleLength) {
                                            if ((u.flags & 0x4000) == 0) {
                                                u.actionTimer = 0;
                                                u.inAttack = false;
                                                // Shoots at the focus or, failing that, at the
                                                // pending target, then clears the pending target.
                                                u.playFireAnim();
                                                if (u.focusId != -1) {
                                                    u.spawnProjectile(u.team, u.weaponId, u.shotType, u.focusId, u.posX, u.posY);
                                                } else if (u.pendingTargetId != -1) {
                                                    u.spawnProjectile(u.team, u.weaponId, u.shotType, u.pendingTargetId, u.posX, u.posY);
                                                }
                                                u.pendingTargetId = -1;
                                                return;
                                            }
                                        } else if (u.isAnimDone()) {
                                            u.updateState();
                                            return;
                                        }
                                    } else if (u.actionTimer > u.cycleLength) {
                                        if ((u.flags & 0x4000) == 0) {
                                            u.actionTimer = 0;
                                            u.playFireAnim();
                                            u.spawnProjectile(u.team, u.weaponId, u.shotType, u.focusId, u.posX, u.posY);
                                            return;
                                        }
                                    } else if (u.isAnimDone()) {
                                        u.updateState();
                                    }
                                }
                            }
                            return;
                        }
                        case 2:
                            u.destroy(false);
                            return;
                        case 3:
                            // Counts up while waiting; stage 2 follows once delay passes 14.
                            u.delay++;
                            if (u.delay > 14) {
                                u.setStage(2);
                            }
                            break;
                        case 4:
                            u.destroy(true);
                            return;
                        default:
                            break;
                    }
                }
                return;
            }
            case 7: {
                // onHit negates mode when the entity is triggered, so a negative mode means armed,
                // and delay counts down to the blast.
                if (this.mode < 0) {
                    this.delay--;
                    // At delay 0, every other active pool entity within Manhattan distance 75,
                    // except state-5 units of type 6, takes -mode * (100 - dist); for example,
                    // mode -2 at distance 25 deals 150.
                    if (this.delay == 0) {
                        int cx = this.posX;
                        int cy = this.posY;
                        for (int i = 0; i < 416; i++) {
                            Entity other;
                            int dist;
                            if (WorldScene.entityActive[i] == 1 && i != this.idLow
                                    && ((other = WorldScene.entities[i]).state != 5 || ((Unit) other).unitType != 6)
                                    && (dist = Math.abs(other.posX - cx) + Math.abs(other.posY - cy)) < 75) {
                                other.onHit(-this.mode * (100 - dist), 1, getId());
                            }
                        }
                        return;
                    }
                    // One tick after the blast, delay is negative and the entity removes itself;
                    // draw spawns the explosion on the frame where delay is exactly 0.
                    if (this.delay < 0) {
                        WorldScene.removeEntity(this);
                    }
                }
                return;
            }
            case 10:
                advanceAnim();
                return;
            case 11: {
                // While carrying, frame 1 + params[0] + 6 is the loaded look, and + 12 is used
                // when any passenger is in mode 2; seats whose unit is gone are released.
                if (this.params[4] > 0) {
                    int frame = 1 + this.params[0] + 6;
                    short cap = this.params[5];
                    for (int i = 0; i < cap; i++) {
                        if (this.slots[i] != -1) {
                            Entity passenger;
                            if ((passenger = (Unit) WorldScene.findEntityById(this.slots[i])) == null) {
                                release(i);
                            } else if (passenger.mode == 2) {
                                frame = 1 + this.params[0] + 12;
                            }
                        }
                    }
                    // Checked again because a release above may have emptied the carrier, and
                    // release has already set the empty frame.
                    if (this.params[4] > 0 && frame != this.animFrame) {
                        setAnimFrame(frame);
                    }
                }
                advanceAnim();
                return;
            }
            case 13: {
                advanceAnim();
                short owner;
                // Owned objects of kind 0 add 10 to their owner's timer limit every 20 ticks;
                // owner 2 earns nothing.
                if ((owner = this.params[1]) != 2) {
                    switch (this.params[0]) {
                        case 0:
                            this.delay--;
                            if (this.delay <= 0) {
                                this.delay = 20;
                                if (owner == 0) {
                                    WorldScene.timerLimitA += 10;
                                    return;
                                }
                                if (owner == 1) {
                                    WorldScene.timerLimitB += 10;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 103: {
                // params[15] becomes 1 on arrival, so the hit is applied once while the entity
                // waits for its trail to fade.
                short kind = this.params[2];
                boolean arrived = this.params[15] == 1;
                switch (kind) {
                    // Kind 6 drags its trail along. Kinds 9, 10 and 13 also fly an arc: params[13]
                    // is the height, raised by the velocity params[12] each tick while params[11]
                    // is subtracted from that velocity.
                    case 6:
                        if (this.params[14] >= 0) {
                            WorldScene.getEntity(this.params[14]).trailTo(this.posX, this.posY, 0);
                        }
                        break;
                    case 9:
                    case 10:
                    case 13:
                        if (this.params[14] >= 0) {
                            WorldScene.getEntity(this.params[14]).trailTo(this.posX, this.posY, this.params[13]);
                        }
                        if (!arrived) {
                            advanceAnim();
                            // Example: with velocity 5 and gravity 1 the height goes 5, 9, 12, 14,
                            // 15, 15 and then falls; kind 10 uses gravity 0 and so climbs at a
                            // steady rate.
                            this.params[13] += this.params[12];
                            this.params[12] -= this.params[11];
                        }
                        break;
                    case 12:
                        if (!arrived) {
                            advanceAnim();
                        }
                        break;
                    default:
                        break;
                }
                // params[5] is the per-tick speed from the kind's level value 2; moveToward
                // returns 1 once the projectile reaches params[0] and params[1].
                if (moveToward(this.params[5], false) == 1 && !arrived) {
                    int damageType = WorldScene.getLevelValue(kind, 1);
                    // configure splits ids into two shorts; for example, id 0x00030005 is stored
                    // as params[9] = 5 and params[10] = 3 and rebuilt here.
                    int ownerId = this.params[9] & 0xffff | this.params[10] << 16;
                    int targetId = this.params[7] & 0xffff | this.params[8] << 16;
                    Entity target;
                    if ((target = WorldScene.findEntityById(targetId)) != null) {
                        target.onHit(this.params[4], damageType, ownerId);
                    }
                    // A positive params[6] adds area damage with that radius around the impact
                    // point.
                    if (this.params[6] > 0) {
                        WorldScene.hitArea(this.posX, this.posY, this.params[6], this.params[4], damageType, ownerId);
                    }
                    int sparkFrame;
                    if ((sparkFrame = WorldScene.getLevelValue(kind, 7)) >= 0) {
                        Entity spark;
                        if ((spark = WorldScene.allocateEntity(2)) != null) {
                            spark.setup(this.posX, this.posY, WorldScene.getLevelValue(kind, 6), sparkFrame, 512, 4, -1, 0);
                        }
                        if (GameMain.vibrateOn && WorldScene.transitionState == 0) {
                            if (kind == 13) {
                                GameMain.devicePlayer.onFinished(300);
                            } else if (kind == 12) {
                                GameMain.devicePlayer.onFinished(100);
                            }
                        }
                    }
                    this.params[15] = 1;
                    arrived = true;
                }
                if (arrived) {
                    // Trailed kinds wait until the trail entity reports done before both are
                    // removed; a missing trail (-1) removes the projectile at once.
                    if (kind == 9 || kind == 13 || kind == 10 || kind == 6) {
                        if (this.params[14] < 0) {
                            WorldScene.removeEntity(this);
                            return;
                        }
                        Entity trail;
                        if (!(trail = WorldScene.getEntity(this.params[14])).isDone()) {
                            return;
                        }
                        WorldScene.removeEntity(trail);
                    }
                    WorldScene.removeEntity(this);
                }
                return;
            }
            case 104:
                // Lives seven ticks: delay starts at 0, and the beam is removed once delay passes
                // 6.
                this.delay++;
                if (this.delay > 6) {
                    WorldScene.removeEntity(this);
                }
                return;
            case 105: {
                short[] label = this.params;
                int ttl;
                // 32760 marks a label that never expires. Any other ttl counts down and removes
                // the label at 0, so initLabel's 20 gives 20 ticks.
                if ((ttl = label[1]) != 32760) {
                    ttl--;
                }
                if (ttl <= 0) {
                    WorldScene.removeEntity(this);
                    return;
                }
                // Kind 0 labels rise one pixel per tick, since delay is reset to 1 and reaches 0
                // on the next tick.
                switch (label[0]) {
                    case 0:
                        this.delay--;
                        if (this.delay <= 0) {
                            this.posY--;
                            this.delay = 1;
                        }
                        break;
                    default:
                        break;
                }
                label[1] = (short) ttl;
                return;
            }
            case 106: {
                // slots[0] steps through falling (0), the blast animation (1) and lingering damage
                // (2).
                switch (this.slots[0]) {
                    case 0:
                        // The drop height slots[2] starts 400 above the target and grows by
                        // slots[3] each tick, while slots[3] itself grows by 1 per tick from 4 up
                        // to 32.
                        this.slots[2] += this.slots[3];
                        if (this.slots[2] >= this.posY) {
                            this.slots[0] = 1;
                            this.slots[2] = this.posY;
                            // On landing, the blast animation starts with flag 0x800, which makes
                            // advanceAnim hold the last step. A LevelData record is claimed and
                            // centred on the target using the layout bounds of sheet 3.
                            this.animSet = 41;
                            setAnimFrame(0);
                            this.flags |= 0x800;
                            int light;
                            if ((light = LevelData.findFreeSlot()) > 0) {
                                LevelData.levelData[light + 5] = 100;
                                LevelData.levelData[light + 1] = 6;
                                LevelData.levelData[light + 4] = 24;
                                LevelData.levelData[light + 6] = 1;
                                int lx = this.posX;
                                int ly = this.posY;
                                ObjectTable.slots[3].layout(LevelData.levelData[light + 1], lx, ly, 0);
                                int left = lx - (Sprite.bounds[2] - Sprite.bounds[0] >> 1);
                                int top = ly - (Sprite.bounds[3] - Sprite.bounds[1] >> 1);
                                LevelData.levelData[light + 2] = (short) left;
                                LevelData.levelData[light + 3] = (short) top;
                                this.slots[5] = light;
                                return;
                            }
                            this.slots[5] = -1;
                            return;
                        }
                        this.slots[3]++;
                        if (this.slots[3] > 32) {
                            this.slots[3] = 32;
                            return;
                        }
                        break;
                    case 1: {
                        int light;
                        // The LevelData value climbs by 25 per tick to at most 250, and the screen
                        // flashes at steps 3 and 9.
                        if ((light = this.slots[5]) > 0 && LevelData.levelData[light + 5] < 250) {
                            LevelData.levelData[light + 5] += 25;
                            if (LevelData.levelData[light + 5] >= 250) {
                                LevelData.levelData[light + 5] = 250;
                            }
                            LevelData.playCue(light, false);
                        }
                        if (this.animStep == 3) {
                            Background.startFlash(true, 5, false);
                        }
                        if (this.animStep == 9) {
                            Background.startFlash(false, 20, false);
                        }
                        advanceAnim();
                        if (GameMain.vibrateOn && WorldScene.transitionState == 0) {
                            GameMain.devicePlayer.onFinished(1000);
                        }
                        // When the blast animation ends, each active entity within the radius
                        // takes power minus its Manhattan distance, and the strike moves to its
                        // lingering step.
                        if (isAnimDone()) {
                            int cx = this.posX;
                            int cy = this.posY;
                            int radius = WorldScene.getAnimValue(0, 4);
                            int power = WorldScene.getAnimValue(0, 5);
                            int damageType = WorldScene.getAnimValue(0, 3);
                            for (int i = 0; i < 416; i++) {
                                int dist;
                                if (WorldScene.entityActive[i] == 1 && (dist = Math.abs(WorldScene.entities[i].posX - cx)
                                        + Math.abs(WorldScene.entities[i].posY - cy)) < radius) {
                                    WorldScene.entities[i].onHit(power - dist, damageType, getId());
                                }
                            }
                            this.animSet = -1;
                            this.slots[0] = 2;
                            this.delay = 0;
                            this.slots[4] = -1;
                            int lightSlot;
                            if ((lightSlot = this.slots[5]) > 0) {
                                LevelData.levelData[lightSlot + 5] = 200;
                                LevelData.playCue(lightSlot, false);
                            }
                            return;
                        }
                        break;
                    }
                    case 2:
                        // Every getAnimValue(0, 10) + 1 ticks, the lingering step deals the full
                        // power, without falloff, inside a second radius. slots[1] counts the
                        // whole step and ends it after getAnimValue(0, 6) + 1 ticks, zeroing the
                        // LevelData value.
                        this.delay++;
                        if (this.delay > WorldScene.getAnimValue(0, 10)) {
                            int cx = this.posX;
                            int cy = this.posY;
                            int radius = WorldScene.getAnimValue(0, 8);
                            int power = WorldScene.getAnimValue(0, 9);
                            int damageType = WorldScene.getAnimValue(0, 7);
                            for (int i = 0; i < 416; i++) {
                                if (WorldScene.entityActive[i] == 1) {
                                    int dist = Math.abs(WorldScene.entities[i].posX - cx)
                                            + Math.abs(WorldScene.entities[i].posY - cy);
                                    if (dist < radius) {
                                        WorldScene.entities[i].onHit(power, damageType, getId());
                                    }
                                }
                            }
                            this.delay = 0;
                        }
                        this.slots[1]++;
                        if (this.slots[1] > WorldScene.getAnimValue(0, 6)) {
                            int light;
                            if ((light = this.slots[5]) > 0) {
                                LevelData.levelData[light + 5] = 0;
                                LevelData.playCue(light, false);
                            }
                            WorldScene.removeEntity(this);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 107:
                return;
            case 109: {
                // Chained arcs also play their animation. Kinds 11 and 16 live 7 ticks; any other
                // kind is removed on its first tick, since its lifetime is 0.
                boolean chained = this.params[5] == 1;
                if (chained && !isAnimDone()) {
                    advanceAnim();
                }
                int lifetime = 0;
                switch (this.params[0]) {
                    case 11:
                    case 16:
                        lifetime = 7;
                        break;
                    default:
                        break;
                }
                this.delay++;
                if (this.delay >= lifetime) {
                    WorldScene.removeEntity(this);
                }
                return;
            }
            case 110:
            case 111: {
                // params[8] is the speed; params[0] and params[1] are the current waypoint, first
                // the target and then the exit point copied from params[4] and params[5].
                advanceAnim();
                int step;
                if ((step = moveToward(this.params[8], false)) == 0) {
                    // While flying, the frame follows the heading, and params[14] and params[15]
                    // take the offset stored for that direction at animFrameTable[256 + 2 *
                    // direction]; the trail is fed at that offset.
                    if (this.animFrame != 0 + this.direction) {
                        setAnimFrame(0 + this.direction);
                        this.params[14] = (short) WorldScene.animFrameTable[256 + (this.direction << 1)];
                        this.params[15] = (short) WorldScene.animFrameTable[256 + (this.direction << 1) + 1];
                    }
                    if (this.params[13] != -1) {
                        WorldScene.getEntity(this.params[13]).trailTo(this.posX + this.params[14],
                                this.posY + this.params[15], this.params[12]);
                    }
                } else if (step == 1) {
                    // Arriving at a waypoint more than twice the speed away from the target means
                    // the exit was reached, so the aircraft is removed. Otherwise the waypoint was
                    // the target, and the exit becomes the next one.
                    if (Math.abs(this.params[2] - this.posX) + Math.abs(this.params[3] - this.posY) > this.params[8] << 1) {
                        WorldScene.removeEntity(this);
                        return;
                    }
                    this.params[0] = this.params[4];
                    this.params[1] = this.params[5];
                }
                // Mode 0 flies until within params[6] of the target. Modes 1 up to params[11] drop
                // one shot every params[10] ticks, so params[11] shots in all: the carpet bomber
                // drops 8 shots 6 ticks apart, and the rocket aircraft 5 shots 3 ticks apart.
                if (this.mode == 0) {
                    if (Math.abs(this.params[2] - this.posX) + Math.abs(this.params[3] - this.posY) <= this.params[6]) {
                        this.mode = 1;
                        this.delay = 0;
                        return;
                    }
                } else if (this.mode >= 1 && this.mode < 1 + this.params[11]) {
                    this.delay++;
                    if (this.delay >= this.params[10]) {
                        this.mode++;
                        this.delay = 0;
                        int damage = WorldScene.getLevelValue(this.params[9], 0);
                        Entity shot = WorldScene.allocateEntity(103);
                        int fromX;
                        int fromY;
                        int toX;
                        int toY;
                        // animSet 37, the rocket aircraft, fires from its altitude toward the
                        // target jittered by up to 20 pixels each way; the bomber drops straight
                        // down from a point jittered along x.
                        if (this.animSet == 37) {
                            fromX = this.posX;
                            fromY = this.posY - this.params[12];
                            toX = this.params[2] + Background.randomRange(-20, 20);
                            toY = this.params[3] + Background.randomRange(-20, 20);
                        } else {
                            fromX = this.posX + Background.randomRange(-20, 20);
                            fromY = this.posY - this.params[12];
                            toX = fromX;
                            toY = this.posY + Background.randomRange(-20, 20);
                        }
                        if (shot != null) {
                            shot.configure(this.params[9], this.params[7], fromX, fromY, toX, toY, -1, damage, getId());
                        }
                    }
                }
                return;
            }
            case 112: {
                // The countdown is mirrored into Hud.actionParam every tick. At 0 the chosen units
                // lose isSheltered and the entity is removed.
                this.slots[0]--;
                Hud.actionParam = this.slots[0];
                if (this.slots[0] <= 0) {
                    for (int i = 2; i < 2 + this.slots[1]; i++) {
                        Unit sheltered;
                        if ((sheltered = (Unit) WorldScene.findEntityById(this.slots[i])) != null) {
                            sheltered.isSheltered = false;
                        }
                    }
                    WorldScene.removeEntity(this);
                }
                return;
            }
            case 113: {
                // Feeds the bolt's trail each tick and removes both once the trail is done or its
                // record count in params[1] is 0.
                Entity trail;
                (trail = WorldScene.getEntity(this.params[5])).trailTo(this.posX, this.posY, 0);
                this.delay++;
                if (!trail.isDone() && trail.params[1] != 0) {
                    return;
                }
                WorldScene.removeEntity(trail);
                WorldScene.removeEntity(this);
                return;
            }
            case 114: {
                // Deals area damage once, on the first tick, with power falling by the Manhattan
                // distance. The LevelData value alternates between 200 and 150 each tick; on the
                // fifth tick it is zeroed and the bolt removed.
                this.delay++;
                if (this.delay == 1) {
                    int cx = this.posX;
                    int cy = this.posY;
                    int radius = WorldScene.getAnimValue(5, 6);
                    int power = WorldScene.getAnimValue(5, 5);
                    int damageType = WorldScene.getAnimValue(5, 3);
                    for (int i = 0; i < 416; i++) {
                        int dist;
                        if (WorldScene.entityActive[i] == 1 && (dist = Math.abs(WorldScene.entities[i].posX - cx)
                                + Math.abs(WorldScene.entities[i].posY - cy)) < radius) {
                            WorldScene.entities[i].onHit(power - dist, damageType, getId());
                        }
                    }
                }
                short light;
                if ((light = this.params[2]) > 0) {
                    if (LevelData.levelData[light + 5] < 200) {
                        LevelData.levelData[light + 5] = 200;
                    } else {
                        LevelData.levelData[light + 5] = 150;
                    }
                    LevelData.playCue(light, false);
                }
                if (this.delay > 4) {
                    short lightOff;
                    if ((lightOff = this.params[2]) > 0) {
                        LevelData.levelData[lightOff + 5] = 0;
                        LevelData.playCue(lightOff, false);
                    }
                    WorldScene.removeEntity(this);
                }
                return;
            }
            case 115: {
                boolean settled = true;
                // Mode 0 slides the four pieces stored in params 0 to 7 by 8 pixels per tick
                // toward resting points at posX - 24, posX, posX + 16 and posX + 32; settled stays
                // true only when every piece has arrived.
                switch (this.mode) {
                    case 0:
                        this.delay++;
                        this.params[0] += 8;
                        if (this.params[0] >= this.posX - 24) {
                            this.params[0] = (short) (this.posX - 24);
                        } else {
                            settled = false;
                        }
                        this.params[2] += 8;
                        this.params[3] += 8;
                        if (this.params[2] >= this.posX) {
                            this.params[2] = (short) this.posX;
                        } else {
                            settled = false;
                        }
                        this.params[4] -= 8;
                        if (this.params[4] <= this.posX + 16) {
                            this.params[4] = (short) (this.posX + 16);
                        } else {
                            settled = false;
                        }
                        this.params[6] -= 8;
                        if (this.params[6] <= this.posX + 32) {
                            this.params[6] = (short) (this.posX + 32);
                        } else {
                            settled = false;
                        }
                        // Darkens the ambient colour exactly once, on tick 14 or when the pieces
                        // settle earlier. The colour packs three channels 9 bits apart, each
                        // lowered by 48 and clamped at 0, so a channel of 100 becomes 52 and one
                        // of 30 becomes 0.
                        if (this.delay == 14 || this.delay < 14 && settled) {
                            int red = LevelData.ambientColor >> 18 & 0xff;
                            int green = LevelData.ambientColor >> 9 & 0xff;
                            int blue = LevelData.ambientColor & 0xff;
                            red -= 48;
                            green -= 48;
                            blue -= 48;
                            if (red < 0) {
                                red = 0;
                            }
                            if (blue < 0) {
                                blue = 0;
                            }
                            if (green < 0) {
                                green = 0;
                            }
                            LevelData.ambientColor = red << 18 | green << 9 | blue;
                            MapInfo.setView(ViewportScroller.x, ViewportScroller.y, GameMain.playWidth, GameMain.playHeight);
                        }
                        if (settled) {
                            this.mode = 1;
                            this.delay = 0;
                            return;
                        }
                        break;
                    case 1: {
                        // Mode 1 spawns one lightning bolt per tick for 19 ticks, at an offset of
                        // roughly half the spread either way, each with its own LevelData record
                        // when one is free.
                        this.delay++;
                        int spread = WorldScene.getAnimValue(5, 4);
                        int offsetX = Background.randomRange(0, spread) - (spread >> 1);
                        int offsetY = Background.randomRange(0, spread) - (spread >> 1);
                        Entity bolt;
                        if ((bolt = WorldScene.allocateEntity(114)) != null) {
                            int startX = this.posX + offsetX;
                            // The bolt's start point lies thirdPlayHeight above its strike point;
                            // state 114 draws the beam between the two.
                            int startY = this.posY - GameMain.thirdPlayHeight;
                            int endX = this.posX + offsetX;
                            int endY = this.posY + offsetY;
                            bolt.phase = 4;
                            bolt.posX = endX;
                            bolt.posY = endY;
                            bolt.params[0] = (short) startX;
                            bolt.params[1] = (short) startY;
                            bolt.delay = 0;
                            int light;
                            if ((light = LevelData.findFreeSlot()) > 0) {
                                LevelData.levelData[light + 5] = 150;
                                LevelData.levelData[light + 1] = 1;
                                LevelData.levelData[light + 4] = 25;
                                LevelData.levelData[light + 6] = 1;
                                int lx = bolt.posX;
                                int ly = bolt.posY;
                                ObjectTable.slots[3].layout(LevelData.levelData[light + 1], lx, ly, 0);
                                int left = lx - (Sprite.bounds[2] - Sprite.bounds[0] >> 1);
                                int top = ly - (Sprite.bounds[3] - Sprite.bounds[1] >> 1);
                                LevelData.levelData[light + 2] = (short) left;
                                LevelData.levelData[light + 3] = (short) top;
                                bolt.params[2] = (short) light;
                            } else {
                                bolt.params[2] = -1;
                            }
                        }
                        if (GameMain.vibrateOn && WorldScene.transitionState == 0) {
                            GameMain.devicePlayer.onFinished(18);
                        }
                        if (this.delay > 18) {
                            this.mode = 2;
                            this.delay = 0;
                            return;
                        }
                        break;
                    }
                    case 2:
                        // Mode 2 slides the pieces out to rightPanelX on each side. It restores
                        // the base ambient colour on tick 24, or earlier once settled, and removes
                        // the storm once all pieces are out.
                        this.delay++;
                        this.params[0] -= 8;
                        if (this.params[0] <= this.posX - GameMain.rightPanelX) {
                            this.params[0] = (short) (this.posX - GameMain.rightPanelX);
                        } else {
                            settled = false;
                        }
                        this.params[2] -= 8;
                        this.params[3] -= 8;
                        if (this.params[2] <= this.posX - GameMain.rightPanelX) {
                            this.params[2] = (short) (this.posX - GameMain.rightPanelX);
                        } else {
                            settled = false;
                        }
                        this.params[4] += 8;
                        if (this.params[4] >= this.posX + GameMain.rightPanelX) {
                            this.params[4] = (short) (this.posX + GameMain.rightPanelX);
                        } else {
                            settled = false;
                        }
                        this.params[6] += 8;
                        if (this.params[6] >= this.posX + GameMain.rightPanelX) {
                            this.params[6] = (short) (this.posX + GameMain.rightPanelX);
                        } else {
                            settled = false;
                        }
                        if (this.delay == 24 || this.delay < 24 && settled) {
                            LevelData.ambientColor = LevelData.baseAmbientColor;
                            MapInfo.setView(ViewportScroller.x, ViewportScroller.y, GameMain.playWidth, GameMain.playHeight);
                        }
                        if (settled) {
                            WorldScene.removeEntity(this);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 117:
                return;
            default:
                // Kinds not listed above animate only when marked with EF_RENDERED.
                if ((this.flags & EF_RENDERED) != 0 && this.animSet >= 0) {
                    advanceAnim();
                }
                return;
        }
    }

    /**
     * Draws the entity for the current frame in screen coordinates; entities with EF_NO_COLLIDE
     * are not drawn at all.
     */
    public final void draw(GraphicsWrapper g) {
        if ((this.flags & EF_NO_COLLIDE) != 0) {
            return;
        }
        switch (this.state) {
            case 0:
                drawSprite();
                return;
            case 1:
                // The sheet keeps a current frame that all its users share, so it is set to
                // animStep for this draw and put back to 0 afterwards.
                ObjectTable.slots[this.animSet].setFrame(this.animStep);
                drawSprite();
                ObjectTable.slots[this.animSet].setFrame(0);
                return;
            case 2:
                // Hidden while its start delay is still counting.
                if (this.slots[1] < 0) {
                    render();
                }
                return;
            case 5:
                // Under fog, a unit becomes visible once it is on team 0 or visibilityOf of its
                // step-0 bounds reaches 40; canMove then stays true.
                if (GameMain.fogEnabled) {
                    Unit unit;
                    if (!(unit = (Unit) this).canMove
                            && (unit.team == 0 || WorldScene.visibilityOf(computeBoundsAt()) >= 40)) {
                        unit.canMove = true;
                    }
                    if (unit.canMove) {
                        unit.drawStatus(g);
                    }
                    return;
                }
                ((Unit) this).drawStatus(g);
                return;
            case 6:
                if (GameMain.fogEnabled) {
                    Building m;
                    if (!(m = (Building) this).canMove
                            && (m.team == 0 || WorldScene.visibilityOf(computeBoundsAt()) >= 40)) {
                        m.canMove = true;
                    }
                    if (((Building) this).canMove) {
                        ((Building) this).drawBody(g);
                    }
                    return;
                }
                ((Building) this).drawBody(g);
                return;
            case 7:
                // Entities with a positive mode, and armed ones still counting down, are drawn;
                // the explosion is spawned on the draw where delay is exactly 0.
                if (this.mode > 0) {
                    render();
                    return;
                }
                if (this.delay > 0) {
                    render();
                    return;
                }
                if (this.delay == 0) {
                    spawnShot(1, 0, true, 0, 0, 0);
                }
                return;
            case 10:
                render();
                return;
            case 11: {
                // A carrier that is not visible enough shows its empty frame, which hides whether
                // it carries anyone.
                if (GameMain.fogEnabled && WorldScene.visibilityOf(computeBounds()) < 40) {
                    int savedFrame = this.animFrame;
                    this.animFrame = 1 + this.params[0];
                    render();
                    this.animFrame = savedFrame;
                    return;
                }
                render();
                if (this.params[4] > 0) {
                    int[] bounds = computeBounds();
                    short owner = this.params[1];
                    short maxHp = this.params[3];
                    short hp = this.params[2];
                    // The bar is 72 pixels wide and 4 high, centred on posX and 5 pixels above the
                    // sprite. Its fill is hp * 72 / maxHp, so 30 of 120 fills 18 pixels; the
                    // colour depends on the owner.
                    int x = this.posX - 36 - ViewportScroller.x;
                    int y = bounds[1] - 4 - 1 - ViewportScroller.y + GameMain.barHeight;
                    int color = 16776960;
                    if (owner == 0) {
                        color = 65280;
                    } else if (owner == 1) {
                        color = 16711680;
                    }
                    g.setColor(color);
                    if (maxHp != 0) {
                        g.fillRect(x, y, hp * 72 / maxHp, 4);
                    }
                    g.setColor(color);
                    g.drawRect(x, y, 72, 4);
                    // One icon per seat, 9 pixels apart under the bar: frame 36 for occupied seats
                    // and 37 for the rest.
                    int icon = 36;
                    short cap = this.params[5];
                    short carried = this.params[4];
                    Sprite icons = ObjectTable.slots[1];
                    for (int i = 0; i < cap; i++) {
                        if (i >= carried) {
                            icon = 37;
                        }
                        icons.draw(icon, x, y + 4 + 3, 0);
                        x += 9;
                    }
                }
                return;
            }
            case 13: {
                render();
                // Same bar as state 11, but with maximum and current hit points taken from
                // params[2] and params[3]. Clearing params[4] below means the bar appears only on
                // frames where params[4] was set again.
                if (this.params[4] != 0) {
                    int[] bounds = computeBounds();
                    short owner = this.params[1];
                    short maxHp = this.params[2];
                    short hp = this.params[3];
                    int x = this.posX - 36 - ViewportScroller.x;
                    int y = bounds[1] - 4 - 1 - ViewportScroller.y + GameMain.barHeight;
                    int color = 16776960;
                    if (owner == 0) {
                        color = 65280;
                    } else if (owner == 1) {
                        color = 16711680;
                    }
                    g.setColor(color);
                    if (maxHp != 0) {
                        g.fillRect(x, y, hp * 72 / maxHp, 4);
                    }
                    g.setColor(color);
                    g.drawRect(x, y, 72, 4);
                }
                this.params[4] = 0;
                return;
            }
            case 14:
                if ((this.flags & EF_NO_COLLIDE) == 0) {
                    int x = this.posX - ViewportScroller.x;
                    int y = this.posY - ViewportScroller.y + GameMain.barHeight;
                    ObjectTable.slots[this.animSet].draw(this.animFrame, x, y, this.flags & EF_SHEET_MASK);
                }
                return;
            case 103: {
                short kind = this.params[2];
                switch (kind) {
                    case 0:
                        return;
                    case 1:
                    case 5:
                    case 12:
                        render();
                        return;
                    case 2:
                        return;
                    case 3:
                        return;
                    case 6: {
                        if (this.params[14] >= 0) {
                            WorldScene.getEntity(this.params[14]).drawLabels(g);
                        }
                        Sprite spr = ObjectTable.slots[this.animSet];
                        spr.draw(4 + this.direction, this.posX - ViewportScroller.x, this.posY + GameMain.barHeight - ViewportScroller.y, 0);
                        break;
                    }
                    case 9:
                    case 13: {
                        // Kinds 9 and 13 draw a frame chosen by Background.sweep, skipped when it
                        // returns 16, at the current height; then the trail, then the body.
                        int dx = this.params[0] - this.posX;
                        int dy = this.params[1] - this.posY;
                        short height = this.params[13];
                        int dir = Background.sweep(dx, dy, this.params[12]);
                        Sprite spr = ObjectTable.slots[this.animSet];
                        if (dir != 16) {
                            spr.draw(dir + 26, this.posX - ViewportScroller.x,
                                    this.posY + GameMain.barHeight - ViewportScroller.y - height, 0);
                        }
                        if (this.params[14] >= 0) {
                            WorldScene.getEntity(this.params[14]).drawLabels(g);
                        }
                        render();
                        return;
                    }
                    case 10: {
                        // Kind 10 draws a 7-pixel line from its airborne point in the direction of
                        // travel.
                        int dx = this.params[0] - this.posX;
                        int dy = this.params[1] - this.posY;
                        short height = this.params[13];
                        byte dir = directionOf(dx, dy);
                        g.setColor(0);
                        g.drawLine(this.posX - ViewportScroller.x, this.posY + GameMain.barHeight - ViewportScroller.y - height,
                                this.posX - ViewportScroller.x + Background.dirX[dir] * 7,
                                this.posY + GameMain.barHeight - ViewportScroller.y - height + Background.dirY[dir] * 7);
                        if (this.params[14] >= 0) {
                            WorldScene.getEntity(this.params[14]).drawLabels(g);
                        }
                        render();
                        return;
                    }
                    case 15:
                        return;
                    default:
                        break;
                }
                return;
            }
            case 104:
                // Background.drawBeam takes coordinates scaled by 64, hence the shifts.
                Background.drawBeam(g, this.posX << 6, this.posY << 6, this.params[0] << 6, this.params[1] << 6, 32, 128,
                        true, 16777215, 8421631);
                return;
            case 105: {
                short[] label = this.params;
                switch (label[0]) {
                    case 0: {
                        // Places a label centred on its point. Bits 4, 1 and 8 of label[3] choose
                        // how it is pulled back onto the screen near an edge, or pushed fully off
                        // it; label[3] is also passed to drawLabel.
                        AppInitializer.useSprite(GameMain.sprites[4]);
                        int lineHeight = AppInitializer.lineHeight();
                        Label text;
                        int w = AppInitializer.measureWidth(text = AppInitializer.loadLabel(label[2], GameMain.labelText)) + 4;
                        int h = lineHeight + 2;
                        int x = 0 + this.posX - ViewportScroller.x;
                        int y = GameMain.barHeight + this.posY - ViewportScroller.y;
                        if ((label[3] & 4) != 0) {
                            if (x <= 0) {
                                if (x + w / 2 >= 0) {
                                    x = 1;
                                } else {
                                    x = -w - 4;
                                }
                            } else if (x + w + 2 >= GameMain.playWidth) {
                                if (x + w / 2 + 2 <= GameMain.playWidth) {
                                    x = GameMain.playWidth - w - 2;
                                } else {
                                    x = GameMain.playWidth;
                                }
                            }
                        } else if ((label[3] & 1) != 0) {
                            // Example for bit 1 with width 40: x = 10 gives x - 20 < 0 while x is
                            // still on screen, so x becomes 20 and the label just fits at the left
                            // edge.
                            if (x - w / 2 < 0) {
                                if (x >= 0) {
                                    x = w / 2;
                                } else {
                                    x = -w - 4;
                                }
                            } else if (x + w / 2 > GameMain.playWidth) {
                                if (x <= GameMain.playWidth + w / 2) {
                                    x = GameMain.playWidth - w / 2;
                                } else {
                                    x = GameMain.playWidth + w;
                                }
                            }
                        } else if ((label[3] & 8) != 0) {
                            if (x + w < 0) {
                                if (x + w + w / 2 > 0) {
                                    x = -w;
                                } else {
                                    x = w * -2 - 4;
                                }
                            } else if (x > GameMain.playWidth) {
                                if (x - w / 2 < GameMain.playWidth) {
                                    x = GameMain.playWidth;
                                } else {
                                    x = GameMain.playWidth + w + 2;
                                }
                            }
                        }
                        Background.drawShade(g, -1610612736, x - (w >> 1), y - (h - 1), w, h);
                        AppInitializer.drawLabel(text, x, y, label[3]);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 106:
                switch (this.slots[0]) {
                    case 0: {
                        // While falling, frame 0 of sheet 41 is drawn at the drop height rather
                        // than at posY.
                        int dropY = this.slots[2];
                        int x = this.posX - ViewportScroller.x;
                        int y = GameMain.barHeight + dropY - ViewportScroller.y;
                        ObjectTable.slots[41].draw(0, x, y, 0);
                        return;
                    }
                    case 1:
                        if (this.animSet >= 0) {
                            render();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 107:
                return;
            case 109: {
                // Arc endpoints come from startMove and are converted here to screen space.
                int fx1 = this.params[1] - ViewportScroller.x;
                int fy1 = this.params[2] + GameMain.barHeight - ViewportScroller.y;
                int fx2 = this.params[3] - ViewportScroller.x;
                int fy2 = this.params[4] + GameMain.barHeight - ViewportScroller.y;
                boolean chained = this.params[5] == 1;
                if (chained && !isAnimDone()) {
                    render();
                }
                // On tick 6 only the plain line is drawn, in a second colour; otherwise a line is
                // drawn and frame 76 is stamped at each step along it.
                if (this.delay == 6) {
                    g.setColor(3407871);
                    g.drawLine(fx1, fy1, fx2, fy2);
                    return;
                }
                Sprite spr = ObjectTable.slots[36];
                g.setColor(16777215);
                g.drawLine(fx1, fy1, fx2, fy2);
                boolean steep;
                // Steep lines are handled by swapping x and y, and the endpoints are ordered left
                // to right, so the loop below always steps x by one.
                if (steep = Math.abs(fy2 - fy1) > Math.abs(fx2 - fx1)) {
                    int swap = fx1;
                    fx1 = fy1;
                    fy1 = swap;
                    swap = fx2;
                    fx2 = fy2;
                    fy2 = swap;
                }
                if (fx1 > fx2) {
                    int swap = fx1;
                    fx1 = fx2;
                    fx2 = swap;
                    swap = fy1;
                    fy1 = fy2;
                    fy2 = swap;
                }
                // Bresenham walk along the major axis
                int dx = fx2 - fx1;
                int dy = Math.abs(fy2 - fy1);
                int error = dx / 2;
                int ystep = fy1 < fy2 ? 1 : -1;
                int y = fy1;
                for (int x = fx1; x < fx2; x++) {
                    if (steep) {
                        spr.draw(76, y, x, 0);
                    } else {
                        spr.draw(76, x, y, 0);
                    }
                    if ((error -= dy) < 0) {
                        y += ystep;
                        error += dx;
                    }
                }
                return;
            }
            case 110:
            case 111: {
                Sprite body = ObjectTable.slots[6];
                // Draws sheet 6 frame 11 + direction or 19 + direction, depending on the aircraft
                // kind, at ground level. Then comes the trail, then the body lifted by the
                // altitude in params[12], with posY restored afterwards.
                if (this.animSet == 37) {
                    body.draw(11 + this.direction, this.posX - ViewportScroller.x,
                            GameMain.barHeight + this.posY - ViewportScroller.y, 0);
                } else {
                    body.draw(19 + this.direction, this.posX - ViewportScroller.x,
                            GameMain.barHeight + this.posY - ViewportScroller.y, 0);
                }
                if (this.params[13] != -1) {
                    WorldScene.getEntity(this.params[13]).drawLabels(g);
                }
                int savedY = this.posY;
                this.posY -= this.params[12];
                render();
                this.posY = savedY;
                return;
            }
            case 113: {
                // Draws the bolt trail. For kind 6 the head shows while delay is below 3, and on
                // tick 2 a flash frame is drawn, chosen by the dominant direction from
                // params[1..2] to params[3..4].
                WorldScene.getEntity(this.params[5]).drawLabels(g);
                Sprite spr = ObjectTable.slots[this.animSet];
                short kind = this.params[0];
                if (kind == 6) {
                    if (this.delay < 3) {
                        spr.draw(4 + this.direction, this.posX - ViewportScroller.x, this.posY + GameMain.barHeight - ViewportScroller.y, 0);
                    }
                    if (this.delay > 1 && this.delay < 3) {
                        Sprite flash = ObjectTable.slots[23];
                        int ax = this.params[1] - ViewportScroller.x;
                        int ay = this.params[2] + GameMain.barHeight - ViewportScroller.y;
                        int bx = this.params[3] - ViewportScroller.x;
                        int by = this.params[4] + GameMain.barHeight - ViewportScroller.y;
                        int dx = bx - ax;
                        int dy = by - ay;
                        int frame;
                        if (Math.abs(dx) > Math.abs(dy)) {
                            if (dx > 0) {
                                frame = 24;
                            } else {
                                frame = 26;
                            }
                        } else if (dy > 0) {
                            frame = 25;
                        } else {
                            frame = 23;
                        }
                        flash.draw(frame, bx, by, 0);
                    }
                }
                return;
            }
            case 114:
                Background.drawBeam(g, this.params[0] << 6, this.params[1] << 6, this.posX << 6, this.posY << 6, 32, 256,
                        false, 16777215, 8421631);
                return;
            case 115: {
                // The four pieces store world coordinates, so they are offset here by the viewport
                // alone.
                int bx = 0 - ViewportScroller.x;
                int by = GameMain.barHeight - ViewportScroller.y;
                Sprite xSpr;
                (xSpr = ObjectTable.slots[this.animSet]).draw(26, bx + this.params[2], by + this.params[3], 0);
                xSpr.draw(27, bx + this.params[4], by + this.params[5], 0);
                xSpr.draw(25, bx + this.params[0], by + this.params[1], 0);
                xSpr.draw(28, bx + this.params[6], by + this.params[7], 0);
                return;
            }
            case 117:
                return;
            default:
                render();
                return;
        }
    }

    /**
     * Prepares this state's tooltip label and draws it: buildings always, other states only when
     * show is set and the cursor targets this entity.
     */
    public final void drawOverlay() {
        boolean show = false;
        switch (this.state) {
            case 6:
                this.cooldown = 30;
                this.modelId = 40 + ((Building) this).veteranLevel * 10 + ((Building) this).unitType;
                tooltip = AppInitializer.loadLabel(this.modelId, tooltip);
                break;
            case 9:
                show = true;
                this.cooldown = 0;
                // The label follows the last filled partner slot: 109 when that partner is in mode
                // 1, 110 otherwise.
                for (int j = 0; j <= 1; j++) {
                    if (this.params[j] != -1) {
                        Entity part = WorldScene.getEntity(this.params[j]);
                        if (part.mode == 1) {
                            this.modelId = 109;
                        } else {
                            this.modelId = 110;
                        }
                    }
                }
                tooltip = AppInitializer.loadLabel(this.modelId, tooltip);
                break;
            case 10:
                if (WorldScene.isRevealed(this.posX, this.posY)) {
                    show = true;
                } else {
                    show = false;
                }
                this.cooldown = 75;
                this.modelId = 117;
                // The number held in slots[0] is appended to the label.
                tooltip = AppInitializer.loadLabel(this.modelId, tooltip).appendNumber(this.slots[0]);
                break;
            case 13:
                show = true;
                // Only ownerless objects (owner 2) get a tooltip; owned ones return here.
                if (this.params[1] != 2) {
                    return;
                }
                this.cooldown = 94;
                this.modelId = 103 + this.params[0];
                tooltip = AppInitializer.loadLabel(this.modelId, tooltip);
                break;
            default:
                break;
        }
        // && binds tighter than ||, so state 6 always draws, whatever show and the cursor say.
        if (show && CursorController.targetId == getId() || this.state == 6) {
            int ax;
            // Within 60 pixels of either map edge, the tooltip is pinned about 60 pixels in from
            // the matching screen edge; elsewhere it follows the entity.
            if (this.posX < 60) {
                ax = 62;
            } else if (this.posX > MapInfo.pixelWidth - 60) {
                ax = GameMain.screenWidth - 60 - 2;
            } else {
                ax = this.posX - ViewportScroller.x;
            }
            int ay = this.posY - ViewportScroller.y + GameMain.barHeight - this.cooldown;
            AppInitializer.useSprite(GameMain.sprites[4]);
            // Wraps the label at a width of 120 pixels into the shared line buffer before drawing
            // it centred.
            tooltipLines = AppInitializer.wrapText(tooltip, tooltipLines, 120, (short) 124);
            AppInitializer.drawLines(tooltip, tooltipLines, 1, tooltipLines[0], ax, ay, AppInitializer.HCENTER);
        }
    }

    /**
     * Starts a frame at step 0 with that step's duration and clears EF_PAUSED. animSet must
     * already name a sheet, since it indexes ObjectTable.slots.
     */
    public final void setAnimFrame(int frame) {
        this.animFrame = frame;
        this.animStep = 0;
        this.animTimer = ObjectTable.slots[this.animSet].frameDuration(this.animFrame, this.animStep);
        this.flags &= ~EF_PAUSED;
    }

    /**
     * Does nothing when animTimer is 0, or when both the hold bit 0x800 and EF_PAUSED are set
     * (0x820); the second case freezes a held animation on its last step.
     */
    public final void advanceAnim() {
        if (this.animTimer != 0 && (this.flags & 0x820) != 2080) {
            this.flags &= ~EF_PAUSED;
            this.animTimer--;
            if (this.animTimer <= 0) {
                Sprite spr = ObjectTable.slots[this.animSet];
                this.animStep++;
                // Past the last step, the animation wraps to 0, or stays on the last step when
                // 0x800 is set, and EF_PAUSED is set. For example, a three-step frame goes 0, 1, 2
                // and back to 0 with EF_PAUSED set until the next call clears it.
                if (this.animStep >= spr.frameCount(this.animFrame)) {
                    if ((this.flags & 0x800) != 0) {
                        this.animStep--;
                    } else {
                        this.animStep = 0;
                    }
                    this.flags |= EF_PAUSED;
                }
                this.animTimer = spr.frameDuration(this.animFrame, this.animStep);
            }
            return;
        }
    }

    /**
     * Done when there is no timer or EF_PAUSED is set; a looping animation therefore reads done
     * only between its wrap and the next advanceAnim call.
     */
    public final boolean isAnimDone() {
        if (this.animTimer != 0 && (this.flags & EF_PAUSED) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Draws the current step at the entity's screen position; nothing is drawn while animSet is
     * negative.
     */
    public final void render() {
        if (this.animSet < 0) {
            return;
        }
        int x = this.posX - ViewportScroller.x;
        int y = this.posY - ViewportScroller.y;
        if ((this.flags & 0x2000) == 0) {
            y += GameMain.barHeight;
        }
        Sprite spr = ObjectTable.slots[this.animSet];
        // Projectile kinds 9, 10 and 13 are drawn lifted by their height in params[13].
        if (this.state == 103) {
            if (this.params[2] != 9 && this.params[2] != 13) {
                if (this.params[2] == 10) {
                    spr.drawFrame(this.animFrame, this.animStep, x, y - this.params[13], this.flags & EF_SHEET_MASK);
                    return;
                }
                spr.drawFrame(this.animFrame, this.animStep, x, y, this.flags & EF_SHEET_MASK);
                return;
            }
            spr.drawFrame(this.animFrame, this.animStep, x, y - this.params[13], this.flags & EF_SHEET_MASK);
            return;
        }
        spr.drawFrame(this.animFrame, this.animStep, x, y, this.flags & EF_SHEET_MASK);
    }

    /**
     * Sets bits on the ObjectTable sheets this entity draws from: 0x400 plus low bits. Most kinds
     * set bit 0, unit types 4 and 5 set the two low bits, and other units and buildings set a
     * variant number from getSizeClass or from their side.
     */
    public final void markVisible() {
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
                if (this.animSet >= 0) {
                    ObjectTable.slots[this.animSet].flags |= 0x401;
                    return;
                }
                break;
            case 5: {
                int sizeClass = ((Unit) this).getSizeClass();
                switch (((Unit) this).unitType) {
                    case 4:
                        ObjectTable.slots[this.animSet].flags |= 0x403;
                        return;
                    case 5:
                        ObjectTable.slots[this.animSet].flags |= 0x403;
                        return;
                    default:
                        if (this.animSet >= 0) {
                            int count = 0;
                            byte size = ObjectTable.slotSizes[this.animSet];
                            // Counts the low bits already set, up to three and no more than the
                            // sheet's slotSizes entry. If that count differs from the needed
                            // variant while 0x800 is set, the sheet is disposed before the new
                            // bits are added.
                            for (int bit = 0; bit < 3 && bit < size; bit++) {
                                if ((ObjectTable.slots[this.animSet].flags & 1 << bit) != 0) {
                                    count++;
                                }
                            }
                            if (count != sizeClass && (ObjectTable.slots[this.animSet].flags & 0x800) != 0) {
                                ObjectTable.slots[this.animSet].dispose();
                            }
                            ObjectTable.slots[this.animSet].flags |= 0x400 | sizeClass;
                            return;
                        }
                        return;
                }
            }
            case 6: {
                Building u = (Building) this;
                // Buildings use variant 1 when their veteranLevel matches their team's side and 2
                // otherwise. Team 1 compares against sideB, but the choice is reversed when both
                // sides are equal; team 2 keeps 1.
                int variant = 1;
                if (u.team == 0) {
                    if (u.veteranLevel == WorldScene.sideA) {
                        variant = 1;
                    } else {
                        variant = 2;
                    }
                } else if (u.team == 1) {
                    if (WorldScene.sideA != WorldScene.sideB) {
                        if (u.veteranLevel == WorldScene.sideB) {
                            variant = 1;
                        } else {
                            variant = 2;
                        }
                    } else if (u.veteranLevel != WorldScene.sideB) {
                        variant = 1;
                    } else {
                        variant = 2;
                    }
                }
                if (this.animSet >= 0) {
                    int count = 0;
                    byte size = ObjectTable.slotSizes[this.animSet];
                    for (int bit = 0; bit < 3 && bit < size; bit++) {
                        if ((ObjectTable.slots[this.animSet].flags & 1 << bit) != 0) {
                            count++;
                        }
                    }
                    if (count != variant && (ObjectTable.slots[this.animSet].flags & 0x800) != 0) {
                        ObjectTable.slots[this.animSet].dispose();
                    }
                    ObjectTable.slots[this.animSet].flags |= 0x400 | variant;
                    return;
                }
                break;
            }
            case 7:
                // Marks sheet 14, this kind's resting set from prepareAction, and sheet 24, the
                // explosion effect spawnShot uses.
                ObjectTable.slots[14].flags |= 0x401;
                ObjectTable.slots[24].flags |= 0x401;
                break;
            default:
                break;
        }
    }

    /**
     * Lays out the current step's frame at the entity position and returns the shared static
     * Sprite.bounds. The next layout call overwrites that array, so callers must read it first.
     */
    public final int[] computeBounds() {
        Sprite spr = ObjectTable.slots[this.animSet];
        spr.layout(spr.frameOffset(this.animFrame, this.animStep), this.posX, this.posY, 0);
        return Sprite.bounds;
    }

    /**
     * Same as computeBounds, but always uses step 0, giving bounds that do not change while the
     * animation plays; the fog visibility checks use this.
     */
    public final int[] computeBoundsAt() {
        Sprite spr = ObjectTable.slots[this.animSet];
        spr.layout(spr.frameOffset(this.animFrame, 0), this.posX, this.posY, 0);
        return Sprite.bounds;
    }

    /**
     * Hit points, or an equivalent, for target checks. A carrier counts only while carrying, so an
     * empty one reads 0 and the state 6 attack in update treats it as lost; state 7 always reads
     * 1.
     */
    public final int getCount() {
        switch (this.state) {
            case 5:
                return ((Unit) this).health;
            case 6:
                return ((Building) this).health;
            case 7:
                return 1;
            case 11:
                if (hasCarried()) {
                    return this.params[2];
                }
                return 0;
            case 13:
                return this.params[3];
            default:
                return 0;
        }
    }

    public final int getId() {
        // Example: idHigh 3 and idLow 5 give 0x00030005.
        return (this.idHigh & 0xffff) << 16 | this.idLow & 0xffff;
    }

    /**
     * Units report their old position to Triggers after moving; every other state just assigns.
     */
    public final void setPosition(int a, int b) {
        if (this.state == 5) {
            int ox = this.posX;
            int oy = this.posY;
            this.posX = a;
            this.posY = b;
            Triggers.notifyMove((Unit) this, ox, oy);
            return;
        }
        this.posX = a;
        this.posY = b;
    }

    /**
     * Moves toward params[0] and params[1] by at most dtTicks per call along the larger axis,
     * returning 1 on arrival and 0 otherwise. Within 4 pixels it snaps to the target without
     * changing direction.
     */
    private int moveToward(int dtTicks, boolean instantStep) {
        short tx = this.params[0];
        short ty = this.params[1];
        int dx = tx - this.posX;
        int dy = ty - this.posY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int manhattan;
        if ((manhattan = absX + absY) <= 4) {
            this.posX = tx;
            this.posY = ty;
            return 1;
        }
        this.direction = directionOf(dx, dy);
        if (manhattan <= dtTicks) {
            this.posX = tx;
            this.posY = ty;
            return 1;
        }
        int absLarger = absX > absY ? absX : absY;
        // Steps are computed in 1/64 pixel. For example, dx = 30, dy = 10 and speed 6 give 30 * 6
        // * 64 / 30 = 384 and 128, that is 6 pixels along x and 2 along y.
        int xDelta6 = (dx * dtTicks << 6) / absLarger;
        int yDelta6 = (dy * dtTicks << 6) / absLarger;
        int nx = (this.posX << 6) + xDelta6 >> 6;
        int ny = (this.posY << 6) + yDelta6 >> 6;
        this.posX = nx;
        this.posY = ny;
        return 0;
    }

    /**
     * Turns orient one step toward tag around the eight directions, taking the shorter way and
     * wrapping between 7 and 0. For example, orient 1 and tag 6 give 0, since going down through 0
     * and 7 takes three steps instead of five.
     */
    public static byte turnToward(byte tag, byte orient) {
        if (orient == tag) {
            return orient;
        }
        byte newOr;
        if (orient > tag) {
            if (orient - tag >= 7 - orient + tag) {
                newOr = (byte) (orient + 1);
            } else {
                newOr = (byte) (orient - 1);
            }
        } else if (tag - orient < 7 - tag + orient) {
            newOr = (byte) (orient + 1);
        } else {
            newOr = (byte) (orient - 1);
        }
        if (newOr > 7) {
            newOr = 0;
        }
        if (newOr < 0) {
            newOr = 7;
        }
        return newOr;
    }

    /**
     * Maps a vector to one of eight directions: 0 for negative y, 2 for positive x, 4 for positive
     * y, 6 for negative x, and odd values between. An axis wins outright only when it is at least
     * twice the other, so (10, 3) gives 2 while (10, 6) gives 3.
     */
    public static byte directionOf(int a, int b) {
        if (Math.abs(a) >= Math.abs(b)) {
            if (a >= 0) {
                if (Math.abs(a) >= Math.abs(b << 1)) {
                    return 2;
                }
                if (b >= 0) {
                    return 3;
                }
                return 1;
            }
            if (Math.abs(a) >= Math.abs(b << 1)) {
                return 6;
            }
            if (b >= 0) {
                return 5;
            }
            return 7;
        }
        if (b >= 0) {
            if (Math.abs(b) >= Math.abs(a << 1)) {
                return 4;
            }
            if (a >= 0) {
                return 3;
            }
            return 5;
        }
        if (Math.abs(b) >= Math.abs(a << 1)) {
            return 0;
        }
        if (a >= 0) {
            return 1;
        }
        return 7;
    }

    /**
     * Applies a hit of a points of damage type b from the entity with id c. Negative amounts are
     * ignored; any other hit starts the battle music first.
     */
    public void onHit(int a, int b, int c) {
        if (a < 0) {
            return;
        }
        WorldScene.startBattleMusic();
        switch (this.state) {
            case 5:
                ((Unit) this).absorbDamage(a, b, c);
                return;
            case 6:
                ((Building) this).applyHit(a, b, c);
                return;
            case 7: {
                // The first hit arms the entity by negating mode. A hit from another state-7 blast
                // delays it by 1 + 4 * distance / 75 ticks, so one 60 pixels away waits 1 + 240 /
                // 75 = 4 ticks, and blasts ripple outward.
                if (this.mode >= 0) {
                    Entity source = WorldScene.findEntityById(c);
                    this.mode = -this.mode;
                    if (source != null && source.state == 7) {
                        this.delay = 1 + (Math.abs(source.posX - this.posX) + Math.abs(source.posY - this.posY) << 2) / 75;
                    } else {
                        this.delay = 1;
                    }
                    if (GameMain.vibrateOn && WorldScene.transitionState == 0) {
                        GameMain.devicePlayer.onFinished(200);
                    }
                }
                return;
            }
            case 8: {
                // Hits above 40 switch it to mode 1, vibrate the device when enabled, and give
                // order 5 to each living unit within Manhattan distance 64.
                if (a > 40) {
                    changeMode(1, true);
                    if (GameMain.vibrateOn && WorldScene.transitionState == 0) {
                        GameMain.devicePlayer.onFinished(500);
                    }
                    for (int i = 0; i < 64; i++) {
                        Unit h;
                        if (WorldScene.entityActive[i] == 1 && (h = (Unit) WorldScene.entities[i]).health > 0) {
                            int dist = Math.abs(this.posX - h.posX) + Math.abs(this.posY - h.posY);
                            if (dist < 64) {
                                h.setOrder(5, -1, -1, -1);
                            }
                        }
                    }
                }
                return;
            }
            case 11: {
                if (this.params[4] > 0) {
                    // The loss scales the damage by damageTable[b][3] in 1/64 units, and 40
                    // percent of the scaled hit is split evenly among passengers. For example, 100
                    // damage with a factor of 64 costs 100; with two carried, each gets 6400 * 40
                    // / 200 >> 6 = 20.
                    int scaled;
                    int loss = (scaled = a * Unit.damageTable[b][3]) >> 6;
                    int shared = scaled * 40 / (100 * this.params[4]) >> 6;
                    short cap = this.params[5];
                    for (int i = 0; i < cap; i++) {
                        Entity passenger;
                        if ((passenger = (Unit) WorldScene.findEntityById(this.slots[i])) != null) {
                            passenger.onHit(shared, b, c);
                        }
                    }
                    int remaining;
                    // At 0 the carrier explodes, releases its passengers onto free cells and is
                    // removed.
                    if ((remaining = this.params[2] - loss) <= 0) {
                        remaining = 0;
                        spawnShot(1, 0, true, 0, 0, 0);
                        scatterSlots();
                        WorldScene.removeEntity(this);
                    }
                    this.params[2] = (short) remaining;
                }
                return;
            }
            case 13: {
                // At 0 the object leaves its kind-and-owner bucket before exploding and being
                // removed.
                int loss = a * Unit.damageTable[b][3] >> 6;
                short hp = this.params[3];
                int remaining;
                if ((remaining = hp - loss) <= 0) {
                    remaining = 0;
                    WorldScene.removeBucket(13, this.params[0], this.params[1]);
                    spawnShot(1, 0, true, 0, 0, 0);
                    WorldScene.removeEntity(this);
                }
                this.params[3] = (short) remaining;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Picks the cheapest target not on skipTeam or team 2 within Manhattan distance maxTime. It
     * checks living, unseated units in pool slots 0 to 63; then, unless preferredKind excludes
     * them, buildings in 64 to 159 and carriers and owned objects in 160 to 415. Ties keep the
     * first one found.
     */
    final Entity findTarget(int skipTeam, int maxTime, int baseCost, int preferredKind, int flags) {
        int bestCost = -1;
        int best = -1;
        boolean needUnits = true;
        if (skipTeam == 2) {
            return null;
        }
        for (int i = 0; i < 64; i++) {
            Unit u;
            if (WorldScene.entityActive[i] == 1 && (u = (Unit) WorldScene.entities[i]).lockedTarget == -1
                    && u.team != skipTeam && u.team != 2 && u.health > 0 && (u.flags & 0x8000) == 0) {
                int absX = Math.abs(u.posX - this.posX);
                int absY = Math.abs(u.posY - this.posY);
                int d;
                if ((d = absX + absY) < maxTime && canTarget(u, this)) {
                    // A unit with chargeLevel 16 or more inside a 48 by 24 box is returned at once
                    // and its charge reset, whatever its cost.
                    if (u.chargeLevel >= 16) {
                        if (absX < 48 && absY < 24) {
                            u.chargeLevel = 0;
                            return u;
                        }
                    } else if (MapInfo.canReach(this, u, flags)) {
                        // preferredKind 5 accepts only units whose targetId names a state-5 unit
                        // of type 5.
                        if (preferredKind == 5) {
                            Entity targetedBy;
                            if ((targetedBy = WorldScene.findEntityById(u.targetId)) == null || targetedBy.state != 5
                                    || ((Unit) targetedBy).unitType != 5) {
                                continue;
                            }
                            GameMenu2.markSpyFought();
                        }
                        int cost = computeCost(u, baseCost, d, flags);
                        if (bestCost < 0 || cost < bestCost) {
                            bestCost = cost;
                            best = i;
                            u.pathVisible = false;
                        }
                    }
                }
            }
        }
        // preferredKind 4, 5, 6, 7 and 12 limit the search to units.
        if (preferredKind >= 0) {
            switch (preferredKind) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 12:
                    needUnits = false;
                    break;
                default:
                    break;
            }
        }
        if (needUnits) {
            for (int i = 64; i < 160; i++) {
                Building m;
                int d;
                if (WorldScene.entityActive[i] == 1 && (m = (Building) WorldScene.entities[i]).team != skipTeam
                        && m.team != 2 && m.health > 0 && (m.flags & 0x8000) == 0
                        && (d = Math.abs(m.posX - this.posX) + Math.abs(m.posY - this.posY)) < maxTime
                        && MapInfo.canReach(this, m, flags)) {
                    int cost = computeCost(m, baseCost, d, flags);
                    if (bestCost < 0 || cost < bestCost) {
                        bestCost = cost;
                        best = i;
                    }
                }
            }
            for (int i = 160; i < 416; i++) {
                if (WorldScene.entityActive[i] == 1) {
                    Entity e;
                    if ((e = WorldScene.entities[i]).state == 11) {
                        int d;
                        // A carrier qualifies only when it has an owner other than skipTeam;
                        // neutral carriers with owner 2 are skipped.
                        if (!e.matchesKind(skipTeam) && (d = Math.abs(e.posX - this.posX) + Math.abs(e.posY - this.posY)) < maxTime) {
                            int cost = computeCost(e, baseCost, d, flags);
                            if (bestCost < 0 || cost < bestCost) {
                                bestCost = cost;
                                best = i;
                            }
                        }
                    } else {
                        short owner;
                        int d;
                        if (e.state == 13 && (owner = e.params[1]) != 2 && owner != skipTeam
                                && (d = Math.abs(e.posX - this.posX) + Math.abs(e.posY - this.posY)) < maxTime) {
                            int cost = computeCost(e, baseCost, d, flags);
                            if (bestCost < 0 || cost < bestCost) {
                                bestCost = cost;
                                best = i;
                            }
                        }
                    }
                }
            }
        }
        if (best != -1) {
            return WorldScene.entities[best];
        }
        return null;
    }

    /**
     * Tells whether attacker a may shoot t. Buildings may shoot any unit or building, and other
     * non-units nothing. Units follow the bits of their NPC value 26: 1 for ordinary units, 2 for
     * units with ability bit 0x100 and for buildings, 0x10 for state 7 and 0x20 for carriers.
     */
    public static boolean canTarget(Entity t, Entity a) {
        if (a != null && t != null) {
            if (a.state == 6) {
                if (t.state != 5 && t.state != 6) {
                    return false;
                }
                return true;
            }
            if (a.state != 5) {
                return false;
            }
            int flags = WorldScene.getNpcValue(((Unit) a).unitType, 26);
            switch (t.state) {
                case 5:
                    if ((((Unit) t).abilityFlags & 0x100) != 0) {
                        if ((flags & 2) != 0) {
                            return true;
                        }
                        return false;
                    }
                    if ((flags & 1) != 0) {
                        return true;
                    }
                    return false;
                case 6:
                    if ((flags & 2) != 0) {
                        return true;
                    }
                    return false;
                case 7:
                    if ((flags & 0x10) != 0) {
                        return true;
                    }
                    return false;
                case 11:
                    if ((flags & 0x20) != 0) {
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Cost is a distance times 64 divided by a speed factor from WorldScene.animTable, which has
     * 19 columns per attacker row. Units use row unitType, building types 5 and 6 use rows 16 and
     * 15 (304 = 16 * 19, 285 = 15 * 19), and other attackers use row 0.
     */
    private int computeCost(Entity tgt, int base, int dist, int flags) {
        int k = 0;
        byte speed = 1;
        if (this.state == 5) {
            k = ((Unit) this).unitType * 19;
        } else if (this.state == 6) {
            switch (((Building) this).unitType) {
                case 5:
                    k = 304;
                    break;
                case 6:
                    k = 285;
                    break;
                default:
                    break;
            }
        }
        // Columns: unit targets by unitType, buildings 16 for type 5 and 15 for type 6, carriers
        // 17 and owned objects 18; any other target keeps factor 1.
        switch (tgt.state) {
            case 5:
                speed = WorldScene.animTable[k + ((Unit) tgt).unitType];
                break;
            case 6:
                switch (((Building) tgt).unitType) {
                    case 5:
                        speed = WorldScene.animTable[k + 16];
                        break;
                    case 6:
                        speed = WorldScene.animTable[k + 15];
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                speed = WorldScene.animTable[k + 17];
                break;
            case 13:
                speed = WorldScene.animTable[k + 18];
                break;
            default:
                break;
        }
        // Reachable targets cost the larger of base and dist, unreachable ones base plus dist.
        // With base 40, dist 100 and factor 4, a reachable target costs 6400 / 4 = 1600 and an
        // unreachable one 8960 / 4 = 2240.
        if (MapInfo.canReach(this, tgt, flags)) {
            if (dist < base) {
                return (base << 6) / speed;
            }
            return (dist << 6) / speed;
        }
        return (base + dist << 6) / speed;
    }

    /**
     * Runs the effect of unit o acting on this entity and reports whether anything happened;
     * carriers absorb the unit but still return false.
     */
    public final boolean onInteract(Entity o) {
        switch (this.state) {
            case 6: {
                Unit m;
                Building u;
                // Repairs the building named by the unit's targetId, which need not be this one,
                // by repairAmount, capped at maxHealth.
                if ((u = (Building) WorldScene.findEntityById((m = (Unit) o).targetId)).health + m.repairAmount < u.maxHealth) {
                    u.health += m.repairAmount;
                } else {
                    u.health = u.maxHealth;
                }
                if (u.needsRefill && u.health > u.maxHealth / 2 && u.unitType != 6) {
                    u.updateState();
                    u.needsRefill = false;
                }
                return true;
            }
            case 9: {
                // Toggles both partners together. If any is in mode 1, all go to mode 0; otherwise
                // all go to mode 1, and each vibrates the device and gives order 5 to living units
                // within 64.
                boolean anyOpen = false;
                for (int j = 0; j <= 1; j++) {
                    if (this.params[j] != -1) {
                        Entity part = WorldScene.getEntity(this.params[j]);
                        if (part.mode == 1) {
                            anyOpen = true;
                        }
                    }
                }
                for (int j = 0; j <= 1; j++) {
                    if (this.params[j] != -1) {
                        Entity part = WorldScene.getEntity(this.params[j]);
                        if (anyOpen) {
                            part.changeMode(0, true);
                        } else {
                            part.changeMode(1, true);
                            if (GameMain.vibrateOn && WorldScene.transitionState == 0) {
                                GameMain.devicePlayer.onFinished(500);
                            }
                            for (int i = 0; i < 64; i++) {
                                Unit near;
                                if (WorldScene.entityActive[i] == 1 && (near = (Unit) WorldScene.entities[i]).health > 0
                                        && Math.abs(part.posX - near.posX) + Math.abs(part.posY - near.posY) < 64) {
                                    near.setOrder(5, -1, -1, -1);
                                }
                            }
                        }
                    }
                }
                return true;
            }
            case 11:
                absorb(o);
                break;
            case 13: {
                Unit g = (Unit) o;
                // Only ownerless objects can be taken. The bucket entry moves from owner 2 to the
                // unit's team, the income timer restarts and the new owner's frame is shown.
                if (this.params[1] != 2) {
                    return false;
                }
                WorldScene.removeBucket(13, this.params[0], this.params[1]);
                this.params[1] = (short) g.team;
                WorldScene.addBucket(13, this.params[0], this.params[1]);
                this.delay = 0;
                playAnim();
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Called on a building with a unit. Types 4 and 5 start the building's cooldown from stat 19,
     * type 6 drops it to 0 health and stage 3, and other types are refused.
     */
    public final boolean acceptUnit(Unit o) {
        Building u = (Building) this;
        switch (o.unitType) {
            case 4:
            case 5:
                GameMenu2.countSabotage();
                WorldScene.cooldowns[u.team][u.unitType] = (short) WorldScene.getStatValue(u.veteranLevel, u.unitType, 19);
                return true;
            case 6:
                u.health = 0;
                u.setStage(3);
                return true;
            default:
                return false;
        }
    }

    /**
     * Places and starts an entity; for state 2 effects, l is the LevelData slot or -1 and t the
     * hidden ticks before the animation shows.
     */
    public final void setup(int a, int b, int c, int d, int k, int j, int l, int t) {
        this.posX = a;
        this.posY = b;
        this.animSet = c;
        this.animFrame = d;
        this.flags = k;
        this.phase = j;
        if (this.state == 2) {
            this.animStep = 0;
            this.animTimer = 0;
            this.slots[0] = l;
            this.slots[1] = t;
        }
        startAction();
    }

    /**
     * Draws frame animFrame of the sheet without using animStep.
     */
    private void drawSprite() {
        int fx = this.posX - ViewportScroller.x;
        int fy = this.posY - ViewportScroller.y;
        if ((this.flags & 0x2000) == 0) {
            fy += GameMain.barHeight;
        }
        ObjectTable.slots[this.animSet].draw(this.animFrame, fx, fy, this.flags & EF_SHEET_MASK);
    }

    /**
     * Sets up a static object on sheet 0 with no flags.
     */
    public final void placeAt(int a, int b, int c) {
        this.posX = a;
        this.posY = b;
        this.animSet = 0;
        this.animFrame = c;
        this.flags = 0;
        this.phase = 1;
    }

    /**
     * Fills the state 103 layout: target point in 0 and 1, kind 2, team 3, damage 4, then speed 5
     * and area radius 6 from the kind's level values. The target id goes in 7 and 8 and the owner
     * id in 9 and 10, split into shorts; 15 is the arrival flag, and trail kinds keep the trail's
     * pool index in 14.
     */
    private void configure(int kind, int team, int x, int y, int targetX, int targetY, int targetId, int damage, int ownerId) {
        this.phase = 3;
        this.posX = x;
        this.posY = y;
        this.params[0] = (short) targetX;
        this.params[1] = (short) targetY;
        this.params[2] = (short) kind;
        this.params[3] = (short) team;
        this.params[4] = (short) damage;
        this.params[5] = (short) WorldScene.getLevelValue(kind, 2);
        this.params[6] = (short) WorldScene.getLevelValue(kind, 3);
        this.params[7] = (short) targetId;
        this.params[8] = (short) (targetId >> 16);
        this.params[9] = (short) ownerId;
        this.params[10] = (short) (ownerId >> 16);
        this.params[15] = 0;
        switch (kind) {
            case 6: {
                Entity trail;
                if ((trail = WorldScene.allocateEntity(107)) != null) {
                    trail.setKind((short) 2, x, y, 0);
                    this.params[14] = trail.idLow;
                } else {
                    this.params[14] = -1;
                }
                this.animSet = 36;
                this.direction = directionOf(targetX - x, targetY - y);
                return;
            }
            case 9:
            case 13: {
                // Arc kinds aim within 14 pixels of the target. They pass Background.arcVelocity
                // major / speed, the number of ticks moveToward needs at that speed, with gravity
                // 1; for example, 120 pixels at speed 6 gives 20.
                this.params[0] = (short) (targetX + Background.randomRange(-14, 14));
                this.params[1] = (short) (targetY + Background.randomRange(-14, 14));
                this.params[13] = 0;
                this.params[11] = 1;
                int absX = Math.abs(targetX - x);
                int absY = Math.abs(targetY - y);
                int major = absX > absY ? absX : absY;
                this.params[12] = (short) Background.arcVelocity(major / this.params[5], this.params[11]);
                Entity trail;
                if ((trail = WorldScene.allocateEntity(107)) != null) {
                    trail.setKind((short) 0, x, y, 0);
                    this.params[14] = trail.idLow;
                } else {
                    this.params[14] = -1;
                }
                this.animSet = 12;
                setAnimFrame(20);
                // Cleared so the arc animation loops instead of holding its last step.
                this.flags &= ~0x800;
                return;
            }
            case 10: {
                this.params[13] = 0;
                this.params[11] = 0;
                int absX = Math.abs(targetX - x);
                int absY = Math.abs(targetY - y);
                int major = absX > absY ? absX : absY;
                this.params[12] = (short) Background.arcVelocity(major / this.params[5], this.params[11]);
                Entity trail;
                if ((trail = WorldScene.allocateEntity(107)) != null) {
                    trail.setKind((short) 1, x, y, 0);
                    this.params[14] = trail.idLow;
                } else {
                    this.params[14] = -1;
                }
                this.animSet = 12;
                setAnimFrame(21);
                this.flags &= ~0x800;
                return;
            }
            case 12:
                this.animSet = WorldScene.getLevelValue(kind, 4);
                setAnimFrame(WorldScene.getLevelValue(kind, 5));
                this.phase = 5;
                return;
            default:
                this.animSet = WorldScene.getLevelValue(kind, 4);
                setAnimFrame(WorldScene.getLevelValue(kind, 5));
                return;
        }
    }

    /**
     * Fires weapon at targetId from the muzzle point, which adds the per-type offset left in
     * WorldScene.spriteX and spriteY; a negative damage means the weapon's base damage from level
     * value 0. Most weapons hit at once and spawn only a visual, while the default branch launches
     * a state 103 projectile that deals its damage on arrival.
     */
    final void spawnProjectile(int team, int weapon, int damage, int targetId, int fromX, int fromY) {
        Entity target;
        if ((target = WorldScene.findEntityById(targetId)) == null) {
            return;
        }
        if (this.state == 5) {
            WorldScene.loadEffectOffset(((Unit) this).unitType, this.direction);
        } else if (this.state == 6) {
            WorldScene.loadSpriteOffset(((Building) this).unitType, ((Building) this).veteranLevel, this.direction);
        } else {
            WorldScene.spriteX = 0;
            WorldScene.spriteY = 0;
        }
        int muzzleX = fromX + WorldScene.spriteX;
        int muzzleY = fromY + WorldScene.spriteY;
        if (damage < 0) {
            damage = WorldScene.getLevelValue(weapon, 0);
        }
        switch (weapon) {
            case 0:
            case 2:
            case 7:
            case 15: {
                target.onHit(damage, WorldScene.getLevelValue(weapon, 1), getId());
                Entity spark;
                if ((spark = WorldScene.allocateEntity(2)) != null) {
                    spark.setup(target.posX, target.posY - 5, 12, 1, 512, 4, -1, 0);
                    return;
                }
                break;
            }
            case 3:
            case 4: {
                target.onHit(damage, WorldScene.getLevelValue(weapon, 1), getId());
                Entity beam;
                if ((beam = WorldScene.allocateEntity(104)) != null) {
                    beam.phase = 4;
                    beam.posX = muzzleX;
                    beam.posY = muzzleY;
                    beam.params[0] = (short) target.posX;
                    beam.params[1] = (short) target.posY;
                    beam.delay = 0;
                    return;
                }
                break;
            }
            case 6: {
                target.onHit(damage, WorldScene.getLevelValue(weapon, 1), getId());
                Entity bolt;
                if ((bolt = WorldScene.allocateEntity(113)) != null) {
                    if (target.state == 5 && team == 0) {
                        GameMenu2.countArtilleryHit();
                    }
                    bolt.startProjectile(weapon, muzzleX, muzzleY, target.posX, target.posY);
                    return;
                }
                break;
            }
            case 8:
                target.onHit(damage, WorldScene.getLevelValue(weapon, 1), getId());
                return;
            case 11: {
                Unit shooter = (Unit) this;
                Entity arc;
                if ((arc = WorldScene.allocateEntity(109)) != null) {
                    arc.startMove(11, muzzleX, muzzleY, targetId, false, 0, 0);
                }
                // Lightning adds the shooter's stored pendingDamage and clears it. Unless the
                // target is the shooter's partner, it jumps from the target to up to four other
                // live enemies in pool slots 0 to 159 within getLevelValue(11, 3); type 11 units
                // pass on chainPercent of the total at each jump.
                int total = damage + shooter.pendingDamage;
                shooter.pendingDamage = 0;
                target.onHit(total, 0, getId());
                if (shooter.partnerId != targetId) {
                    int jumps = 4;
                    for (int i = 0; i < 160; i++) {
                        if (WorldScene.entityActive[i] == 1) {
                            if (jumps <= 0) {
                                return;
                            }
                            Entity other;
                            Unit otherUnit;
                            Building otherBase;
                            if ((other = WorldScene.getEntity(i)).state == 5
                                    ? (otherUnit = (Unit) other).health > 0 && otherUnit.team != team && otherUnit.team != 2
                                    : other.state != 6 || (otherBase = (Building) other).health > 0 && otherBase.team != team
                                            && otherBase.team != 2) {
                                int dist = Math.abs(target.posX - other.posX) + Math.abs(target.posY - other.posY);
                                if (dist <= WorldScene.getLevelValue(11, 3) && target.getId() != other.getId()) {
                                    Entity chain;
                                    if ((chain = WorldScene.allocateEntity(109)) != null) {
                                        chain.startMove(11, target.posX, target.posY, other.getId(), true, 0, 0);
                                    }
                                    if (this.state == 5 && ((Unit) this).unitType == 11) {
                                        other.onHit(total * ((Unit) this).chainPercent / 100, 0, getId());
                                    }
                                    jumps--;
                                }
                            }
                        }
                    }
                    return;
                }
                break;
            }
            case 14: {
                target.onHit(damage, WorldScene.getLevelValue(weapon, 1), getId());
                if (target.state == 5) {
                    ((Unit) target).slowTimer = 14;
                }
                Entity spark;
                if ((spark = WorldScene.allocateEntity(2)) != null) {
                    spark.setup(target.posX, target.posY - 5, 12, 1, 512, 4, -1, 0);
                    return;
                }
                break;
            }
            case 16: {
                Entity arc = WorldScene.allocateEntity(109);
                // A level-1 type 5 building shooting a same-team one of its kind draws only the
                // arc, offset toward the shooter, and deals no damage; this is how linked allies
                // feed the leader in update.
                if (target.state == 6 && this.state == 6) {
                    Building self = (Building) this;
                    Building other = (Building) target;
                    if (self.unitType == 5 && self.veteranLevel == 1 && other.unitType == 5 && other.veteranLevel == 1
                            && other.team == self.team) {
                        WorldScene.loadSpriteOffset(5, 1, directionOf(-other.posX + self.posX, -other.posY + self.posY));
                        if (arc != null) {
                            arc.startMove(16, muzzleX, muzzleY, targetId, false, WorldScene.spriteX, WorldScene.spriteY);
                        }
                        return;
                    }
                }
                Building launcher;
                // Level-1 type 5 buildings multiply damage by the attackBonus counted when allies
                // linked to them.
                if (this.state == 6 && (launcher = (Building) this).unitType == 5 && launcher.veteranLevel == 1) {
                    damage *= launcher.attackBonus;
                }
                if (arc != null) {
                    arc.startMove(16, muzzleX, muzzleY, targetId, false, 0, 0);
                }
                target.onHit(damage, 0, getId());
                return;
            }
            case 17: {
                target.onHit(damage, WorldScene.getLevelValue(weapon, 1), getId());
                Entity bolt;
                if ((bolt = WorldScene.allocateEntity(113)) != null) {
                    bolt.startProjectile(weapon, muzzleX, muzzleY, target.posX, target.posY);
                    return;
                }
                break;
            }
            default: {
                Entity shot;
                if ((shot = WorldScene.allocateEntity(103)) != null) {
                    shot.configure(weapon, team, muzzleX, muzzleY, target.posX, target.posY, targetId, damage, getId());
                }
                break;
            }
        }
    }

    /**
     * Creates an explosion: one state 2 effect on sheet 24 with EF_NO_LOOP (flags 512), so it
     * removes itself when done. It is optionally tied to a new LevelData record centred on the
     * point, and count - 1 more effects are scattered within scatter pixels and delayed by random
     * ticks. posY is shifted by biasY during this and restored at the end.
     */
    protected final void spawnShot(int count, int scatter, boolean needTiles, int biasX, int biasY, int time) {
        Entity e1 = WorldScene.allocateEntity(2);
        this.posX = this.posX;
        this.posY += biasY;
        int i = -1;
        if (needTiles && (i = LevelData.findFreeSlot()) > 0) {
            LevelData.levelData[i + 5] = 250;
            LevelData.levelData[i + 1] = 2;
            LevelData.levelData[i + 4] = 26;
            LevelData.levelData[i + 6] = 1;
            int x = this.posX + 3;
            int y = this.posY + 3;
            ObjectTable.slots[3].layout(LevelData.levelData[i + 1], x, y, 0);
            int left = x - (Sprite.bounds[2] - Sprite.bounds[0] >> 1);
            int top = y - (Sprite.bounds[3] - Sprite.bounds[1] >> 1);
            LevelData.levelData[i + 2] = (short) left;
            LevelData.levelData[i + 3] = (short) top;
        }
        if (e1 != null) {
            e1.setup(this.posX, this.posY, 24, 0, 512, 4, i, time);
            for (; count > 1; count--) {
                int n = Background.randomRange(count >> 1, count << 1) + time;
                int x2 = Background.randomRange(-scatter, scatter);
                int y2;
                // The y offset comes from a range that depends on x2, and is 0 when x2 sits at
                // either extreme.
                if (x2 != scatter && x2 != -scatter) {
                    y2 = Background.randomRange(-scatter - x2, scatter + x2);
                } else {
                    y2 = 0;
                }
                Entity effect;
                if ((effect = WorldScene.allocateEntity(2)) != null) {
                    effect.setup(this.posX + x2, this.posY + y2, 24, 0, 512, 4, -1, n);
                }
            }
        }
        this.posX = this.posX;
        this.posY -= biasY;
    }

    /**
     * Switches between mode 0, which clears collision shape 20 or 21 and shows frame 0, and mode
     * 1, which explodes, shows frame 1 and stamps the shape. b also applies the current frame's
     * bounds to the map.
     */
    final void changeMode(int a, boolean b) {
        if (a == this.mode) {
            return;
        }
        switch (a) {
            case 0:
                setAnimFrame(0);
                // Bit 0 of flags chooses between the two collision shapes.
                WorldScene.fillCollision(this.posX, this.posY, 20 + (this.flags & 1), 0);
                break;
            case 1:
                spawnShot(1, 0, true, 0, 0, 0);
                setAnimFrame(1);
                WorldScene.stampCollision(this.posX, this.posY, 20 + (this.flags & 1));
                break;
            default:
                break;
        }
        if (b) {
            Sprite spr = ObjectTable.slots[this.animSet];
            spr.layout(spr.frameOffset(this.animFrame, this.animStep), this.posX, this.posY, 0);
            MapInfo.applyBounds(Sprite.bounds);
        }
        this.mode = a;
    }

    /**
     * Returns 1 when either partner is in mode 1, else 0.
     */
    public final int anyTargetActive() {
        for (int i = 0; i <= 1; i++) {
            if (this.params[i] != -1 && WorldScene.getEntity(this.params[i]).mode == 1) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Label record: kind 0, 20 ticks to live, text id c and placement bits 33, which draw reads.
     */
    public final void initLabel(int a, int b, int c) {
        this.posX = a;
        this.posY = b;
        this.phase = 5;
        short[] label;
        (label = this.params)[0] = 0;
        label[1] = 20;
        label[2] = (short) c;
        label[3] = 33;
        this.delay = 0;
    }

    /**
     * True while the carried count in params[4] is below the capacity in params[5].
     */
    public final boolean hasRoom() {
        if (this.params[4] < this.params[5]) {
            return true;
        }
        return false;
    }

    public final boolean hasCarried() {
        if (this.params[4] > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the owner is 2 or equals a.
     */
    public final boolean matchesKind(int a) {
        short owner;
        if ((owner = this.params[1]) != 2 && owner != a) {
            return false;
        }
        return true;
    }

    /**
     * Seats a unit. The first passenger sets the owner and units of other teams are refused. The
     * unit takes the first free seat, is locked to this carrier, moved onto it, given order 1 and
     * taken out of its group, whose number is kept in slots[i + 8].
     */
    private void absorb(Entity o) {
        Unit d = (Unit) o;
        if (!hasRoom()) {
            return;
        }
        if (this.params[4] == 0) {
            this.params[1] = (short) d.team;
        }
        if (d.team != this.params[1]) {
            return;
        }
        short cap = this.params[5];
        int i;
        for (i = 0; i < cap && this.slots[i] != -1; i++) {
        }
        if (i != cap) {
            this.params[4]++;
            this.slots[i] = d.getId();
            this.slots[i + 8] = d.group;
            d.lockedTarget = getId();
            d.isMoving = false;
            d.posX = this.posX;
            d.posY = this.posY - 1;
            d.setOrder(1, -1, -1, -1);
            WorldScene.removeFromGroup(d);
            int frame;
            if ((frame = 1 + this.params[0] + 6) != this.animFrame) {
                setAnimFrame(frame);
            }
        }
    }

    /**
     * Frees seat index and returns its unit, or null when the seat is empty or the unit is gone.
     * The count falls in the second case too, and the last one out makes the carrier ownerless and
     * empty-looking.
     */
    private Unit release(int index) {
        if (this.slots[index] == -1) {
            return null;
        }
        Unit u;
        if ((u = (Unit) WorldScene.findEntityById(this.slots[index])) != null) {
            u.lockedTarget = -1;
            WorldScene.assignGroup(u, this.slots[index + 8]);
        }
        this.slots[index] = -1;
        this.params[4]--;
        if (this.params[4] == 0) {
            this.params[1] = 2;
            setAnimFrame(1 + this.params[0]);
        }
        return u;
    }

    /**
     * Releases every seat and puts each surviving unit at the centre of a free 8-pixel cell near
     * the carrier; for example, foundX 10 gives x = 84.
     */
    public final void scatterSlots() {
        int ax = this.posX / 8;
        int ay = this.posY / 8;
        short cap = this.params[5];
        for (int i = 0; i < cap; i++) {
            Unit u;
            if ((u = release(i)) != null && MapInfo.findFreeCell(ax, ay, 8)) {
                u.posX = (MapInfo.foundX << 3) + 4;
                u.posY = (MapInfo.foundY << 3) + 4;
                u.setOrder(2, -1, u.posX, u.posY);
            }
        }
        this.params[4] = 0;
    }

    /**
     * Sets up a trail as a 113-short buffer: 8 header shorts and 15 seven-short records (8 + 15 *
     * 7 = 113). Header 0 is the kind, 1 the record count, 2 the next record, 3 to 5 the last point
     * and height, 6 the frame and 7 the done flag; kind 1 uses frame 1 instead of 0.
     */
    private void setKind(short a, int c, int d, int k) {
        switch (a) {
            case 0:
                this.params = new short[113];
                this.params[0] = a;
                this.params[1] = 15;
                this.params[2] = 0;
                this.params[3] = (short) c;
                this.params[4] = (short) d;
                this.params[5] = (short) k;
                this.params[7] = 0;
                this.params[6] = 0;
                this.animSet = 23;
                break;
            case 1:
                this.params = new short[113];
                this.params[0] = a;
                this.params[1] = 15;
                this.params[2] = 0;
                this.params[3] = (short) c;
                this.params[4] = (short) d;
                this.params[5] = (short) k;
                this.params[7] = 0;
                this.params[6] = 1;
                this.animSet = 23;
                break;
            default:
                break;
        }
        this.posX = c;
        this.posY = d;
        // Every record starts with life 0, so nothing is drawn until trailTo writes one.
        for (int i = 0; i < this.params[1]; i++) {
            setSlot(i, 0, (short) 0);
            setSlot(i, 1, (short) 0);
            setSlot(i, 2, (short) 0);
            setSlot(i, 3, (short) 0);
            setSlot(i, 4, (short) 0);
            setSlot(i, 5, (short) 0);
            setSlot(i, 6, (short) 0);
        }
    }

    /**
     * Ages every record by one tick, advancing each one's animation step on its own timer, using
     * this entity's animTimer and animStep as scratch; the done flag stays 1 only if no record is
     * still alive.
     */
    private void trailTo(int x, int y, int height) {
        Sprite spr = ObjectTable.slots[this.animSet];
        short set = this.params[6];
        switch (this.params[0]) {
            case 0:
            case 1: {
                this.params[7] = 1;
                for (int i = 0; i < this.params[1]; i++) {
                    if (getSlot(i, 0) > 0) {
                        setSlot(i, 0, (short) (getSlot(i, 0) - 1));
                        if (getSlot(i, 0) > 0) {
                            this.params[7] = 0;
                            this.animTimer = getSlot(i, 6);
                            this.animTimer--;
                            if (this.animTimer <= 0) {
                                this.animStep = getSlot(i, 5) + 1;
                                setSlot(i, 5, (short) this.animStep);
                                this.animTimer = spr.frameDuration(this.params[6], this.animStep);
                            }
                            setSlot(i, 6, (short) this.animTimer);
                        }
                    }
                }
                // Then writes a new puff into the ring at params[2], jittered by up to 1 pixel,
                // with a random start step and a life equal to the steps left, and moves the ring
                // on. A call at the same point as the previous one marks the trail done.
                int jitterX = x + Background.randomRange(-1, 1);
                int jitterY = y + Background.randomRange(-1, 1);
                int jitterH = height + Background.randomRange(-1, 1);
                short life = (short) spr.frameCount(set);
                short next = this.params[2];
                setSlot(next, 1, (short) jitterX);
                setSlot(next, 2, (short) jitterY);
                setSlot(next, 3, (short) jitterH);
                setSlot(next, 4, (short) 0);
                int startStep = 0 + Background.randomRange(0, 4);
                setSlot(next, 5, (short) startStep);
                setSlot(next, 0, (short) (life - startStep));
                this.animTimer = ObjectTable.slots[this.animSet].frameDuration(set, startStep);
                setSlot(next, 6, (short) this.animTimer);
                this.params[2] = (short) ((next + 1) % this.params[1]);
                this.params[3] = (short) x;
                this.params[4] = (short) y;
                this.params[5] = (short) height;
                if (this.posX == x && this.posY == y) {
                    this.params[7] = 1;
                }
                this.posX = x;
                this.posY = y;
                return;
            }
            case 2:
            // Bolt trails only age their segments and advance each one's step by 1.
            case 3:
                this.params[7] = 1;
                for (int i = 0; i < this.params[1]; i++) {
                    if (getSlot(i, 0) > 0) {
                        setSlot(i, 0, (short) (getSlot(i, 0) - 1));
                        if (getSlot(i, 0) > 0) {
                            this.params[7] = 0;
                            setSlot(i, 5, (short) (getSlot(i, 5) + 1));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws trail records. Bolt kinds 2 and 3 draw each live segment's step frame, plus a frame 4
     * steps on once the step passes 17 or 67, and one line from the segment before the first one
     * past 16 or 66 to the end point. Other kinds draw each puff lifted by its height.
     */
    private void drawLabels(GraphicsWrapper g) {
        int fx = 0 - ViewportScroller.x;
        int fy = GameMain.barHeight - ViewportScroller.y;
        boolean foundLine = false;
        Sprite spr = ObjectTable.slots[this.animSet];
        if (this.params[0] == 2) {
            for (int i = 0; i < this.params[1]; i++) {
                if (getSlot(i, 0) > 0) {
                    short timer;
                    int index;
                    if ((timer = getSlot(i, 5)) > 16 && !foundLine && (index = i - 1) >= 0) {
                        g.setColor(16777215);
                        g.drawLine(getSlot(index, 1) + fx, getSlot(index, 2) + fy, this.params[3] + fx, this.params[4] + fy);
                        foundLine = true;
                    }
                    if (timer > 17) {
                        spr.draw(getSlot(i, 5) + 4, getSlot(i, 1) + fx, getSlot(i, 2) + fy, 0);
                    }
                    spr.draw(getSlot(i, 5), getSlot(i, 1) + fx, getSlot(i, 2) + fy, 0);
                }
            }
            return;
        }
        if (this.params[0] == 3) {
            for (int i = 0; i < this.params[1]; i++) {
                if (getSlot(i, 0) > 0) {
                    short timer;
                    int index;
                    if ((timer = getSlot(i, 5)) > 66 && !foundLine && (index = i - 1) >= 0) {
                        g.setColor(16777215);
                        g.drawLine(getSlot(index, 1) + fx, getSlot(index, 2) + fy, this.params[3] + fx, this.params[4] + fy);
                        foundLine = true;
                    }
                    if (timer > 67) {
                        spr.draw(getSlot(i, 5) + 4, getSlot(i, 1) + fx, getSlot(i, 2) + fy, 0);
                    }
                    spr.draw(getSlot(i, 5), getSlot(i, 1) + fx, getSlot(i, 2) + fy, 0);
                }
            }
            return;
        }
        for (int i = 0; i < this.params[1]; i++) {
            if (getSlot(i, 0) > 0) {
                spr.drawFrame(this.params[6], getSlot(i, 5), getSlot(i, 1) + fx, getSlot(i, 2) + fy - getSlot(i, 3), 0);
            }
        }
    }

    /**
     * Field b of record a lives at 8 + a * 7 + b; fields are life, x, y, height, spare, step and
     * timer, so record 2's step is params[27].
     */
    private short getSlot(int a, int b) {
        return this.params[8 + a * 7 + b];
    }

    private void setSlot(int a, int b, short c) {
        this.params[8 + a * 7 + b] = c;
    }

    private boolean isDone() {
        if (this.params[7] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Sets up an arc from (b, c) to the entity with id d plus offset (k, t); if that entity is
     * gone, the arc removes itself. Only chained kind-11 arcs get an animation.
     */
    private void startMove(int a, int b, int c, int d, boolean z, int k, int t) {
        this.phase = 5;
        this.delay = 0;
        this.flags = 0;
        this.params[0] = (short) a;
        this.params[1] = (short) b;
        this.params[2] = (short) c;
        Entity ent;
        if ((ent = WorldScene.findEntityById(d)) == null) {
            WorldScene.removeEntity(this);
            return;
        }
        this.posX = this.params[3] = (short) (ent.posX + k);
        this.posY = this.params[4] = (short) (ent.posY + t);
        this.params[5] = (short) (z && a == 11 ? 1 : 0);
        if (z && a == 11) {
            this.animSet = WorldScene.getLevelValue(11, 6);
            setAnimFrame(WorldScene.getLevelValue(11, 7));
        }
    }

    /**
     * Builds a bolt from (b, c) to (d, t) with a new trail entity whose buffer holds one segment
     * per 4 pixels of Manhattan length; weapon 6 ends 14 pixels higher.
     */
    private void startProjectile(int a, int b, int c, int d, int t) {
        if (a == 6) {
            t -= 14;
        }
        this.params[0] = (short) a;
        this.params[1] = (short) b;
        this.params[2] = (short) c;
        this.params[3] = (short) d;
        this.params[4] = (short) t;
        Entity proj = WorldScene.allocateEntity(107);
        if (proj == null) {
            WorldScene.removeEntity(this);
            return;
        }
        this.params[5] = proj.idLow;
        this.animSet = 36;
        this.posX = d;
        this.posY = t;
        int dx = d - b;
        int dy = t - c;
        this.direction = directionOf(dx, dy);
        int segments = (Math.abs(dx) + Math.abs(dy)) / 4;
        proj.params = new short[8 + segments * 7];
        if (a == 6) {
            proj.params[0] = 2;
        } else if (a == 17) {
            proj.params[0] = 3;
        }
        proj.params[1] = (short) segments;
        proj.params[2] = 0;
        proj.params[3] = (short) d;
        proj.params[4] = (short) t;
        proj.params[5] = 0;
        proj.params[7] = 0;
        if (a == 6) {
            proj.params[6] = 4;
        } else if (a == 17) {
            proj.params[6] = 9;
        }
        proj.animSet = 36;
        this.delay = 0;
        int x6 = d << 6;
        int y6 = t << 6;
        int x0 = b << 6;
        int y0 = c << 6;
        // Segments are laid from the end back toward the start in 1/64-pixel steps. stage is how
        // far along that walk a segment lies, in ninths, and life is 9 - stage capped at 4, so
        // segments near the shooter fade first. For 40 pixels there are 10 segments, fullDist 2560
        // and band 284.
        int fullDist = Math.abs(x0 - x6) + Math.abs(y0 - y6);
        if (segments == 0) {
            return;
        }
        int xStep = (x0 - x6) / segments;
        int yStep = (y0 - y6) / segments;
        int band = fullDist / 9;
        for (int i = 0; i < segments; i++) {
            int stage = (fullDist - (Math.abs(x0 - x6) + Math.abs(y0 - y6))) / band;
            int life;
            if ((life = 9 - stage) > 4) {
                life = 4;
            }
            proj.setSlot(i, 0, (short) life);
            proj.setSlot(i, 1, (short) (x6 >> 6));
            proj.setSlot(i, 2, (short) (y6 >> 6));
            proj.setSlot(i, 3, (short) 0);
            proj.setSlot(i, 4, (short) 0);
            // Frame steps start at stage + 12 for weapon 6 and stage + 62 for weapon 17, inside
            // the ranges drawLabels tests for kinds 2 and 3.
            if (a == 6) {
                proj.setSlot(i, 5, (short) (stage + 12));
            } else if (a == 17) {
                proj.setSlot(i, 5, (short) (stage + 62));
            }
            proj.setSlot(i, 6, (short) 0);
            x6 += xStep;
            y6 += yStep;
        }
    }

    /**
     * Starts the falling step with the drop 400 pixels above the target at speed 4.
     */
    public final void startOrbitalStrike(int a, int b) {
        this.phase = 5;
        this.posX = a;
        this.posY = b;
        this.slots[0] = 0;
        this.slots[1] = 0;
        this.slots[2] = this.posY - 400;
        this.slots[3] = 4;
        this.slots[4] = 4;
    }

    /**
     * Starts the aircraft at a map corner: integer division picks 0 or the full width (and height)
     * by which half holds the target, so x 500 on an 800-wide map gives 800. The exit point lies
     * 1500 Manhattan-scaled pixels past the target along the same line.
     */
    public final void startCarpetBombing(int lifetime, int targetX, int targetY) {
        this.phase = 6;
        this.animSet = 32;
        this.params[7] = (short) lifetime;
        this.posX = targetX / (MapInfo.pixelWidth >> 1) * MapInfo.pixelWidth;
        this.posY = targetY / (MapInfo.pixelHeight >> 1) * MapInfo.pixelHeight;
        int dx = targetX - this.posX;
        int dy = targetY - this.posY;
        int d = Math.abs(dx) + Math.abs(dy);
        this.params[0] = (short) targetX;
        this.params[1] = (short) targetY;
        this.params[4] = (short) (this.posX + dx * 1500 / d);
        this.params[5] = (short) (this.posY + dy * 1500 / d);
        this.params[2] = (short) targetX;
        this.params[3] = (short) targetY;
        // Carpet bombing: speed 3, shot kind 12, 6 ticks apart, 8 shots, altitude 128, trigger
        // distance 126, and no trail.
        this.params[8] = 3;
        this.params[9] = 12;
        this.params[10] = 6;
        this.params[11] = 8;
        this.params[12] = 128;
        this.params[13] = -1;
        this.params[14] = 0;
        this.params[15] = 0;
        this.params[6] = 126;
        this.mode = 0;
    }

    public final void startRocketStrike(int lifetime, int targetX, int targetY) {
        this.phase = 6;
        this.animSet = 37;
        this.params[7] = (short) lifetime;
        this.posX = targetX / (MapInfo.pixelWidth >> 1) * MapInfo.pixelWidth;
        this.posY = targetY / (MapInfo.pixelHeight >> 1) * MapInfo.pixelHeight;
        int dx = targetX - this.posX;
        int dy = targetY - this.posY;
        int d = Math.abs(dx) + Math.abs(dy);
        this.params[0] = (short) targetX;
        this.params[1] = (short) targetY;
        this.params[4] = (short) (this.posX + dx * 1500 / d);
        this.params[5] = (short) (this.posY + dy * 1500 / d);
        this.params[2] = (short) targetX;
        this.params[3] = (short) targetY;
        // Rocket strike: speed 9, shot kind 13, 3 ticks apart, 5 shots, altitude 128 and trigger
        // distance 256, with a trail entity fed at the direction offsets in params[14] and
        // params[15].
        this.params[8] = 9;
        this.params[9] = 13;
        this.params[10] = 3;
        this.params[11] = 5;
        this.params[12] = 128;
        this.params[6] = 256;
        Entity n;
        if ((n = WorldScene.allocateEntity(107)) != null) {
            n.setKind((short) 0, this.posX, this.posY, 128);
            this.params[13] = n.idLow;
        } else {
            this.params[13] = -1;
        }
        this.params[14] = 0;
        this.params[15] = 0;
        this.mode = 0;
    }

    /**
     * Chooses up to slots[1] living team-0 units within range of (a, b) by squared distance and
     * marks them sheltered. Once the list is full, a closer unit replaces the farthest chosen one,
     * which is unmarked, and the farthest is found again. slots[0] becomes the countdown that
     * state 112 runs down.
     */
    final void chooseTargets(int a, int b) {
        this.slots[0] = 14 * WorldScene.getAnimValue(2, 5);
        Hud.actionParam = this.slots[0];
        this.slots[1] = WorldScene.getAnimValue(2, 3);
        int range = WorldScene.getAnimValue(2, 4);
        int count = 2;
        int worst = -1;
        int worstDist = range * range;
        for (int i = 0; i < 64; i++) {
            Unit u;
            if (WorldScene.entityActive[i] == 1 && (u = (Unit) WorldScene.entities[i]).team == 0 && u.health > 0) {
                int d = (u.posX - a) * (u.posX - a) + (u.posY - b) * (u.posY - b);
                if (d < worstDist) {
                    if (count < 2 + this.slots[1]) {
                        this.slots[count++] = u.getId();
                        u.isSheltered = true;
                        if (count == 2 + this.slots[1]) {
                            worstDist = 0;
                            for (int j = 2; j < 2 + this.slots[1]; j++) {
                                Entity t;
                                int dist;
                                if ((dist = ((t = (Unit) WorldScene.findEntityById(this.slots[j])).posX - a) * (t.posX - a)
                                        + (t.posY - b) * (t.posY - b)) > worstDist) {
                                    worst = j;
                                    worstDist = dist;
                                }
                            }
                        }
                    } else {
                        int id = u.getId();
                        u.isSheltered = true;
                        ((Unit) WorldScene.findEntityById(this.slots[worst])).isSheltered = false;
                        this.slots[worst] = id;
                        worstDist = 0;
                        for (int j = 2; j < 2 + this.slots[1]; j++) {
                            Entity t;
                            int dist;
                            if ((dist = Math.abs((t = (Unit) WorldScene.findEntityById(this.slots[j])).posX - a) * Math.abs(t.posX - a)
                                    + Math.abs(t.posY - b) * Math.abs(t.posY - b)) > worstDist) {
                                worst = j;
                                worstDist = dist;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Places the four storm pieces rightPanelX to each side of the target and about
     * thirdPlayHeight above it, for mode 0 to slide in.
     */
    public final void startLightningStorm(int a, int b) {
        this.phase = 5;
        this.posX = a;
        this.posY = b;
        this.params[0] = (short) (this.posX - GameMain.rightPanelX);
        this.params[1] = (short) (this.posY - GameMain.thirdPlayHeight + 8);
        this.params[2] = (short) (this.posX - GameMain.rightPanelX);
        this.params[3] = (short) (this.posY - GameMain.thirdPlayHeight - GameMain.rightPanelX);
        this.params[4] = (short) (this.posX + GameMain.rightPanelX);
        this.params[5] = (short) (this.posY - GameMain.thirdPlayHeight - 16);
        this.params[6] = (short) (this.posX + GameMain.rightPanelX);
        this.params[7] = (short) (this.posY - GameMain.thirdPlayHeight + 8);
        this.delay = 0;
        this.mode = 0;
        this.animSet = 36;
    }

    /**
     * The frame is 19 + kind * 3 + the owner column; when sideA is 1, the columns of owners 0 and
     * 1 swap and owner 2 stays. For example, kind 1, owner 0 and sideA 1 give 19 + 3 + 1 = 23.
     */
    private void playAnim() {
        int b = this.params[1];
        if (WorldScene.sideA == 1 && b != 2) {
            b ^= 1;
        }
        setAnimFrame(this.params[0] * 3 + b + 19);
    }
}
