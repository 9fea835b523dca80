/*
 * Runs one mobile unit: per-type stats come from a 28-short row of WorldScene.unitStatTable, and
 * updateState advances the unit once per tick. Each tick first runs shared timers (cooldown,
 * regeneration, flee, slow, shield), then a mode step (idle, walking, aiming, firing, dying,
 * corpse, waiting for a path, entering), then an order step that picks the next mode through
 * release(int) or requests paths. moveToward asks PathFinder for a route, mode 5 copies it into
 * pathSteps, and stepToward walks it backwards. absorbDamage scales hits by damageTable, feeds
 * shields and kill credit, and starts death through setOrder. readState must set unitType before
 * loadFromTable, and enterWorld then starts the unit guarding.
 */
package unnamed;

import java.io.IOException;

public final class Unit extends Entity {
    // damage multipliers (out of 64) indexed by damage type and armour class
    public static final int[][] damageTable = new int[][]{{64, 32, 16, 16}, {32, 64, 32, 64}, {16, 64, 32, 16}, {64, 64, 64, 64}, {64, 0, 0, 0}};
    /**
     * Unit type id, -1 after a reset. It selects the 28-short row of WorldScene.unitStatTable and
     * the per-type cases (0 to 14) in the switches of this class.
     */
    byte unitType;
    /**
     * Side number. Team 0 reveals fog, is counted in sessionCountA and gets order lines drawn.
     * Team 1 is counted in sessionCountC. Team 2 is never crushed and gets a yellow health bar.
     */
    byte team;
    short health;
    private short maxHealth;
    /**
     * Loaded from stat column 1. Here it is used only as the per-tick step length given to
     * stepToward, cut to 30% while fleeing and to 50% while slowed.
     */
    private short attack;
    /**
     * Fog-reveal radius for team 0 and the reach of target searches. enterWorld doubles it when
     * WorldScene.skipCollision is set.
     */
    private int sight;
    /**
     * Leash for guard orders. A walking guard drops its target once it is beyond this distance
     * from the anchor in params[2..3]. An idle guard walks back once it is more than half of this
     * away.
     */
    private int sightBonus;
    /**
     * Manhattan distance within which a target can be fired on, entered or interacted with. It is
     * also the range argument passed to findTarget.
     */
    public int moveRange;
    /**
     * A new attack may begin only once attackCooldown exceeds this value, and updateState caps the
     * cooldown at twice it. It is recomputed on each promotion.
     */
    private int maxDelay;
    /**
     * Damage handed to spawnProjectile. A promotion recomputes it from the weapon's level value.
     */
    private int baseDamage;
    private int weaponId;
    /**
     * Ranges from 0 to 2. addExperience never raises it past 2, and drawStatus shows a badge for
     * levels 1 and 2.
     */
    byte veteranLevel;
    /**
     * A healing pulse fires once regenTimer passes 14 times this value.
     */
    private byte regenInterval;
    /**
     * Experience needed for the next veteran level. experience restarts at 0 on each promotion.
     */
    private int experienceNeeded;
    private int experience;
    /**
     * Percentages applied per veteran level by addExperience: damageBonus raises baseDamage and
     * speedBonus shortens maxDelay.
     */
    private short damageBonus;
    private short speedBonus;
    /**
     * Each regen pulse heals twice regenAmount. It heals only when veteranLevel has reached
     * regenLevel or the team has at least one entry in bucket (13, 2).
     */
    private short regenAmount;
    private short regenLevel;
    /**
     * Group number passed to WorldScene.assignGroup. Groups 1 and 2 get their own ground marker in
     * drawShadow.
     */
    byte group;
    /**
     * Selects the reach value passed to MapInfo.canReach: 16 when set, 10 otherwise.
     */
    private boolean longRange;
    /**
     * When false, the unit never fires while walking and skips the in-motion target scans of move
     * and waypoint orders.
     */
    private boolean autoTarget;
    /**
     * Drawing switch read by drawLabels, drawStatus and drawShadow. This class clears it in
     * readState and loadFromTable but never sets it.
     */
    boolean isMoving;
    /**
     * Requests the health bar for one frame; drawStatus clears it after drawing.
     */
    boolean showBar;
    /**
     * Set for types 1 and 3. These carry a second animation (the overlay fields) whose facing,
     * cargoDir, turns separately from direction.
     */
    boolean isCarrier;
    byte cargoDir;
    /**
     * Overlay state bits: 0x20 marks the overlay clip as finished, 0x800 holds it on its last
     * frame, and the low three bits are passed as draw flags.
     */
    private int overlayFlags;
    /**
     * Sprite slot in ObjectTable.slots for the overlay, -1 when the unit has none.
     */
    private int overlaySlot;
    private int overlayAnim;
    private int overlayFrame;
    /**
     * Ticks left on the current overlay frame; 0 means the overlay is not animating.
     */
    private int overlayTimer;
    /**
     * Screen bounds recomputed by resizePath. Index 1 is the top edge used for bars and badges;
     * indices 0 and 2 give the width tested in drawShadow.
     */
    int[] pathPoints;
    /**
     * Size used by avoidCollision: 5 by default, 8 for the larger types.
     */
    private byte collisionRadius;
    /**
     * Entity id of the current target or order object, -1 for none.
     */
    int targetId;
    /**
     * Route of cell coordinate pairs, x at even and y at odd indices. It is consumed from
     * pathIndex down to 0, so pair 0 is the final destination. Cell c maps to pixel c*8+4, the
     * cell's centre.
     */
    public byte[] pathSteps;
    /**
     * Handle of an outstanding PathFinder request, -1 when none; mode 5 polls it.
     */
    private int pendingMove;
    /**
     * Index of the x byte of the current waypoint pair in pathSteps, -1 when no route remains.
     */
    public int pathIndex;
    /**
     * Current order as last passed to setOrder: 1 guards an anchor point, 2 moves to a point, 3
     * attacks a target, 4 and 6 approach an object to interact with or enter it, 5 marks death, 7
     * chases, and 8 follows waypoints.
     */
    int orderType;
    /**
     * End point of the white order line drawn by drawLabels; setOrder resets it to -1.
     */
    private short orderX;
    private short orderY;
    /**
     * Set by absorbDamage for teams other than 0. Team 0 units use hitTimer instead, which each
     * hit sets to 30.
     */
    boolean underAttack;
    byte hitTimer;
    byte spinAngle;
    /**
     * Throttles target searches. A search runs when the timer drops to 0, after which it restarts
     * at 2. Losing a target sets it to 6 for a longer pause.
     */
    private short scanTimer;
    private short regenTimer;
    /**
     * Type 5 charges this up to 16 while idle; at 16 its sprite frame changes and an extra marker
     * is drawn. Any hit resets it, as does entering modes 1, 2, 3 or 6.
     */
    short chargeLevel;
    /**
     * Ticks since the last attack start. startAttack sets it to -1 (0 for a lone type 11), and
     * mode 7 times the shots of types 3 and 8 from it.
     */
    private short attackCooldown;
    /**
     * Ticks of slowed movement. It counts down to 0 each tick and halves the step while positive.
     */
    short slowTimer;
    /**
     * True when the current attack began while walking. Mode 7 then keeps stepping along the route
     * and returns to mode 1 instead of mode 2.
     */
    private boolean isAttacking;
    /**
     * While not -1, the unit is neither drawn by drawStatus nor targetable.
     */
    int lockedTarget;
    short repairAmount;
    /**
     * Type 11 link. It holds the id of a same-type ally nearer the shared target, or -2 when this
     * unit is itself in range with no nearer ally, or -1 for none. findPartnerCheck fills it.
     */
    int partnerId;
    /**
     * Damage passed to this type 11 unit by allies of its type; it is added to the next shot.
     */
    int pendingDamage;
    /**
     * Flee ticks, set to 64 by a heavy hit. While positive, the unit moves at 30% speed, takes
     * reduced damage and uses flee animations.
     */
    short fleeTimer;
    /**
     * A non-zero value freezes the flee countdown and stops heavy hits from starting a new one.
     */
    byte shelter;
    /**
     * While set, absorbDamage applies no health loss and crushNearby skips the unit. drawStatus
     * also draws a shelter icon.
     */
    boolean isSheltered;
    boolean teleporting;
    /**
     * Records whether the mode being left was walking, or attacking on the move. Type 12 uses it
     * to choose its dying and corpse frames.
     */
    private boolean armed;
    /**
     * Shield points: -1 when off, otherwise 0 to 30. Hits drain the shield before health.
     */
    private byte alertLevel;
    /**
     * Counts up to 42, and the shield exists only while it is below 42. A nearby type 13 unit
     * resets it to 0.
     */
    private byte alertTimer;
    /**
     * Ticks toward the next +3 shield gain; any hit restarts it.
     */
    private byte alertTick;
    /**
     * Set to 4 by a hit and decremented by each drawStatus call. While positive, the hit frame of
     * the shield icon is drawn.
     */
    private byte flashTimer;
    int abilityFlags;
    short chainPercent;
    /**
     * Waypoint id followed by order 8, looked up in Triggers.
     */
    private int pendingTarget;
    /**
     * Order ticks to linger at the current waypoint, taken from Triggers.points[index + 4].
     */
    private int waitCount;
    /**
     * Set for some victim types on a kill by unit type 2 or 11, or by building type 5. The body is
     * then not rendered, and release(3) spawns an effect instead of a death clip.
     */
    private boolean isRetreating;
    /**
     * Set when the unit is killed by crushNearby; the dying mode then drops a ground decal.
     */
    private boolean crushed;
    /**
     * drawLabels draws nothing unless this is set. Several order paths clear it, and nothing in
     * this class sets it.
     */
    public boolean pathVisible;
    /**
     * Always true for team 0. For other teams it is true only where WorldScene.visibilityOf
     * reports 40 or more for the unit's bounds.
     */
    public boolean canMove;

    public Unit(int type) {
        super(type);
        this.isRetreating = false;
        this.crushed = false;
        this.pathVisible = false;
        // The no-argument release puts every field into its reset state; it is distinct from the
        // mode-changing release(int).
        this.release();
    }

    /**
     * Clears the instance back to a blank unit, with no type, no team, and empty route and bounds
     * buffers.
     */
    public final void release() {
        this.tick = 0;
        this.unitType = -1;
        this.team = 0;
        this.direction = 0;
        this.underAttack = false;
        this.hitTimer = -1;
        this.health = 0;
        this.maxHealth = 0;
        this.attack = 0;
        this.isCarrier = false;
        this.autoTarget = false;
        this.isMoving = false;
        this.group = 0;
        this.overlaySlot = -1;
        this.overlayAnim = -1;
        this.overlayFrame = -1;
        this.overlayTimer = -1;
        // state 5 is the value checked before an Entity is cast to Unit, as absorbDamage and
        // crushNearby do.
        this.state = 5;
        this.pathPoints = null;
        this.params = null;
        this.pathSteps = null;
        // The old arrays are dropped and a collection is requested before fresh ones are
        // allocated.
        System.gc();
        this.pathPoints = new int[4];
        this.params = new short[4];
        this.isAttacking = false;
        this.targetId = -1;
        this.orderType = 0;
        // 64 bytes hold 32 (x, y) route pairs.
        this.pathSteps = new byte[64];
        this.pendingMove = -1;
        this.pathIndex = -1;
        this.orderX = -1;
        this.orderY = -1;
        this.lockedTarget = -1;
        this.veteranLevel = 0;
        this.regenInterval = 1;
        this.experienceNeeded = 1;
        this.experience = 0;
        this.damageBonus = 0;
        this.speedBonus = 0;
        this.regenAmount = 0;
        this.regenLevel = 0;
        this.regenTimer = 0;
        this.longRange = false;
        this.repairAmount = 0;
        this.attackCooldown = 0;
        this.partnerId = -1;
        this.pendingDamage = 0;
        this.fleeTimer = 0;
        this.shelter = 0;
        this.teleporting = false;
        this.isSheltered = false;
        this.armed = false;
        // The shield is off, with its timer at 42, so it stays off until something resets the
        // timer.
        this.alertLevel = -1;
        this.alertTimer = 42;
        this.alertTick = 0;
        this.flashTimer = 0;
        this.abilityFlags = 0;
        this.flags = 0;
        this.pendingTarget = -1;
        this.waitCount = 0;
    }

    /**
     * Clears veteran progress, attack timing, the partner link, shelter and ability flags, but
     * keeps type, team and position.
     */
    public final void onReleased() {
        this.veteranLevel = 0;
        this.experience = 0;
        this.attackCooldown = 0;
        this.partnerId = -1;
        this.isSheltered = false;
        this.abilityFlags = 0;
    }

    /**
     * Reads five single bytes in this fixed order; values above 127 become negative after the byte
     * cast. It must run before loadFromTable, which indexes the stat table by unitType and copies
     * direction into cargoDir.
     */
    public final void readState(PackedResourceStream in) throws IOException {
        this.isMoving = false;
        this.unitType = (byte)in.read();
        this.team = (byte)in.read();
        this.direction = (byte)in.read();
        this.group = (byte)in.read();
        this.veteranLevel = (byte)in.read();
    }

    public final void loadFromTable() {
        // Each type owns 28 consecutive shorts. Type 3 starts at 84, so its health is element 84
        // and its maxDelay element 89.
        int base = this.unitType * 28;
        this.health = WorldScene.unitStatTable[base];
        this.maxHealth = this.health;
        this.attack = WorldScene.unitStatTable[base + 1];
        this.sight = WorldScene.unitStatTable[base + 2];
        this.sightBonus = WorldScene.unitStatTable[base + 3];
        this.moveRange = WorldScene.unitStatTable[base + 4];
        this.maxDelay = WorldScene.unitStatTable[base + 5];
        this.weaponId = WorldScene.unitStatTable[base + 8];
        this.baseDamage = WorldScene.unitStatTable[base + 6];
        this.experience = 0;
        this.experienceNeeded = WorldScene.unitStatTable[base + 12];
        this.damageBonus = WorldScene.unitStatTable[base + 13];
        this.speedBonus = WorldScene.unitStatTable[base + 14];
        this.regenAmount = WorldScene.unitStatTable[base + 15];
        this.regenLevel = WorldScene.unitStatTable[base + 16];
        this.regenInterval = (byte)WorldScene.unitStatTable[base + 17];
        this.repairAmount = WorldScene.unitStatTable[base + 22];
        this.abilityFlags = WorldScene.unitStatTable[base + 26];
        // A column 18 value of exactly 1 marks long reach; any other value means short reach.
        this.longRange = WorldScene.unitStatTable[base + 18] == 1;
        this.chainPercent = WorldScene.unitStatTable[base + 27];
        this.delay = 0;
        this.scanTimer = 0;
        this.regenTimer = 0;
        this.chargeLevel = 0;
        this.slowTimer = 0;
        this.isCarrier = false;
        this.autoTarget = true;
        this.isMoving = false;
        this.collisionRadius = 5;
        this.teleporting = false;
        this.pathVisible = false;
        this.lockedTarget = -1;
        WorldScene.assignGroup(this, this.group);
        // Picks the sprite set per type. Carriers 1 and 3 reuse their sprite set as the overlay
        // slot and start with the overlay facing the hull. Several types lose automatic targeting
        // or get radius 8.
        switch (this.unitType) {
            case 0: {
                this.animSet = 9;
                break;
            }
            case 1: {
                this.isCarrier = true;
                this.animSet = 10;
                this.overlaySlot = 10;
                this.cargoDir = this.direction;
                this.collisionRadius = 8;
                break;
            }
            case 2: {
                this.animSet = 17;
                break;
            }
            case 3: {
                this.isCarrier = true;
                this.animSet = 21;
                this.overlaySlot = 21;
                this.cargoDir = this.direction;
                this.collisionRadius = 8;
                break;
            }
            case 4: {
                this.autoTarget = false;
                this.animSet = 16;
                break;
            }
            case 5: {
                this.animSet = 18;
                break;
            }
            case 6: {
                this.animSet = 19;
                break;
            }
            case 7: {
                this.animSet = 20;
                break;
            }
            case 8: {
                this.animSet = 22;
                this.autoTarget = false;
                this.collisionRadius = 8;
                break;
            }
            case 9: {
                this.animSet = 28;
                break;
            }
            case 10: {
                this.animSet = 31;
                this.autoTarget = false;
                break;
            }
            case 11: {
                this.animSet = 33;
                this.autoTarget = false;
                this.partnerId = -1;
                this.collisionRadius = 8;
                break;
            }
            case 12: {
                this.animSet = 34;
                break;
            }
            case 13: {
                this.animSet = 35;
                this.autoTarget = false;
                this.collisionRadius = 8;
                break;
            }
            case 14: {
                this.animSet = 38;
                this.autoTarget = false;
                this.partnerId = -1;
                this.collisionRadius = 8;
            }
        }
        this.showBar = false;
        this.pendingMove = -1;
        this.pathIndex = -1;
        this.underAttack = false;
        this.hitTimer = -1;
        this.isAttacking = false;
        // One past maxDelay, so startAttack accepts the first attack without waiting.
        this.attackCooldown = (short)(this.maxDelay + 1);
        this.partnerId = -1;
        this.pendingDamage = 0;
        this.fleeTimer = 0;
        this.shelter = 0;
        this.isSheltered = false;
        this.armed = false;
        this.isRetreating = false;
        this.crushed = false;
    }

    /**
     * Registers a freshly loaded unit with the world counters and starts it on a guard order at
     * its spawn point.
     */
    public final void enterWorld() {
        // setOrder returns at once when the previous order is 5. Setting -1 first makes sure the
        // new guard order is applied even for a reused instance.
        this.orderType = -1;
        WorldScene.addBucket(5, this.unitType, this.team);
        if (this.team == 0) {
            WorldScene.sessionCountA++;
        }
        if (this.team == 1) {
            WorldScene.sessionCountC++;
        }
        // Order 0 falls into setOrder's default branch: guard, with the anchor at the current
        // position.
        this.setOrder(0, -1, -1, -1);
        this.revealFog();
        Triggers.notifyMove(this, this.posX, this.posY);
        this.alertLevel = -1;
        this.alertTimer = 42;
        this.alertTick = 0;
        this.flashTimer = 0;
        // With skipCollision, the sight radius doubles and also becomes the attack distance, and
        // the guard leash drops to 0. For example, sight 60 becomes 120 for both.
        if (WorldScene.skipCollision) {
            this.sight <<= 1;
            this.moveRange = this.sight;
            this.sightBonus = 0;
        }
        this.canMove = true;
    }

    /**
     * Per-tick driver. It updates visibility, then the shared timers, then the mode step, then
     * body and overlay animation, and last the order step that may pick the next mode.
     */
    public final void updateState() {
        if (this.team == 0) {
            this.canMove = true;
        } else if (WorldScene.visibilityOf(this.computeBoundsAt()) >= 40) {
            this.canMove = true;
        } else {
            this.canMove = false;
        }
        // Bit 8 freezes the unit completely: no timers, mode step, animation or order step this
        // tick.
        if ((this.flags & 8) != 0) {
            return;
        }
        // Timers stop once the unit is dying (mode 3) or a corpse (mode 4).
        if (this.mode != 3 && this.mode != 4) {
            this.attackCooldown = (short)(this.attackCooldown + 1);
            // With maxDelay 20, the counter stops at 40, well past the attack threshold and far
            // inside the short range.
            if (this.attackCooldown > this.maxDelay << 1) {
                this.attackCooldown = (short)(this.maxDelay << 1);
            }
            this.regenTimer = (short)(this.regenTimer + 1);
            // With regenInterval 2, the timer must exceed 28, so a pulse lands every 29 ticks.
            // Dead and full-health units heal nothing, but the timer still restarts.
            if (this.regenTimer > 14 * this.regenInterval) {
                Unit self = this;
                if ((self.veteranLevel >= self.regenLevel || WorldScene.getBucket(13, 2, self.team) > 0) && self.health < self.maxHealth && self.health > 0) {
                    self.health += self.regenAmount << 1;
                    if (self.health > self.maxHealth) {
                        self.health = self.maxHealth;
                    }
                }
                this.regenTimer = 0;
            }
            // When the flee countdown reaches 0, onCooldown swaps the flee animation back to the
            // normal idle or walking clip.
            if (this.fleeTimer > 0 && this.shelter == 0) {
                this.fleeTimer = (short)(this.fleeTimer - 1);
                if (this.fleeTimer == 0) {
                    this.onCooldown();
                }
            }
            this.slowTimer = (short)(this.slowTimer - 1);
            if (this.slowTimer < 0) {
                this.slowTimer = 0;
            }
            Unit self = this;
            // Shield cycle. While alertTimer is under 42 a shield exists; it starts at 0 and grows
            // by 3 every 14 ticks up to 30. When the timer reaches 42 the shield drops. After
            // three 14-tick periods it holds 9 points.
            if (self.alertTimer < 42) {
                self.alertTimer = (byte)(self.alertTimer + 1);
            }
            if (self.alertLevel >= 0) {
                if (self.alertTimer == 42) {
                    self.alertLevel = -1;
                }
            } else if (self.alertTimer < 42) {
                self.alertLevel = 0;
            }
            self.alertTick = (byte)(self.alertTick + 1);
            if (self.alertTick >= 14 && self.alertLevel >= 0) {
                self.alertLevel = (byte)(self.alertLevel + 3);
                if (self.alertLevel > 30) {
                    self.alertLevel = 30;
                }
                self.alertTick = 0;
            }
            // Type 13 resets alertTimer to 0 for every ally of its team within 100 pixels (squared
            // distance under 10000), keeping their shields up. The loop includes the unit itself,
            // so it pulses again only after its own timer climbs past 7.
            if (this.unitType == 13 && this.alertTimer > 7) {
                Unit other = this;
                for (int slot = 0; slot < 64; ++slot) {
                    Unit third;
                    if (WorldScene.entityActive[slot] != 1 || (third = (Unit)WorldScene.getEntity(slot)) == null || third.health <= 0 || third.team != other.team) continue;
                    int distSq = (other.posX - third.posX) * (other.posX - third.posX) + (other.posY - third.posY) * (other.posY - third.posY);
                    int unusedSq = 0;
                    if (distSq >= 10000) continue;
                    third.alertTimer = 0;
                }
            }
        }
        // Mode step: 0 idle, 1 walking a route, 2 turning to fire, 3 dying, 4 corpse, 5 waiting
        // for a path, 6 handing itself to a target, 7 firing, 8 timed action on a nearby target.
        switch (this.mode) {
            case 0: {
                Unit self = this;
                switch (self.unitType) {
                    case 5: {
                        // Type 5 builds charge while idle unless bit 0x100 is set; that bit also
                        // blocks the animation changes in this step.
                        if ((self.flags & 0x100) == 0) {
                            self.chargeLevel = (short)(self.chargeLevel + 1);
                            if (self.chargeLevel > 16) {
                                self.chargeLevel = 16;
                            }
                        }
                        break;
                    }
                }
                self.updateDirection();
                // Idle fidget. delay starts at a negative random value and counts up; at 50 a
                // one-shot idle clip plays with its last frame held (0x800). After the clip
                // finishes, a new negative delay is drawn. Starting from -150, the clip begins 200
                // ticks later.
                if (self.fleeTimer == 0) {
                    self.delay++;
                    if (self.delay == 50) {
                        Unit other = self;
                        if ((self.flags & 0x100) == 0) {
                            switch (other.unitType) {
                                case 0: 
                                case 2: 
                                case 4: 
                                case 5: 
                                case 6: 
                                case 7: 
                                case 8: 
                                case 9: 
                                case 10: 
                                case 11: 
                                case 12: 
                                case 14: {
                                    other.flags |= 0x800;
                                    other.setAnimFrame(3 + (Background.nextInt(2) << 1) + 8);
                                }
                            }
                        }
                        break;
                    }
                    if (self.delay <= 50 || !self.isAnimDone()) break;
                    self.delay = -Background.randomRange(100, 200);
                    self.resetDelay();
                }
                break;
            }
            case 1: {
                Unit self = this;
                boolean ok = true;
                // A carrier more than 4 pixels from its waypoint first turns the hull. If the turn
                // does not reach the wanted facing this tick, ok stays false and no step is taken.
                if (self.isCarrier) {
                    int dx = self.params[0] - self.posX;
                    int dy = self.params[1] - self.posY;
                    byte dir;
                    if (Math.abs(dx) + Math.abs(dy) > 4 && (dir = Entity.directionOf(dx, dy)) != self.direction) {
                        self.direction = Entity.turnToward(dir, self.direction);
                        self.resetWait();
                        if (dir != self.direction) {
                            ok = false;
                        }
                    }
                }
                if (ok) {
                    self.revealFog();
                    int oldX = self.posX;
                    int oldY = self.posY;
                    // Slow overrides flee when both are running. With attack 10, the step is 10
                    // normally, 3 while fleeing and 5 while slowed.
                    int moveCost = self.attack;
                    if (self.fleeTimer > 0) {
                        moveCost = self.attack * 30 / 100;
                    }
                    if (self.slowTimer > 0) {
                        moveCost = self.attack * 50 / 100;
                    }
                    // A non-zero result (route finished or next waypoint blocked) drops the unit
                    // to idle and skips firing this tick.
                    if (self.stepToward(moveCost) != 0) {
                        self.release(0);
                        self.crushNearby();
                        // notifyMove receives the position from before the step.
                        Triggers.notifyMove(self, oldX, oldY);
                        break;
                    }
                    self.resetWait();
                    self.crushNearby();
                    Triggers.notifyMove(self, oldX, oldY);
                }
                // Firing on the move: a target within moveRange and reachable is engaged without
                // stopping. Carriers turn the overlay toward it. Other units give up this tick
                // when their facing index differs from the target direction by more than 2.
                if (self.autoTarget && self.fleeTimer == 0 && self.targetId != -1) {
                    Entity target = WorldScene.findEntityById(self.targetId);
                    if (target != null && target.getCount() > 0) {
                        int dx = target.posX - self.posX;
                        int dy = target.posY - self.posY;
                        int dist = Math.abs(dx) + Math.abs(dy);
                        int range = 10;
                        if (self.longRange) {
                            range = 16;
                        }
                        if (dist <= self.moveRange && MapInfo.canReach(self, target, range)) {
                            byte dir = Entity.directionOf(dx, dy);
                            if (dir != self.direction || self.isCarrier && dir != self.cargoDir) {
                                if (self.isCarrier) {
                                    self.cargoDir = Entity.turnToward(dir, self.cargoDir);
                                    self.resetWait();
                                } else if (Math.abs(self.direction - dir) > 2) {
                                    break;
                                }
                            }
                            // The attack starts only when the body clip has ended and, for
                            // carriers, the overlay points at the target.
                            if (self.isAnimDone() && (!self.isCarrier || self.cargoDir == dir)) {
                                self.startAttack(true);
                            }
                            break;
                        }
                        if (ok) {
                            self.updateDirection();
                        }
                    }
                    break;
                }
                if (ok) {
                    self.updateDirection();
                }
                break;
            }
            case 2: {
                Unit self = this;
                // Mode 2 drops to idle as soon as the target is gone, dead, out of range or
                // unreachable.
                Entity target = WorldScene.findEntityById(this.targetId);
                if (target == null || target.getCount() <= 0) {
                    self.targetId = -1;
                    self.release(0);
                    break;
                }
                int dx = target.posX - self.posX;
                int dy = target.posY - self.posY;
                int range = 10;
                if (self.longRange) {
                    range = 16;
                }
                if (Math.abs(dx) + Math.abs(dy) > self.moveRange || !MapInfo.canReach(self, target, range)) {
                    self.release(0);
                    break;
                }
                byte dir = Entity.directionOf(dx, dy);
                // Turns toward the target: carriers turn the overlay, other units the body. The
                // matching turn clip is set only when it is not already showing; its offset is 48
                // for carriers, 88 for a fleeing infantry-like type, and 0 otherwise.
                if (dir != self.direction || self.isCarrier && dir != self.cargoDir) {
                    if (self.isCarrier) {
                        self.cargoDir = Entity.turnToward(dir, self.cargoDir);
                    } else {
                        self.direction = Entity.turnToward(dir, self.direction);
                    }
                    Unit other = self;
                    if ((self.flags & 0x100) == 0) {
                        int animOff = 0;
                        switch (other.unitType) {
                            case 0: 
                            case 2: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7: 
                            case 9: 
                            case 10: 
                            case 12: {
                                animOff = 0;
                                if (other.fleeTimer <= 0) break;
                                animOff = 88;
                                break;
                            }
                            case 1: 
                            case 3: {
                                animOff = 48;
                                break;
                            }
                            case 8: 
                            case 13: {
                                animOff = 0;
                                break;
                            }
                            case 11: 
                            case 14: {
                                animOff = 0;
                            }
                        }
                        if (other.isCarrier) {
                            if (other.overlayAnim != animOff + other.cargoDir) {
                                other.setAttackFrame(animOff + other.cargoDir);
                            }
                        } else {
                            if (other.animFrame != animOff + other.direction) {
                                other.setAnimFrame(animOff + other.direction);
                            }
                            other.resizePath();
                        }
                    }
                }
                // Fires only once the relevant facing matches the target direction exactly.
                if (self.isCarrier) {
                    if (self.cargoDir != dir) break;
                    self.startAttack(false);
                    break;
                }
                if (self.direction != dir) break;
                self.startAttack(false);
                break;
            }
            case 3: {
                Unit self = this;
                // A crushed unit leaves a decal on its first dying step, using the facing opposite
                // to its own. Direction 6 gives (6+4)-8 = 2, which is decal slot 14.
                if (this.crushed && self.animStep == 1) {
                    int missleSlot;
                    int dir = self.direction + 4;
                    if (dir > 7) {
                        dir = dir - 7 - 1;
                    }
                    missleSlot = dir + 12;
                    WorldScene.addTileCommand(self.posX, self.posY, 2, missleSlot, 0, 1);
                    Sprite sprite = ObjectTable.slots[2];
                    sprite.layout(missleSlot, self.posX, self.posY, 0);
                    MapInfo.applyBounds(Sprite.bounds);
                }
                // Waits for the body clip and, for carriers, the overlay clip as well before the
                // unit becomes a corpse.
                if (!self.isAnimDone() || self.isCarrier && (!self.isCarrier || !self.isAttackDone())) break;
                self.release(4);
                break;
            }
            case 4: {
                int missleSlot;
                Unit self = this;
                // delay was set from WorldScene.getNpcValue(unitType, 9) when the corpse mode
                // began. The entity is removed only once that has run out and the clip has ended.
                // Types 1 and 3 leave decals 8 and 9.
                self.delay--;
                if (self.isAnimDone() && self.delay < 0) {
                    WorldScene.removeEntity(self);
                    switch (self.unitType) {
                        case 1: {
                            missleSlot = 8;
                            break;
                        }
                        case 3: {
                            missleSlot = 9;
                            break;
                        }
                        default: {
                            missleSlot = -1;
                        }
                    }
                    if (missleSlot != -1) {
                        WorldScene.addTileCommand(self.posX, self.posY, 2, missleSlot, 0, 1);
                        Sprite sprite = ObjectTable.slots[2];
                        sprite.layout(missleSlot, self.posX, self.posY, 0);
                        MapInfo.applyBounds(Sprite.bounds);
                    }
                }
                break;
            }
            case 5: {
                Unit self = this;
                // Status 2 means the route is ready. fillRoute copies it into pathSteps and
                // returns the index of the first pair to walk, negative when the route is empty.
                // Status -1 gives up and falls back to guarding; any other status keeps waiting.
                int status = PathFinder.pollStatus(this.pendingMove);
                if (status == 2) {
                    self.pathIndex = PathFinder.fillRoute(self.pendingMove, self.pathSteps);
                    self.pendingMove = -1;
                    if (self.pathIndex >= 0) {
                        self.setPathPointFromIndex(self.pathIndex);
                        self.release(1);
                        break;
                    }
                    self.release(0);
                    break;
                }
                if (status != -1) break;
                // Order 1 has no branch of its own in setOrder, so it lands in the default guard
                // branch.
                self.setOrder(1, -1, -1, -1);
                break;
            }
            case 6: {
                Unit self = this;
                Entity target = WorldScene.findEntityById(this.targetId);
                if (target == null) {
                    self.targetId = -1;
                    // With the target gone, the unit first nudges off any overlapping idle unit.
                    // It takes up a guard order only when nothing overlaps.
                    if (!self.avoidCollision()) break;
                    self.setOrder(0, -1, -1, -1);
                    break;
                }
                // The hand-over waits for the entering clip to end.
                if (!self.isAnimDone()) break;
                target.acceptUnit(self);
                self.release(0);
                self.setOrder(0, -1, -1, -1);
                break;
            }
            case 7: {
                Unit self = this;
                // An attack begun while walking keeps following the route. Reaching the route's
                // end, or being blocked, clears isAttacking, so the unit returns to mode 2 instead
                // of mode 1.
                if (this.isAttacking) {
                    self.revealFog();
                    int lx = self.posX;
                    int ly = self.posY;
                    int moveCost = self.attack;
                    if (self.fleeTimer > 0) {
                        moveCost = self.attack * 30 / 100;
                    }
                    if (self.slowTimer > 0) {
                        moveCost = self.attack * 50 / 100;
                    }
                    if (self.stepToward(moveCost) != 0) {
                        self.isAttacking = false;
                    }
                    self.crushNearby();
                    Triggers.notifyMove(self, lx, ly);
                }
                boolean releaseAttack = false;
                // attackCooldown is -1 when the attack starts and gains 1 at the top of each tick,
                // so it reads 0 on the first firing tick. Type 3 fires at 0 and 2 (two shots);
                // type 8 fires at 0, 5 and 10 (three shots). Each ends the attack on its last
                // shot.
                if (self.unitType == 3) {
                    if (self.attackCooldown == 2 || self.attackCooldown == 0) {
                        int unusedAnim = 0;
                        if (self.overlayAnim != 72 + self.cargoDir && (self.flags & 0x100) == 0) {
                            self.setAttackFrame(72 + self.cargoDir);
                        }
                        self.spawnProjectile(self.team, self.weaponId, self.baseDamage, self.targetId, self.posX, self.posY);
                        if (self.attackCooldown == 2) {
                            releaseAttack = true;
                        }
                    }
                } else if (self.unitType == 8) {
                    if (self.attackCooldown == 5 || self.attackCooldown == 10 || self.attackCooldown == 0) {
                        int unusedAnim = 0;
                        if (self.animFrame != 24 + self.direction && (self.flags & 0x100) == 0) {
                            self.setAnimFrame(24 + self.direction);
                        }
                        self.spawnProjectile(self.team, self.weaponId, self.baseDamage, self.targetId, self.posX, self.posY);
                        if (self.attackCooldown == 10) {
                            releaseAttack = true;
                        }
                    }
                } else if (self.unitType == 11) {
                    // Type 11 fires at its hit frame (column 21, at least 0). It aims at its
                    // partner when it has one and adds the damage allies passed to it, then clears
                    // both.
                    int hitFrame = WorldScene.getNpcValue(self.unitType, 21);
                    if (hitFrame < 0) {
                        hitFrame = 0;
                    }
                    if (self.animStep == hitFrame) {
                        int target = self.targetId;
                        if (self.partnerId >= 0) {
                            target = self.partnerId;
                        }
                        self.spawnProjectile(self.team, self.weaponId, self.baseDamage + self.pendingDamage, target, self.posX, self.posY);
                        self.partnerId = -1;
                        self.pendingDamage = 0;
                    }
                    if (self.isAnimDone()) {
                        releaseAttack = true;
                    }
                } else {
                    // Other types fire once, when the body clip (or the overlay clip for carriers)
                    // reaches the hit frame from column 21. The attack ends when that clip
                    // finishes.
                    int hitFrame = WorldScene.getNpcValue(self.unitType, 21);
                    if (self.isCarrier) {
                        if (hitFrame < 0) {
                            hitFrame = 0;
                        }
                        if (self.overlayFrame == hitFrame) {
                            self.spawnProjectile(self.team, self.weaponId, self.baseDamage, self.targetId, self.posX, self.posY);
                        }
                    } else {
                        if (hitFrame < 0) {
                            hitFrame = 0;
                        }
                        if (self.animStep == hitFrame) {
                            self.spawnProjectile(self.team, self.weaponId, self.baseDamage, self.targetId, self.posX, self.posY);
                        }
                    }
                    if (self.isAnimDone() && !self.isCarrier || self.isAttackDone() && self.isCarrier) {
                        releaseAttack = true;
                    }
                }
                if (!releaseAttack) break;
                short cooldown = self.attackCooldown;
                // Goes back to walking if still on the route, otherwise to aiming so the next shot
                // can follow.
                if (self.isAttacking) {
                    self.release(1);
                } else {
                    self.release(2);
                }
                self.attackCooldown = cooldown;
                break;
            }
            case 8: {
                Unit self = this;
                // Mode 8 waits the 20 ticks set by release(8), calls scatterSlots on a live
                // target, and returns to guarding. Leaving order 7 in setOrder clears the bit 0x10
                // that release(8) set.
                self.delay--;
                if (self.delay <= 0) {
                    Entity target = WorldScene.findEntityById(self.targetId);
                    if (target != null && target.getCount() > 0) {
                        target.scatterSlots();
                    }
                    self.setOrder(1, -1, -1, -1);
                }
                break;
            }
        }
        if (this.animSet >= 0) {
            this.advanceAnim();
        }
        // Overlay clip. It is frozen when its timer is 0, or when it sits on a held last frame
        // (bits 0x800 and 0x20 both set, 0x820). At the end of the clip it either stays on the
        // last frame (0x800) or loops to frame 0; both cases set 0x20 so isAttackDone sees the
        // end.
        if (this.isCarrier && this.overlaySlot >= 0) {
            Unit self = this;
            if (self.overlayTimer != 0 && (self.overlayFlags & 0x820) != 2080) {
                self.overlayFlags &= 0xFFFFFFDF;
                self.overlayTimer--;
                if (self.overlayTimer <= 0) {
                    Sprite sprite = ObjectTable.slots[self.overlaySlot];
                    self.overlayFrame++;
                    if (self.overlayFrame >= sprite.frameCount(self.overlayAnim)) {
                        if ((self.overlayFlags & 0x800) != 0) {
                            self.overlayFrame--;
                        } else {
                            self.overlayFrame = 0;
                        }
                        self.overlayFlags |= 0x20;
                    }
                    self.overlayTimer = sprite.frameDuration(self.overlayAnim, self.overlayFrame);
                }
            }
        }
        // Order step, run after the mode step. It may start path requests or switch modes for the
        // next tick.
        switch (this.orderType) {
            case 1: {
                Unit self = this;
                // Guard order with a target. A walking unit drops the target once it strays beyond
                // sightBonus from its anchor. A dead or missing target is dropped, with a 6-tick
                // pause before the next search.
                if (this.targetId != -1) {
                    if (self.mode == 1 && Math.abs(self.params[2] - self.posX) + Math.abs(self.params[3] - self.posY) > self.sightBonus) {
                        self.targetId = -1;
                        self.scanTimer = 6;
                        self.release(0);
                        return;
                    }
                    Entity target = WorldScene.findEntityById(self.targetId);
                    if (target == null || target.getCount() <= 0) {
                        self.targetId = -1;
                        self.release(0);
                        self.scanTimer = 6;
                        return;
                    }
                    // In range and reachable: aim. In range but blocked: request a path to the
                    // target, unless already walking or waiting for a path. Out of range: chase
                    // only from idle.
                    if (self.mode != 2 && self.mode != 7 && Math.abs(target.posX - self.posX) + Math.abs(target.posY - self.posY) <= self.moveRange) {
                        int range = 10;
                        if (self.longRange) {
                            range = 16;
                        }
                        if (MapInfo.canReach(self, target, range)) {
                            self.release(2);
                        } else if (self.mode != 5 && self.mode != 1) {
                            self.moveToward(target.posX, target.posY);
                        }
                    } else if (self.mode == 0) {
                        self.moveToward(target.posX, target.posY);
                    }
                } else if (self.mode == 0 && Math.abs(self.posX - self.params[2]) + Math.abs(self.posY - self.params[3]) > self.sightBonus >> 1 && self.scanTimer <= 4) {
                    self.moveToward(self.params[2], self.params[3]);
                }
                self.scanTimer = (short)(self.scanTimer - 1);
                if (self.scanTimer > 0) break;
                self.scanTimer = 2;
                int range = 10;
                if (self.longRange) {
                    range = 16;
                }
                if ((self.flags & 0x4000) != 0) break;
                // Search reach shrinks as the unit strays: sight 80 at 30 pixels from the anchor
                // searches only 50. Bit 0x4000 disables searching.
                int reach = self.sight;
                int unusedReach = 0;
                Entity found = self.findTarget(self.team, reach - (Math.abs(self.params[2] - self.posX) + Math.abs(self.params[3] - self.posY)), self.moveRange, self.unitType, range);
                if (found == null) break;
                self.targetId = found.getId();
                break;
            }
            case 2: {
                Unit self = this;
                // Move order. Nothing happens while a path request is pending. An idle unit with
                // route left re-requests a path to pair 0, the final destination. With no route
                // left, it clears any overlap and then guards.
                if (this.mode == 5) break;
                if (self.mode == 0) {
                    if (self.pathIndex >= 0) {
                        self.moveToward((self.pathSteps[0] << 3) + 4, (self.pathSteps[1] << 3) + 4);
                        break;
                    }
                    if (!self.avoidCollision()) break;
                    self.setOrder(1, -1, -1, -1);
                    break;
                }
                // In any other mode, units with autoTarget and no flee scan every two ticks, with
                // reach min(sight, moveRange). A new target only changes targetId, so mode 1 fires
                // on the move.
                if (!self.autoTarget || self.fleeTimer != 0) break;
                self.scanTimer = (short)(self.scanTimer - 1);
                if (self.scanTimer > 0) break;
                self.scanTimer = 2;
                int range = 10;
                if (self.longRange) {
                    range = 16;
                }
                int reach = self.moveRange > self.sight ? self.sight : self.moveRange;
                if ((self.flags & 0x4000) != 0) break;
                Entity found = self.findTarget(self.team, reach, self.moveRange, self.unitType, range);
                if (found == null || self.targetId == found.getId()) break;
                self.targetId = found.getId();
                self.pathVisible = false;
                break;
            }
            case 3: {
                Unit self = this;
                // Attack order with no target: once the unit is idle and not overlapping, it
                // reverts to guarding.
                if (this.targetId == -1) {
                    if (self.mode == 0 && self.avoidCollision()) {
                        self.setOrder(0, -1, -1, -1);
                    }
                    self.pathVisible = false;
                    break;
                }
                Entity target = WorldScene.findEntityById(self.targetId);
                if (target == null || target.getCount() <= 0) {
                    self.targetId = -1;
                    self.release(0);
                    self.pathVisible = false;
                    break;
                }
                if (self.mode != 2 && self.mode != 7 && Math.abs(target.posX - self.posX) + Math.abs(target.posY - self.posY) <= self.moveRange) {
                    int range = 10;
                    if (self.longRange) {
                        range = 16;
                    }
                    if (MapInfo.canReach(self, target, range)) {
                        self.release(2);
                        break;
                    }
                    if (self.mode == 5 || self.mode == 1) break;
                    self.moveToward(target.posX, target.posY);
                    break;
                }
                if (self.mode == 0) {
                    self.moveToward(target.posX, target.posY);
                    break;
                }
                // While walking toward a target closer than sight, the unit compares the route end
                // with the target. The loop walks pc down to pair 0, or keeps the current waypoint
                // when only one pair is left. If the target is more than 24 plus a random extra
                // away from that end, dropping to idle lets the next tick request a fresh path.
                if (self.mode != 1) break;
                int dx = self.posX - target.posX;
                int dy = self.posY - target.posY;
                if (Math.abs(dx) + Math.abs(dy) >= self.sight) break;
                dx = self.params[0] - target.posX;
                dy = self.params[1] - target.posY;
                int pc = self.pathIndex;
                while (pc >= 0) {
                    pc -= 2;
                    if (pc < 0) continue;
                    dx = (self.pathSteps[pc] << 3) + 4 - target.posX;
                    dy = (self.pathSteps[pc + 1] << 3) + 4 - target.posY;
                }
                if (Math.abs(dx) + Math.abs(dy) <= 24 + Background.nextInt(24)) break;
                self.release(0);
                break;
            }
            case 4: {
                Unit self = this;
                Entity target = WorldScene.findEntityById(this.targetId);
                if (target == null) {
                    self.targetId = -1;
                    if (self.mode == 0 && self.avoidCollision()) {
                        self.setOrder(0, -1, -1, -1);
                    }
                    return;
                }
                // In range, the object's onInteract decides. A true result consumes the unit: it
                // leaves the counters, gets health 0 and is removed. A false result ends the
                // order.
                if (Math.abs(target.posX - self.posX) + Math.abs(target.posY - self.posY) <= self.moveRange) {
                    if (target.onInteract(self)) {
                        WorldScene.removeBucket(5, self.unitType, self.team);
                        if (self.team == 0) {
                            WorldScene.sessionCountA = WorldScene.sessionCountA - 1;
                        }
                        if (self.team == 1) {
                            WorldScene.sessionCountC = WorldScene.sessionCountC - 1;
                        }
                        self.health = 0;
                        Triggers.notifyMove(self, self.posX, self.posY);
                        WorldScene.removeEntity(self);
                        return;
                    }
                    self.setOrder(0, -1, -1, -1);
                    return;
                }
                if (self.mode == 0) {
                    self.moveToward(target.posX, target.posY);
                }
                return;
            }
            case 6: {
                Unit self = this;
                Entity target = WorldScene.findEntityById(this.targetId);
                if (target == null) {
                    self.targetId = -1;
                    if (self.mode == 0 && self.avoidCollision()) {
                        self.setOrder(0, -1, -1, -1);
                    }
                    return;
                }
                // Entering depends on type. Type 4 is consumed at moveRange if acceptUnit agrees.
                // Type 5 switches to mode 6 within half moveRange when reachable; type 6 does so
                // within a quarter, with no reach test. With moveRange 40 these limits are 20 and
                // 10. Other types do nothing here.
                switch (self.unitType) {
                    case 4: {
                        if (Math.abs(target.posX - self.posX) + Math.abs(target.posY - self.posY) <= self.moveRange) {
                            if (target.acceptUnit(self)) {
                                WorldScene.removeBucket(5, self.unitType, self.team);
                                if (self.team == 0) {
                                    WorldScene.sessionCountA = WorldScene.sessionCountA - 1;
                                }
                                if (self.team == 1) {
                                    WorldScene.sessionCountC = WorldScene.sessionCountC - 1;
                                }
                                WorldScene.removeFromGroup(self);
                                WorldScene.removeEntity(self);
                                return;
                            }
                            self.setOrder(0, -1, -1, -1);
                            return;
                        }
                        if (self.mode != 0) break;
                        self.moveToward(target.posX, target.posY);
                        return;
                    }
                    case 5: {
                        if (Math.abs(target.posX - self.posX) + Math.abs(target.posY - self.posY) <= self.moveRange >> 1 && MapInfo.canReach(self, target, 10)) {
                            if (self.mode == 6) break;
                            self.release(6);
                            return;
                        }
                        if (self.mode != 0) break;
                        self.moveToward(target.posX, target.posY);
                        return;
                    }
                    case 6: {
                        if (Math.abs(target.posX - self.posX) + Math.abs(target.posY - self.posY) <= self.moveRange >> 2) {
                            if (self.mode == 6) break;
                            self.release(6);
                            return;
                        }
                        if (self.mode != 0) break;
                        self.moveToward(target.posX, target.posY);
                    }
                }
                return;
            }
            case 7: {
                this.chaseTarget();
                return;
            }
            case 8: {
                Unit self = this;
                if (this.mode == 5) break;
                // Waypoint order under skipCollision: a walking unit drops its target each tick.
                if (WorldScene.skipCollision && self.mode == 1) {
                    self.targetId = -1;
                    return;
                }
                // The walking case under skipCollision has already returned, so this branch runs
                // for non-idle modes only when skipCollision is off. It scans for targets without
                // leaving the route.
                if (self.mode != 0 && (!WorldScene.skipCollision || self.mode == 1)) {
                    if (!self.autoTarget || self.fleeTimer != 0) break;
                    self.scanTimer = (short)(self.scanTimer - 1);
                    if (self.scanTimer > 0) break;
                    self.scanTimer = 2;
                    int range = 10;
                    if (self.longRange) {
                        range = 16;
                    }
                    int moveLimit = self.moveRange > self.sight ? self.sight : self.moveRange;
                    if ((self.flags & 0x4000) != 0) break;
                    Entity target = self.findTarget(self.team, moveLimit, self.moveRange, self.unitType, range);
                    if (target == null || self.targetId == target.getId()) break;
                    self.targetId = target.getId();
                    break;
                }
                // Idle with route left: resume toward the final pair.
                if (self.pathIndex >= 0) {
                    self.moveToward((self.pathSteps[0] << 3) + 4, (self.pathSteps[1] << 3) + 4);
                    return;
                }
                // At a waypoint, the unit lingers for waitCount order ticks. A live target within
                // moveRange is aimed at when reachable and dropped otherwise. Out-of-range targets
                // are generally dropped, and a dead one also sets a 6-tick pause. With no target,
                // a two-tick scan uses the full sight radius.
                if (self.waitCount > 0) {
                    --self.waitCount;
                    if (self.targetId != -1) {
                        Entity target = WorldScene.findEntityById(self.targetId);
                        if (target != null && target.getCount() > 0) {
                            if (self.mode != 2 && self.mode != 7 && Math.abs(target.posX - self.posX) + Math.abs(target.posY - self.posY) <= self.moveRange) {
                                int range = 10;
                                if (self.longRange) {
                                    range = 16;
                                }
                                if (MapInfo.canReach(self, target, range)) {
                                    self.release(2);
                                    return;
                                }
                                self.targetId = -1;
                                return;
                            }
                            if (!WorldScene.skipCollision || Math.abs(target.posX - self.posX) + Math.abs(target.posY - self.posY) > self.moveRange) {
                                self.targetId = -1;
                            }
                            return;
                        }
                        self.targetId = -1;
                        self.scanTimer = 6;
                        return;
                    }
                    self.scanTimer = (short)(self.scanTimer - 1);
                    if (self.scanTimer > 0) break;
                    self.scanTimer = 2;
                    int range = 10;
                    if (self.longRange) {
                        range = 16;
                    }
                    Entity target;
                    if ((self.flags & 0x4000) == 0 && (target = self.findTarget(self.team, self.sight, self.moveRange, self.unitType, range)) != null) {
                        self.targetId = target.getId();
                    }
                    return;
                }
                // Once waiting is over, Triggers.points[idx + 3] names the next waypoint id. A
                // negative id, or a current waypoint that cannot be found, ends the patrol in a
                // guard order.
                int dirIdx = Triggers.findIndex(self.pendingTarget);
                if (dirIdx >= 0) {
                    short nextX = Triggers.points[dirIdx + 3];
                    if (nextX >= 0) {
                        self.setOrder(8, nextX, -1, -1);
                        return;
                    }
                    self.setOrder(1, -1, -1, -1);
                    return;
                }
                self.setOrder(1, -1, -1, -1);
                return;
            }
        }
    }

    /**
     * Draws order lines for team 0 units with pathVisible while Hud.screen is not 5: white to the
     * move destination, red to the target. World positions become screen positions by subtracting
     * the scroll and adding GameMain.barHeight.
     */
    public final void drawLabels(GraphicsWrapper g) {
        if (this.health <= 0) {
            return;
        }
        if (!this.pathVisible) {
            return;
        }
        if (this.isMoving && this.orderType == 2 && this.orderX != -1 && this.orderY != -1) {
            if (this.team == 0 && Hud.screen != 5) {
                g.setColor(16777215);
                g.drawLine(this.posX - ViewportScroller.x, GameMain.barHeight + this.posY - ViewportScroller.y, this.orderX - ViewportScroller.x, GameMain.barHeight + this.orderY - ViewportScroller.y);
            }
        }
        Entity targetUnit = WorldScene.findEntityById(this.targetId);
        if (targetUnit != null) {
            if (this.team == 0 && Hud.screen != 5) {
                g.setColor(0xFF0000);
                g.drawLine(this.posX - ViewportScroller.x, GameMain.barHeight + this.posY - ViewportScroller.y, targetUnit.posX - ViewportScroller.x, GameMain.barHeight + targetUnit.posY - ViewportScroller.y);
            }
        }
    }

    /**
     * Draws the body and status overlays. It also counts down flashTimer and clears showBar, so
     * how often it is called sets how long those last.
     */
    public final void drawStatus(GraphicsWrapper g) {
        if (this.lockedTarget != -1 || (this.flags & 0x10) != 0) {
            return;
        }
        // The sprite frame picks a variant: 0 for team 0, and 1 for team 1 only when sideA equals
        // sideB. Type 5 uses 1 once fully charged; type 4 uses 1 when its team's side is 1.
        Sprite sprite = ObjectTable.slots[this.animSet];
        int frame = 0;
        if (this.team == 0) {
            frame = 0;
        } else if (this.team == 1) {
            frame = WorldScene.sideA != WorldScene.sideB ? 0 : 1;
        }
        if (this.unitType == 5) {
            frame = this.chargeLevel >= 16 ? 1 : 0;
        } else if (this.unitType == 4) {
            if (this.team == 0) {
                frame = WorldScene.sideA == 1 ? 1 : 0;
            } else {
                frame = WorldScene.sideB == 1 ? 1 : 0;
            }
        }
        sprite.setFrame(frame);
        // Units with isRetreating are not rendered, because their death shows as a separate
        // effect.
        if (!this.isRetreating) {
            this.render();
        }
        if (this.isCarrier) {
            Unit carrier = this;
            int ax = this.posX - ViewportScroller.x;
            int ay = carrier.posY - ViewportScroller.y;
            // Bit 0x2000 leaves out the bar-height offset for the overlay.
            if ((carrier.flags & 0x2000) == 0) {
                ay += GameMain.barHeight;
            }
            Sprite s2 = ObjectTable.slots[carrier.overlaySlot];
            s2.drawFrame(carrier.overlayAnim, carrier.overlayFrame, ax, ay, carrier.overlayFlags & 7);
        }
        // Health bar, 20 pixels wide, above the bounds. The fill is health*20 divided by the
        // larger of health and maxHealth, so it never overruns; 30 of 120 fills 5 pixels. A
        // divisor of 0 skips the fill.
        if ((this.isMoving || this.showBar) && this.health > 0) {
            int bx = this.posX - 10 - ViewportScroller.x;
            int by = this.pathPoints[1] - 3 - 1 - ViewportScroller.y + GameMain.barHeight;
            if (this.isCarrier) {
                by -= 6;
            }
            short ptw = this.maxHealth;
            if (this.health > ptw) {
                ptw = this.health;
            }
            if (this.team == 0) {
                g.setColor(700682);
            } else if (this.team == 2) {
                g.setColor(0xFFFF00);
            } else {
                g.setColor(0xFF0000);
            }
            if (ptw != 0) {
                g.fillRect(bx, by, this.health * 20 / ptw, 3);
            }
            if (this.team == 0) {
                g.setColor(354565);
            } else if (this.team == 2) {
                g.setColor(0xFFFF00);
            } else {
                g.setColor(9830400);
            }
            g.drawRect(bx, by, 20, 3);
            if (ptw != 0) {
                g.drawRect(bx, by, this.health * 20 / ptw, 3);
            }
        }
        if (this.unitType == 5 && this.chargeLevel >= 16) {
            ObjectTable.slots[36].drawFlipped(1, this.posX - ViewportScroller.x, GameMain.barHeight + this.posY - ViewportScroller.y, 0, 17);
        }
        // Badge frame 63 or 76 from slot 11, for levels 1 and 2, drawn left of the bar.
        if (this.veteranLevel != 0 && this.health > 0) {
            int ax = this.posX - 10 - ViewportScroller.x - 5;
            int ay = this.pathPoints[1] - 3 - 1 - ViewportScroller.y + GameMain.barHeight;
            Sprite hs = ObjectTable.slots[11];
            if (this.veteranLevel == 1) {
                hs.draw(63, ax, ay, 0);
            } else if (this.veteranLevel == 2) {
                hs.draw(76, ax, ay, 0);
            }
        }
        if (this.isSheltered && this.health > 0) {
            Unit s2 = this;
            int ax = s2.posX - ViewportScroller.x;
            int ay = s2.posY + GameMain.barHeight - ViewportScroller.y;
            Sprite shelS = ObjectTable.slots[36];
            shelS.draw(0, ax, ay, s2.flags & 7);
            int bx3 = s2.posX - 10 - ViewportScroller.x;
            int by3 = s2.pathPoints[1] - 6 - 1 - ViewportScroller.y + GameMain.barHeight;
            // The shelter progress bar shows Hud.actionParam against 14 times
            // WorldScene.getAnimValue(2, 5).
            if (s2.isMoving) {
                g.setColor(0xFF0000);
                g.drawRect(bx3, by3, 20, 3);
                int mtw = 14 * WorldScene.getAnimValue(2, 5);
                g.fillRect(bx3, by3, Hud.actionParam * 20 / mtw, 3);
            }
        }
        if (this.alertLevel >= 0 && this.health > 0 && this.alertLevel >= 0) {
            Unit s2 = this;
            int ax = s2.posX - ViewportScroller.x;
            int ay = s2.posY - ViewportScroller.y + GameMain.barHeight;
            Sprite alertS = ObjectTable.slots[36];
            if (s2.flashTimer > 0) {
                s2.flashTimer = (byte)(s2.flashTimer - 1);
            }
            boolean show = true;
            // Once alertTimer passes 14, the shield icon blinks, hidden on 4 of every 8 ticks, in
            // the run-up to expiry at 42.
            if (s2.alertTimer > 14 && s2.alertTimer % 8 < 4) {
                show = false;
            }
            if (show) {
                if (s2.flashTimer > 0) {
                    alertS.draw(2, ax, ay, s2.flags & 7);
                } else {
                    alertS.draw(3, ax, ay, s2.flags & 7);
                }
            }
            if (s2.isMoving || s2.showBar) {
                int bx4 = s2.posX - 10 - ViewportScroller.x;
                int by4 = s2.pathPoints[1] - 6 - 2 - ViewportScroller.y + GameMain.barHeight;
                g.setColor(1973920);
                g.drawRect(bx4, by4, 20, 3);
                // The shield bar scales 0 to 30 points onto 20 pixels: 15 points fill 10 pixels.
                g.fillRect(bx4, by4, s2.alertLevel * 20 / 30, 3);
                g.setColor(96);
                g.drawRect(bx4, by4, 20, 3);
                if (s2.alertLevel != 0) {
                    g.drawRect(bx4, by4, s2.alertLevel * 20 / 30, 3);
                }
            }
        }
        this.showBar = false;
    }

    /**
     * Returns 1 by default, 2 for team 1 when sideA equals sideB, and 3 for type 5 on any team.
     */
    public final int getSizeClass() {
        int sizeClass = 1;
        if (this.team == 0) {
            sizeClass = 1;
        } else if (this.team == 1) {
            if (WorldScene.sideA == WorldScene.sideB) {
                sizeClass = 2;
            }
        }
        if (this.unitType == 5) {
            sizeClass = 3;
        }
        return sizeClass;
    }

    /**
     * Rules out dead units, locked units, and units with bit 0x400 or 0x10. With isOwn, only team
     * 0 qualifies; otherwise any team qualifies except team 1 units carrying bit 0x8000.
     */
    public final boolean canBeTargeted(boolean isOwn) {
        if (this.health <= 0 || this.lockedTarget != -1) {
            return false;
        }
        if ((this.flags & 0x400) != 0) {
            return false;
        }
        if ((this.flags & 0x10) != 0) {
            return false;
        }
        if (isOwn) {
            return this.team == 0;
        }
        if (this.team == 1 && (this.flags & 0x8000) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Switches mode and sets up the entry animation and timers. Re-entering the current mode does
     * nothing, so callers can invoke it every tick without restarting clips.
     */
    public final void release(int newMode) {
        if (this.mode == newMode) {
            return;
        }
        // armed remembers the kind of mode being left.
        switch (this.mode) {
            case 0: {
                this.armed = false;
                break;
            }
            case 1: {
                this.armed = true;
                break;
            }
            case 2: {
                if (this.isAttacking) {
                    this.armed = true;
                }
                break;
            }
        }
        // Every transition sets phase 3 and clears bit 0x800 on body and overlay; on the overlay
        // that bit holds the last frame.
        this.phase = 3;
        this.flags &= 0xFFFFF7FF;
        this.overlayFlags &= 0xFFFFF7FF;
        switch (newMode) {
            case 0:
            case 5: {
                this.resetDelay();
                this.delay = -Background.randomRange(100, 200);
                break;
            }
            case 1: {
                this.resetWait();
                this.chargeLevel = 0;
                break;
            }
            case 2: {
                this.resetDelay();
                this.chargeLevel = 0;
                break;
            }
            // Dying: health is forced to 0 and the death clip is held on its last frame.
            // Infantry-like units with isRetreating get a separate effect instead of a clip.
            // Carriers also play an overlay death clip and spawn an effect 10 pixels below. Losses
            // are counted by team in statCounters 7 and 6.
            case 3: {
                this.health = 0;
                Unit self = this;
                if ((self.flags & 0x100) == 0) {
                    self.flags |= 0x800;
                    self.overlayFlags |= 0x800;
                    switch (self.unitType) {
                        case 0: 
                        case 2: 
                        case 4: 
                        case 5: 
                        case 6: 
                        case 9: 
                        case 10: {
                            if (self.isRetreating) {
                                Entity effect;
                                if ((effect = WorldScene.allocateEntity(2)) != null) {
                                    effect.setup(self.posX, self.posY, 15, 1, 512, 4, -1, 0);
                                }
                                break;
                            }
                            self.setAnimFrame(56 + self.direction);
                            break;
                        }
                        case 1: 
                        case 3: {
                            self.setAttackFrame(80 + self.cargoDir);
                            Entity effect;
                            if ((effect = WorldScene.allocateEntity(2)) != null) {
                                effect.setup(self.posX, self.posY + 10, 24, 1, 512, 4, -1, 0);
                            }
                            self.setAnimFrame(32 + self.direction);
                            break;
                        }
                        case 7: {
                            self.setAnimFrame(56 + self.direction);
                            break;
                        }
                        case 8: 
                        case 11: 
                        case 13: 
                        case 14: {
                            Entity effect;
                            if ((effect = WorldScene.allocateEntity(2)) != null) {
                                effect.setup(self.posX, self.posY + 10, 24, 1, 512, 4, -1, 0);
                            }
                            self.setAnimFrame(32 + self.direction);
                            break;
                        }
                        case 12: {
                            if (self.armed) {
                                self.setAnimFrame(88 + self.direction);
                                break;
                            }
                            self.setAnimFrame(56 + self.direction);
                        }
                    }
                }
                this.chargeLevel = 0;
                this.slowTimer = 0;
                if (this.team == 0) {
                    WorldScene.statCounters[7] = WorldScene.statCounters[7] + 1;
                    break;
                }
                if (this.team != 1) break;
                WorldScene.statCounters[6] = WorldScene.statCounters[6] + 1;
                break;
            }
            // Corpse: delay comes from getNpcValue(type, 9), and mode 4 removes the entity when it
            // runs out. The unit leaves the per-type bucket and the session counters here,
            // matching their increase in enterWorld.
            case 4: {
                Triggers.notifyMove(this, this.posX, this.posY);
                this.phase = 1;
                this.delay = WorldScene.getNpcValue(this.unitType, 9);
                Unit self = this;
                if ((self.flags & 0x100) == 0) {
                    self.flags |= 0x800;
                    self.overlayFlags |= 0x800;
                    switch (self.unitType) {
                        case 0: 
                        case 2: 
                        case 4: 
                        case 5: 
                        case 6: 
                        case 9: {
                            if (!self.isRetreating) {
                                self.setAnimFrame(80 + self.direction);
                            }
                            break;
                        }
                        case 1: 
                        case 3: {
                            self.setAnimFrame(40 + self.direction);
                            self.setAttackFrame(88 + self.cargoDir);
                            break;
                        }
                        case 12: {
                            if (self.armed) {
                                self.setAnimFrame(96 + self.direction);
                                break;
                            }
                            self.setAnimFrame(80 + self.direction);
                            break;
                        }
                        case 13: {
                            self.setAnimFrame(40 + self.direction);
                        }
                    }
                }
                WorldScene.removeBucket(5, this.unitType, this.team);
                if (this.team == 0) {
                    WorldScene.sessionCountA = WorldScene.sessionCountA - 1;
                }
                if (this.team != 1) break;
                WorldScene.sessionCountC = WorldScene.sessionCountC - 1;
                break;
            }
            // Mode 6 returns early but ends the same way, resizing the bounds and storing the
            // mode.
            case 6: {
                this.flags |= 0x800;
                this.chargeLevel = 0;
                switch (this.unitType) {
                    case 5: 
                    case 6: {
                        if ((this.flags & 0x100) == 0) {
                            this.setAnimFrame(88 + this.direction);
                        }
                        this.resizePath();
                        this.mode = newMode;
                        return;
                    }
                }
                this.resizePath();
                this.mode = newMode;
                return;
            }
            // Bit 0x10 hides the unit from drawStatus, targeting and crushing during the 20-tick
            // action.
            case 8: {
                this.flags |= 0x10;
                this.delay = 20;
                break;
            }
        }
        // Bounds are recomputed after each switch, because the new clip may change them.
        this.resizePath();
        this.mode = newMode;
    }

    public final void resizePath() {
        this.pathPoints = Background.resize(this.pathPoints, this.computeBounds());
    }

    /**
     * id is the damageTable row and attackerId the attacker's entity id. When the id no longer
     * resolves, its low 16 bits still give the attacker's slot.
     */
    public final void absorbDamage(int amount, int id, int attackerId) {
        Entity att;
        // A hit from a same-team type 11 on a type 11 is not treated as damage. The amount is
        // stored and, when this unit holds a partner id, relayed at once as a shot at that
        // partner; otherwise it waits for this unit's next shot.
        if (this.unitType == 11 && (att = WorldScene.findEntityById(attackerId)) != null && att.state == 5 && ((Unit)att).team == this.team && ((Unit)att).unitType == 11) {
            this.pendingDamage += amount;
            if (this.partnerId > 0) {
                this.spawnProjectile(this.team, this.weaponId, this.pendingDamage, this.partnerId, this.posX, this.posY);
                this.pendingDamage = 0;
            }
            return;
        }
        this.regenTimer = 0;
        this.chargeLevel = 0;
        this.alertTick = 0;
        // Team 0 refreshes hitTimer to 30 and, with cheat 3 active, takes no further effect.
        if (this.team == 0) {
            if (this.hitTimer < 0) {
                this.underAttack = false;
            }
            this.hitTimer = 30;
            if (GameMain.isCheatActive(3)) {
                return;
            }
        } else {
            this.underAttack = true;
        }
        // Sheltered units still register the hit above but lose no health.
        if (this.isSheltered) {
            return;
        }
        int baseIdx = this.unitType * 28;
        short armourClass = WorldScene.unitStatTable[baseIdx + 7];
        // For example, 60 points of type 1 on armour class 3 give 60*64>>6 = 60.
        int damage = amount * damageTable[id][armourClass] >> 6;
        int thresh = WorldScene.getNpcValue(this.unitType, 23);
        // A hit at or above the type's threshold (column 23; -1 disables it) sets 64 flee ticks.
        // The animation swaps only when fleeing starts; later hits just refill the timer.
        if (thresh != -1 && damage >= thresh && this.shelter == 0) {
            if (this.fleeTimer <= 0) {
                this.fleeTimer = 64;
                this.onCooldown();
            }
            this.fleeTimer = 64;
        }
        boolean applyDefense = true;
        // Damage type 4 kills the listed types outright and bypasses the shield.
        if (id == 4) {
            switch (this.unitType) {
                case 0: 
                case 2: 
                case 4: 
                case 5: 
                case 6: 
                case 7: 
                case 9: 
                case 10: 
                case 12: {
                    damage = this.health;
                    applyDefense = false;
                    break;
                }
            }
        } else if (this.fleeTimer > 0) {
            // While fleeing, damage drops to 70%, or to 20% for a type 10 hit by a mounted unit:
            // 50 becomes 35 or 10.
            int fleePenalty = 70;
            Entity a2 = WorldScene.findEntityById(attackerId);
            if (a2 != null && a2.state == 5 && ((Unit)a2).isMounted() && this.unitType == 10) {
                fleePenalty = 20;
            }
            damage = damage * fleePenalty / 100;
        }
        if (applyDefense) {
            this.flashTimer = 4;
        }
        if (this.health > 0) {
            // For example, a shield of 10 against 25 damage lowers health by 15 and leaves the
            // shield at 0.
            if (applyDefense && this.alertLevel > 0) {
                if (damage <= this.alertLevel) {
                    this.alertLevel -= damage;
                } else {
                    // the shield absorbs what it can, the rest hits health
                    this.health -= damage - this.alertLevel;
                    this.alertLevel = 0;
                }
            } else {
                this.health -= damage;
            }
            Entity ca = WorldScene.findEntityById(attackerId);
            if (ca != null && ca.state == 5) {
                Unit att2 = (Unit)ca;
                // addExperience ignores positive amounts, so passing the remaining health rewards
                // only the killing blow.
                att2.addExperience(this.health, 0, 5, this.unitType);
            }
            if (this.health <= 0) {
                this.health = 0;
                Entity attacker2 = WorldScene.findEntityById(attackerId);
                // a shot still flying when its shooter died: credit the kill to the shooter's slot, as it last was
                attacker2 = attacker2 != null ? attacker2 : WorldScene.entities[attackerId & 0xffff];
                // Menu awards depend on the killer. A team 0 unit of type 2 counts a tank kill,
                // and another team 0 unit at or below half health gets the last-stand award. State
                // 7 counts through countExplosionKill, and states 114 and 106 count support kills,
                // both only for team 1 victims.
                if (attacker2.state == 5) {
                    if (((Unit)attacker2).team == 0) {
                        if (((Unit)attacker2).unitType == 2) {
                            GameMenu2.countTankKill();
                        } else if (((Unit)attacker2).health <= ((Unit)attacker2).maxHealth / 2) {
                            GameMenu2.awardLastStand();
                        }
                    }
                } else if (attacker2.state != 114 && attacker2.state != 106) {
                    if (attacker2.state == 7 && this.team == 1) {
                        GameMenu2.countExplosionKill();
                    }
                } else if (this.team == 1) {
                    GameMenu2.countSupportKill(true);
                }
                // isRetreating must be set before setOrder(5), because release(3) reads it to
                // choose the effect over the death clip.
                switch (this.unitType) {
                    case 0: 
                    case 2: 
                    case 4: 
                    case 5: 
                    case 6: 
                    case 9: 
                    case 10: {
                        if (attacker2.state == 5) {
                            if (((Unit)attacker2).unitType == 2 || ((Unit)attacker2).unitType == 11) {
                                this.isRetreating = true;
                                break;
                            }
                            break;
                        }
                        if (attacker2.state != 6 || ((Building)attacker2).unitType != 5) break;
                        this.isRetreating = true;
                        break;
                    }
                }
                // setOrder(5) enters mode 3 and blocks any later order change.
                this.setOrder(5, -1, -1, -1);
                WorldScene.removeFromGroup(this);
            }
        }
    }

    /**
     * Starts the overlay clip at frame 0 and clears the finished bit. It reads the sprite in
     * overlaySlot, so the unit needs a valid slot.
     */
    final void setAttackFrame(int frame) {
        this.overlayAnim = frame;
        this.overlayFrame = 0;
        this.overlayTimer = ObjectTable.slots[this.overlaySlot].frameDuration(this.overlayAnim, this.overlayFrame);
        this.overlayFlags &= 0xFFFFFFDF;
    }

    /**
     * True when the overlay is not animating or its clip has reached its end.
     */
    private boolean isAttackDone() {
        if (this.overlayTimer != 0 && (this.overlayFlags & 0x20) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Draws the ground marker for groups 1 and 2 on units with isMoving set; teleporting units
     * blink on alternate 5-tick spans. The small marker is used when the bounds are under 25
     * pixels wide, for type 7, and for mounted types.
     */
    public final void drawShadow() {
        if (this.isMoving && !this.teleporting || this.teleporting && GameMain.tickCount / 5 % 2 != 0) {
            if (this.health <= 0) {
                return;
            }
            if ((this.flags & 0x10) != 0) {
                return;
            }
            int showA = 0;
            int showB = 0;
            int showC = 0;
            if (50 > this.pathPoints[2] - this.pathPoints[0] << 1 || this.unitType == 7 || this.isMounted()) {
                showC = 1;
            }
            int ax = this.posX - ViewportScroller.x;
            int ay = this.posY - ViewportScroller.y + GameMain.barHeight;
            Sprite ms = ObjectTable.slots[13];
            if (this.group == 1) {
                if (showC != 0) {
                    ms.draw(106, ax, ay, 0);
                } else {
                    ms.draw(104, ax, ay, 0);
                }
            }
            if (this.group == 2) {
                if (showC != 0) {
                    ms.draw(107, ax, ay, 0);
                    return;
                }
                ms.draw(105, ax, ay, 0);
            }
        }
    }

    /**
     * params[0..1] holds the current waypoint in pixels; params[2..3] holds the guard anchor.
     */
    private void setPathPoint(int x, int y) {
        this.params[0] = (short)x;
        this.params[1] = (short)y;
    }

    /**
     * Converts a cell to its pixel centre: cell 5 becomes 5*8+4 = 44.
     */
    private void setPathPointFromIndex(int index) {
        this.params[0] = (short)((this.pathSteps[index] << 3) + 4);
        this.params[1] = (short)((this.pathSteps[index + 1] << 3) + 4);
    }

    private void setTargetPoint(int x, int y) {
        this.params[2] = (short)x;
        this.params[3] = (short)y;
    }

    public final void setOrderPoint(int x, int y) {
        this.orderX = (short)x;
        this.orderY = (short)y;
    }

    /**
     * Clamps the goal so x and y stay between 1 and the map size minus 1. It reuses a pending
     * request through rerouteRequest or opens a new one. With no handle the unit guards where it
     * stands; otherwise mode 5 waits for the result.
     */
    private void moveToward(int x, int y) {
        if (x >= MapInfo.pixelWidth) {
            x = MapInfo.pixelWidth - 1;
        }
        if (x <= 0) {
            x = 1;
        }
        if (y >= MapInfo.pixelHeight) {
            y = MapInfo.pixelHeight - 1;
        }
        if (y <= 0) {
            y = 1;
        }
        if (this.pendingMove != -1) {
            this.pendingMove = PathFinder.rerouteRequest(this.pendingMove, this.posX, this.posY, x, y);
        } else {
            this.pendingMove = PathFinder.requestRoute(this.posX, this.posY, x, y);
        }
        if (this.pendingMove == -1) {
            this.setOrder(0, -1, -1, -1);
            return;
        }
        this.release(5);
    }

    /**
     * Turns the overlay toward the hull's facing on each idle or walking tick and plays overlay
     * clip 64 plus that facing.
     */
    private void updateDirection() {
        if (this.isCarrier && this.direction != this.cargoDir) {
            this.cargoDir = Entity.turnToward(this.direction, this.cargoDir);
            if (this.overlayAnim != 64 + this.cargoDir) {
                this.setAttackFrame(64 + this.cargoDir);
            }
        }
    }

    /**
     * Starts an attack once the cooldown exceeds maxDelay; otherwise it only clears partnerId.
     * withMoving keeps the unit walking during the attack.
     */
    private void startAttack(boolean withMoving) {
        if (this.attackCooldown > this.maxDelay) {
            // A type 11 without a partner (-1 or -2) skips the first ready tick. On a later tick
            // it fires, with the cooldown restarting at 0 rather than -1.
            if (this.unitType == 11) {
                this.findPartnerCheck();
                if (this.partnerId < 0) {
                    if (this.attackCooldown == this.maxDelay + 1) {
                        return;
                    }
                    this.attackCooldown = 0;
                } else {
                    // With a partner, the unit follows partner links to the end of the chain. A
                    // loop back to this unit, or a missing or dead link, makes this unit the
                    // leader. The attack waits until the leader is ready as well.
                    Unit self = this;
                    this.findPartnerCheck();
                    int first = self.getId();
                    Unit other = self;
                    if (self.partnerId > 0) {
                        first = other.partnerId;
                        other = (Unit)WorldScene.findEntityById(first);
                    }
                    int leaderId;
                    if (other != null) {
                        while (other.partnerId > 0) {
                            if (other != null) {
                                if (first == self.getId()) break;
                                first = other.partnerId;
                                other = (Unit)WorldScene.findEntityById(first);
                                if (other != null && other.health > 0) continue;
                            }
                            first = self.getId();
                            break;
                        }
                        leaderId = first;
                    } else {
                        leaderId = self.getId();
                    }
                    int unusedRet = 0;
                    Unit third = (Unit)WorldScene.findEntityById(leaderId);
                    if (third.attackCooldown <= third.maxDelay) {
                        return;
                    }
                    this.attackCooldown = -1;
                }
            } else {
                this.attackCooldown = -1;
            }
            // Clip base for the infantry-like types: 24 standing, 32 walking, and 48 fleeing (only
            // with autoTarget). Types 8, 11, 13 and 14 use 24. Carriers use 72, on the overlay.
            int newAnim = 72;
            switch (this.unitType) {
                case 0: 
                case 2: 
                case 4: 
                case 5: 
                case 6: 
                case 7: 
                case 9: 
                case 10: 
                case 12: {
                    if (withMoving) {
                        newAnim = 32;
                    } else {
                        newAnim = 24;
                    }
                    if (this.autoTarget && this.fleeTimer > 0) {
                        newAnim = 48;
                        break;
                    }
                    break;
                }
                case 8: 
                case 11: 
                case 13: 
                case 14: {
                    newAnim = 24;
                }
            }
            this.isAttacking = withMoving;
            this.regenTimer = 0;
            if (this.isCarrier) {
                if ((this.flags & 0x100) == 0) {
                    this.setAttackFrame(newAnim + this.cargoDir);
                }
            } else if ((this.flags & 0x100) == 0) {
                this.setAnimFrame(newAnim + this.direction);
            }
            this.release(7);
            return;
        }
        this.partnerId = -1;
    }

    /**
     * Moves up to maxSteps pixels toward the waypoint in params[0..1]. Returns 0 while under way
     * and 1 when the last pair is reached. Returns 2 when the waypoint lies on terrain above 4 and
     * the unit did not start on such terrain.
     */
    private int stepToward(int maxSteps) {
        int steps = maxSteps;
        Unit self = this;
        short tmpx = this.params[0];
        short tmpy = self.params[1];
        int stepx = tmpx - self.posX;
        int stepy = tmpy - self.posY;
        int absX = Math.abs(stepx);
        int absY = Math.abs(stepy);
        boolean wasBlocked = false;
        if (MapInfo.terrainAt(self.posX, self.posY) > 4) {
            wasBlocked = true;
        }
        int stepState;
        // Within 4 pixels, the unit snaps onto the waypoint.
        if (absX + absY <= 4) {
            if (!wasBlocked && MapInfo.terrainAt(tmpx, tmpy) > 4) {
                stepState = 2;
            } else {
                self.posX = tmpx;
                self.posY = tmpy;
                stepState = 1;
            }
        } else {
            self.direction = Entity.directionOf(stepx, stepy);
            if (absX + absY <= steps) {
                if (!wasBlocked && MapInfo.terrainAt(tmpx, tmpy) > 4) {
                    stepState = 2;
                } else {
                    self.posX = tmpx;
                    self.posY = tmpy;
                    stepState = 1;
                }
            } else {
                // Far waypoints are approached by scaling the vector by its larger axis: a step of
                // 6 toward (30, -10) moves by (6, -2). Only the final snap onto a waypoint is
                // checked against terrain.
                int dist = absX > absY ? absX : absY;
                stepx = stepx * steps / dist;
                stepy = stepy * steps / dist;
                self.posX += stepx;
                self.posY += stepy;
                stepState = 0;
            }
        }
        if (stepState == 2) {
            return 2;
        }
        if (stepState == 1) {
            // Pairs are read backwards, two bytes at a time. After pair 0, the waypoint becomes
            // (-1, -1).
            this.pathIndex -= 2;
            if (this.pathIndex >= 0) {
                this.setPathPointFromIndex(this.pathIndex);
                return 0;
            }
            this.setPathPoint(-1, -1);
            return 1;
        }
        return 0;
    }

    /**
     * Returns true when no idle unit overlaps. Otherwise it moves off the first overlap and
     * returns false, so callers wait before giving a new order.
     */
    public final boolean avoidCollision() {
        for (int slot = 0; slot < 64; ++slot) {
            Entity other;
            if (WorldScene.entityActive[slot] != 1 || (other = WorldScene.entities[slot]) == this || other.state != 5 || other.mode != 0) continue;
            // Units overlap when their Manhattan distance is under twice the summed radii; radii 5
            // and 8 give 26. The nudge moves minDist minus its own radius (21 here) along one of
            // eight random directions. It retries up to 30 times for passable terrain, and the
            // last try is used even if blocked.
            int minDist = this.collisionRadius + ((Unit)other).collisionRadius << 1;
            if (Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY) >= minDist) continue;
            int tries = 30;
            int nx = 0;
            int ny = 0;
            do {
                int dir = Background.nextInt(64) & 7;
                nx = this.posX + Background.dirX[dir] * (minDist - this.collisionRadius);
                ny = this.posY + Background.dirY[dir] * (minDist - this.collisionRadius);
            } while (MapInfo.terrainAt(nx, ny) > 4 && --tries > 0);
            this.setPathPoint(nx, ny);
            this.release(1);
            return false;
        }
        return true;
    }

    public final boolean canEnterBunker() {
        if (this.unitType == 0 || this.unitType == 9) {
            return true;
        }
        return false;
    }

    /**
     * True for types 0, 2, 9 and 10. It selects the small ground marker and the type 10 flee
     * discount.
     */
    private boolean isMounted() {
        if (this.unitType == 0 || this.unitType == 2 || this.unitType == 10) {
            return true;
        }
        if (this.unitType == 9) {
            return true;
        }
        return false;
    }

    /**
     * Only team 0 clears fog, and only while fog is enabled.
     */
    final void revealFog() {
        if (GameMain.fogEnabled) {
            if (this.team == 0) {
                WorldScene.revealCircle(this.posX, this.posY, this.sight);
            }
        }
    }

    /**
     * Within moveRange, the unit enters mode 8; otherwise an idle unit paths toward the target. A
     * missing target ends in guarding once no overlap remains.
     */
    private void chaseTarget() {
        Unit self = this;
        Entity target = WorldScene.findEntityById(self.targetId);
        if (target == null) {
            self.targetId = -1;
            if (self.mode == 0 && self.avoidCollision()) {
                self.setOrder(0, -1, -1, -1);
            }
            return;
        }
        int dist = Math.abs(target.posX - self.posX) + Math.abs(target.posY - self.posY);
        if (dist <= self.moveRange) {
            self.release(8);
            return;
        }
        if (self.mode == 0) {
            self.moveToward(target.posX, target.posY);
        }
    }

    /**
     * Leaving the old order: order 1 clears the anchor, order 7 clears bit 0x10, and order 5
     * refuses every change. A unit with no health takes the new orderType but acts only on order
     * 5.
     */
    public final void setOrder(int newOrder, int target, int x, int y) {
        switch (this.orderType) {
            case 1: {
                this.setTargetPoint(-1, -1);
                break;
            }
            case 5: {
                return;
            }
            case 7: {
                this.flags &= 0xFFFFFFEF;
                break;
            }
        }
        this.orderX = -1;
        this.orderY = -1;
        this.orderType = newOrder;
        switch (newOrder) {
            case 2: {
                Unit self = this;
                if (this.health > 0) {
                    self.targetId = -1;
                    self.scanTimer = 0;
                    self.moveToward(x, y);
                }
                return;
            }
            case 3: {
                Unit self = this;
                if (this.health > 0) {
                    int range = 10;
                    if (self.longRange) {
                        range = 16;
                    }
                    Entity found = WorldScene.findEntityById(target);
                    if (found == null) {
                        self.setOrder(0, -1, -1, -1);
                        return;
                    }
                    // A target this unit may not attack turns the order into a plain move to (x,
                    // y); moveToward clamps -1 coordinates into the map.
                    if (!Entity.canTarget(found, self)) {
                        self.setOrder(2, -1, x, y);
                        return;
                    }
                    self.targetId = target;
                    if (Math.abs(found.posX - self.posX) + Math.abs(found.posY - self.posY) <= self.moveRange && MapInfo.canReach(self, found, range)) {
                        self.release(2);
                        return;
                    }
                    // Without an explicit approach point, the path goes to the target itself.
                    if (x == -1 && y == -1) {
                        x = found.posX;
                        y = found.posY;
                    }
                    self.moveToward(x, y);
                }
                return;
            }
            case 4: {
                Unit self = this;
                if (this.health > 0) {
                    Entity found = WorldScene.findEntityById(target);
                    if (found == null) {
                        self.setOrder(0, -1, -1, -1);
                        return;
                    }
                    self.targetId = target;
                    if (Math.abs(found.posX - self.posX) + Math.abs(found.posY - self.posY) <= self.moveRange) {
                        if (found.onInteract(self)) {
                            WorldScene.removeBucket(5, self.unitType, self.team);
                            if (self.team == 0) {
                                WorldScene.sessionCountA = WorldScene.sessionCountA - 1;
                            }
                            if (self.team == 1) {
                                WorldScene.sessionCountC = WorldScene.sessionCountC - 1;
                            }
                            WorldScene.removeEntity(self);
                            return;
                        }
                        self.setOrder(0, -1, -1, -1);
                        return;
                    }
                    self.moveToward(found.posX, found.posY);
                }
                return;
            }
            // Death order: releases the target and enters the dying mode.
            case 5: {
                this.targetId = -1;
                this.release(3);
                return;
            }
            case 6: {
                Unit self = this;
                if (this.health > 0) {
                    Entity found = WorldScene.findEntityById(target);
                    if (found == null) {
                        self.setOrder(0, -1, -1, -1);
                        return;
                    }
                    self.targetId = target;
                    switch (self.unitType) {
                        case 4: {
                            if (Math.abs(found.posX - self.posX) + Math.abs(found.posY - self.posY) <= self.moveRange) {
                                if (found.acceptUnit(self)) {
                                    WorldScene.removeBucket(5, self.unitType, self.team);
                                    if (self.team == 0) {
                                        WorldScene.sessionCountA = WorldScene.sessionCountA - 1;
                                    }
                                    if (self.team == 1) {
                                        WorldScene.sessionCountC = WorldScene.sessionCountC - 1;
                                    }
                                    WorldScene.removeFromGroup(self);
                                    WorldScene.removeEntity(self);
                                    return;
                                }
                                self.setOrder(0, -1, -1, -1);
                                return;
                            }
                            self.moveToward(found.posX, found.posY);
                            return;
                        }
                        case 5: {
                            if (Math.abs(found.posX - self.posX) + Math.abs(found.posY - self.posY) <= self.moveRange >> 1) {
                                if (self.mode != 6) {
                                    self.release(6);
                                    return;
                                }
                                break;
                            }
                            self.moveToward(found.posX, found.posY);
                            return;
                        }
                        case 6: {
                            if (Math.abs(found.posX - self.posX) + Math.abs(found.posY - self.posY) <= self.moveRange >> 2) {
                                if (self.mode != 6) {
                                    self.release(6);
                                    return;
                                }
                                break;
                            }
                            self.moveToward(found.posX, found.posY);
                        }
                    }
                }
                return;
            }
            case 7: {
                Unit self = this;
                if (this.health > 0) {
                    self.targetId = target;
                    self.chaseTarget();
                }
                return;
            }
            case 8: {
                Unit self = this;
                if (this.health > 0) {
                    self.targetId = -1;
                    self.scanTimer = 0;
                    // Triggers.points layout used here: index+1 and index+2 hold the position,
                    // index+3 the next waypoint id, and index+4 the linger ticks.
                    int index = Triggers.findIndex(target);
                    self.pendingTarget = target;
                    if (index < 0) {
                        self.setOrder(0, -1, -1, -1);
                        return;
                    }
                    self.waitCount = Triggers.points[index + 4];
                    self.moveToward(Triggers.points[index + 1], Triggers.points[index + 2]);
                }
                return;
            }
            // Any other value, 0 and 1 included, becomes a guard order anchored at the current
            // position, with the route and target cleared.
            default: {
                this.orderType = 1;
                Unit self = this;
                if (this.health > 0) {
                    self.targetId = -1;
                    self.scanTimer = 0;
                    self.pathIndex = -1;
                    self.release(0);
                    self.setTargetPoint(self.posX, self.posY);
                }
                return;
            }
        }
    }

    /**
     * Idle clips: 0 plus facing, or 88 when fleeing for the infantry-like types. Carriers also
     * reset the overlay to 48 plus the overlay facing. Bit 0x100 blocks the change.
     */
    private void resetDelay() {
        if ((this.flags & 0x100) != 0) {
            return;
        }
        this.flags &= 0xFFFFF7FF;
        this.overlayFlags &= 0xFFFFF7FF;
        switch (this.unitType) {
            case 0: 
            case 2: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 9: 
            case 10: 
            case 12: {
                this.setAnimFrame(0 + this.direction);
                if (this.fleeTimer <= 0) break;
                this.setAnimFrame(88 + this.direction);
                break;
            }
            case 1: 
            case 3: {
                this.setAnimFrame(0 + this.direction);
                this.setAttackFrame(48 + this.cargoDir);
                break;
            }
            case 8: 
            case 11: 
            case 13: 
            case 14: {
                this.setAnimFrame(0 + this.direction);
            }
        }
    }

    /**
     * Walking clips: 16 plus facing, or 40 while fleeing for the infantry-like types. For other
     * types, carriers also get overlay clip 64. Bounds are recomputed because the clip may change
     * them.
     */
    private void resetWait() {
        if ((this.flags & 0x100) != 0) {
            return;
        }
        this.flags &= 0xFFFFF7FF;
        this.overlayFlags &= 0xFFFFF7FF;
        int offset = 0;
        int offsetC = 0;
        switch (this.unitType) {
            case 0: 
            case 2: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 9: 
            case 10: 
            case 12: {
                offset = 16;
                if (this.fleeTimer <= 0) break;
                offset = 40;
                break;
            }
            default: {
                offset = 16;
                offsetC = 64;
            }
        }
        if (this.animFrame != offset + this.direction) {
            this.setAnimFrame(offset + this.direction);
        }
        if (this.isCarrier && this.overlayAnim != offsetC + this.cargoDir) {
            this.setAttackFrame(offsetC + this.cargoDir);
        }
        this.resizePath();
    }

    // flattens reachable enemy units that can be run over
    private void crushNearby() {
        // Only types with a positive crush level (column 19) crush, and they crush only victims
        // with a positive column 20 value within 16 pixels Manhattan. Cheat 3 protects team 0, and
        // bit 0x10 protects any unit.
        int level = WorldScene.getNpcValue(this.unitType, 19);
        int slot = 0;
        if (level > 0) {
            for (slot = 0; slot < 64; ++slot) {
                Entity ent;
                Unit other;
                if (WorldScene.entityActive[slot] != 1 || (ent = WorldScene.entities[slot]).state != 5 || (other = (Unit)ent).team == this.team || other.team == 2 || other.health <= 0 || other.isSheltered) continue;
                int targetLevel = WorldScene.getNpcValue(other.unitType, 20);
                if (GameMain.isCheatActive(3) && other.team == 0) {
                    targetLevel = 0;
                }
                if ((other.flags & 0x10) != 0) {
                    targetLevel = 0;
                }
                if (targetLevel <= 0 || Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY) > 16) continue;
                // An amount of 0 lets addExperience count the crush as a kill.
                this.addExperience(0, 0, 5, other.unitType);
                other.health = 0;
                other.setOrder(5, -1, 0, 0);
                if (other.team == 1) {
                    GameMenu2.countRunOver();
                }
                // Set after the death order, so the dying mode drops a decal.
                other.crushed = true;
            }
        }
    }

    /**
     * Only amounts of 0 or less count. sourceType 5 adds column 10 of the victim's unit type, and
     * 6 adds getStatValue column 15. On promotion the stats are recomputed from the tables, so
     * bonuses do not compound. Weapon damage 20 with damageBonus 25 at level 1 gives 25; maxDelay
     * 30 with speedBonus 10 at level 2 gives 24.
     */
    final void addExperience(int amount, int sourceId, int sourceType, int sourceKind) {
        if (amount <= 0) {
            if (sourceType == 5) {
                this.experience += WorldScene.getNpcValue(sourceKind, 10);
            } else if (sourceType == 6) {
                this.experience += WorldScene.getStatValue(sourceId, sourceKind, 15);
            }
            if (this.experience >= this.experienceNeeded && this.veteranLevel < 2) {
                ++this.veteranLevel;
                this.experience = 0;
                Unit self = this;
                this.baseDamage = WorldScene.getLevelValue(this.weaponId, 0);
                self.baseDamage = self.baseDamage * (100 + self.veteranLevel * self.damageBonus) / 100;
                self.maxDelay = WorldScene.getNpcValue(self.unitType, 5);
                self.maxDelay = self.maxDelay * (100 - self.veteranLevel * self.speedBonus) / 100;
            }
        }
    }

    /**
     * Refreshes the idle or walking clip, so a change in fleeTimer shows at once.
     */
    final void onCooldown() {
        switch (this.mode) {
            case 0: {
                this.resetDelay();
                return;
            }
            case 1: {
                this.resetWait();
            }
        }
    }

    /**
     * Builds the type 11 chain. The partner is the same-type, same-team ally with the same target
     * that is within half of this type's column 4, closer to the target, able to reach it, and
     * itself linked. Each recursive step needs a strictly shorter target distance, so the
     * recursion ends. With no partner, -2 marks this unit as in range itself.
     */
    private void findPartnerCheck() {
        if (this.unitType != 11) {
            this.partnerId = -1;
            return;
        }
        if (this.targetId == -1) {
            this.partnerId = -1;
            return;
        }
        Entity target = WorldScene.findEntityById(this.targetId);
        if (target == null) {
            this.partnerId = -1;
            return;
        }
        if (target.state == 5) {
            if (((Unit)target).health <= 0) {
                this.partnerId = -1;
                return;
            }
        } else if (target.state == 6 && ((Building)target).health <= 0) {
            this.partnerId = -1;
            return;
        }
        int bestDist = Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY);
        int bestId = -1;
        for (int slot = 0; slot < 64; ++slot) {
            Unit other;
            if (WorldScene.entityActive[slot] != 1 || (other = (Unit)WorldScene.getEntity(slot)).unitType != this.unitType || other.targetId != this.targetId || other.team != this.team) continue;
            int dist = Math.abs(target.posX - other.posX) + Math.abs(target.posY - other.posY);
            if (Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY) <= WorldScene.getNpcValue(this.unitType, 4) / 2 && dist < bestDist && MapInfo.canReach(other, target, 10) && other.getId() != this.getId()) {
                other.findPartnerCheck();
                if (other.partnerId != -1) {
                    bestDist = dist;
                    bestId = other.getId();
                }
            }
        }
        this.partnerId = bestId;
        if (this.partnerId == -1 && Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.moveRange && MapInfo.canReach(this, target, 10)) {
            this.partnerId = -2;
        }
    }

    /**
     * Moves the unit to the centre of a free 8-pixel cell near its own cell, when
     * MapInfo.findFreeCell finds one.
     */
    public final void snapToFreeCell() {
        if (MapInfo.findFreeCell(this.posX / 8, this.posY / 8, 16)) {
            this.setPosition((MapInfo.foundX << 3) + 4, (MapInfo.foundY << 3) + 4);
            this.resizePath();
        }
    }
}
