package unnamed;

/**
 * A structure: entity type 6, slots 64..159. Kinds 0 HQ, 1 power plant,
 * 2 refinery, 3/4 production, 5/6 turrets, 7..9 tech buildings. The turret,
 * harvesting and self-repair logic runs in Entity.update (case 6); this class
 * holds the state and the set-up, hit, draw and removal steps.
 *
 * Stat table columns, WorldScene.getStatValue(veteranLevel, unitType, col):
 * known from other callers: 3 prerequisites, 8 sight (cells), 10 range (px),
 * 11 AI flag, 15 cost, 16 power (< 0 produced by a power plant, > 0 used),
 * 19 sabotage cooldown. Not identified by any caller, so chosen here among the
 * unused columns: COL_HEALTH, COL_SPRITE, COL_WEAPON, COL_RELOAD, COL_UNITS,
 * COL_DAMAGE, COL_OVERLAY.
 *
 * Animations of the building sheet (animSet): kind k intact = k, damaged =
 * 10 + k; kind 6 turret aiming in direction d = 20 + d, firing = 28 + d;
 * kind 5 firing = 36, charging for a relay = 37; ruin while dying = 38;
 * kind 5 without power = 53; idle animations 54..61 (see Entity.update).
 */
public final class Building extends Entity {
    /** hit points */
    static final int COL_HEALTH = 0;
    /** ObjectTable slot of the building sheet */
    static final int COL_SPRITE = 1;
    /** weapon (WorldScene.getLevelValue row), -1 = unarmed */
    static final int COL_WEAPON = 2;
    /** ticks between two shots */
    static final int COL_RELOAD = 4;
    /** bit k set = can train unit kind k */
    static final int COL_UNITS = 5;
    /** damage per shot, -1 = the weapon table value */
    static final int COL_DAMAGE = 6;
    /** frame of the overlay decal in sheet 0 (roof, flag), -1 = none */
    static final int COL_OVERLAY = 7;

    static final int ANIM_DAMAGED = 10;
    static final int ANIM_AIM = 20;
    static final int ANIM_FIRE = 28;
    static final int ANIM_DISCHARGE = 36;
    static final int ANIM_CHARGE = 37;
    static final int ANIM_RUIN = 38;
    static final int ANIM_OFFLINE = 53;

    /** building kind 0..9 */
    byte unitType;
    /** 0 player, 1 AI, 2 neutral */
    byte team;
    /** faction 0/1: stat table A/B, collision map +10, palette */
    byte veteranLevel;
    short health;
    short maxHealth;
    /** visible to the player (own, or at least 40 % revealed) */
    boolean canMove;
    /** handle of the overlay decal entity, -1 = none */
    int targetId;
    /**
     * Only cleared on release (Entity.releaseState); nothing reads it: the AI finds a building's attackers by their
     * targetId (ActionScheduler), the under-attack signal is the minimap ping (reloadTicks), and turrets choose
     * targets with findTarget. So nothing stores into it.
     */
    int homingId;
    /** time of the last hit, and of the last self-repair step */
    long lastActionTime;
    long lastRepairTime;
    /** shows the damaged look (health at most half) */
    boolean needsRefill;
    /** reload counter and reload length */
    int actionTimer;
    int cycleLength;
    /** firing range (px) */
    int range;
    /** looks for targets by itself (armed) */
    boolean autoFire;
    /** needs power: goes offline when the owner lacks power */
    boolean needsPower;
    /** current target, or the ore field of a refinery */
    int focusId;
    /** target passed on by a relaying ally (kind 5 variant 1) */
    int pendingTargetId;
    /** turns step by step toward its target */
    boolean turning;
    /** charging a relayed shot */
    boolean inAttack;
    /** damage multiplier of a relayed shot (weapon 16) */
    int attackBonus;
    /** -1 while a relay turret is unpowered */
    int fireTimer;
    int weaponId;
    /** damage argument of spawnProjectile, -1 = weapon table value */
    int shotType;
    /** countdown to the next idle animation */
    byte thinkTimer;
    /** under the cursor this frame: show the health bar */
    boolean showBar;
    /** selection bounds */
    int[] hitBox;
    /** minimap ping: -1 idle, counts down from 30 after a hit (team 0) */
    int reloadTicks;
    int spinAngle;
    /** team 1: hit since the AI last looked; team 0: ping seen on screen */
    boolean wasHit;
    /** AI build node (Triggers.spawns offset) it was built on, -1 = none */
    short spawnRef;
    /** bit k set = can train unit kind k */
    int trainMask;

    Building(int index) {
        super(index);
        release();
    }

    /** The building's own reset (Entity.reset is final). */
    void release() {
        // 6 is the entity type of a building.
        this.state = 6;
        this.unitType = 0;
        this.team = 0;
        this.veteranLevel = 0;
        this.health = 0;
        this.maxHealth = 0;
        // A fresh array so that a reused slot does not share bounds.
        this.hitBox = new int[4];
        clearState();
    }

    private void clearState() {
        this.canMove = false;
        this.targetId = -1;
        this.homingId = -1;
        this.lastActionTime = 0L;
        this.lastRepairTime = 0L;
        this.needsRefill = false;
        this.actionTimer = 0;
        this.cycleLength = 0;
        this.range = 0;
        this.autoFire = false;
        this.needsPower = false;
        this.focusId = -1;
        this.pendingTargetId = -1;
        this.turning = false;
        this.inAttack = false;
        // 1 is the neutral multiplier.
        this.attackBonus = 1;
        this.fireTimer = 0;
        this.weaponId = -1;
        this.shotType = -1;
        this.thinkTimer = 0;
        this.showBar = false;
        // -1 means no ping.
        this.reloadTicks = -1;
        this.spinAngle = 0;
        this.wasHit = false;
        this.spawnRef = -1;
        this.trainMask = 0;
    }

    private int stat(int column) {
        return WorldScene.getStatValue(this.veteranLevel, this.unitType, column);
    }

    /** Stats from the table and the collision footprint; no sprite access (sheets may not be loaded yet). */
    void initFootprint() {
        clearState();
        this.health = (short) stat(COL_HEALTH);
        this.maxHealth = this.health;
        this.animSet = stat(COL_SPRITE);
        this.weaponId = stat(COL_WEAPON);
        this.cycleLength = stat(COL_RELOAD);
        this.trainMask = stat(COL_UNITS);
        this.shotType = stat(COL_DAMAGE);
        this.range = stat(10);
        if (WorldScene.skipCollision) {
            // The range doubles when WorldScene.skipCollision is set.
            this.range <<= 1;
        }
        // Any weapon row makes the building look for targets; -1 means unarmed.
        this.autoFire = this.weaponId >= 0;
        this.needsPower = stat(16) > 0;
        this.turning = this.unitType == 6;
        // The first shot waits two reload lengths.
        this.actionTimer = this.cycleLength << 1;
        this.phase = 3;
        // Faction 1 footprints are 10 codes above faction 0, so kind 3 stamps 3 or 13.
        WorldScene.stampCollision(this.posX, this.posY, (this.veteranLevel == 1 ? 10 : 0) + this.unitType);
        int overlay = stat(COL_OVERLAY);
        Entity decal;
        // There is no decal when no entity slot is free; targetId then stays -1.
        if (overlay >= 0 && (decal = WorldScene.allocateEntity(0)) != null) {
            decal.placeAt(this.posX, this.posY, overlay);
            this.targetId = decal.getId();
        }
    }

    /** Joins the owner: counts, power, build zone, fog, idle animation. */
    void initStats() {
        WorldScene.addBucket(6, this.unitType, this.team);
        // Neutral buildings (team 2) change none of the team 0/1 counters, nor power.
        if (this.team == 0) {
            WorldScene.sessionCountB++;
        } else if (this.team == 1) {
            WorldScene.sessionCountD++;
        }
        addPower(1);
        if (this.team == 0) {
            if (!WorldScene.skipCollision) {
                setBuildZone(true);
            }
            if (GameMain.fogEnabled) {
                // stat(8) is in cells, and << 3 turns it into px (8 px per cell).
                WorldScene.revealCircle(this.posX, this.posY, stat(8) << 3);
            }
            Hud.rebuildTabs();
        } else if (this.team == 1 && this.unitType == 9) {
            for (int k = 0; k < 6; k++) {
                // Only an AI kind 9 building resets these AI cooldowns, to 14 times the anim table
                // value: 3 gives 42.
                ActionScheduler.cooldowns[k] = 14 * WorldScene.getAnimValue(k, 0);
            }
        }
        if (this.unitType == 2) {
            // a refinery stands on an ore field (placement snaps to it) and harvests it
            Entity ore = WorldScene.findNearestPickup(this.posX, this.posY, 64);
            this.focusId = ore != null ? ore.getId() : -1;
        }
        // Self-repair timing starts now, not at 0.
        this.lastRepairTime = GameCanvas.nowMillis();
        // A random start of 14..140 keeps the idle animations of several buildings out of step.
        this.thinkTimer = (byte) Background.randomRange(14, 140);
        this.direction = 4;
        // setStage(0) picks the first animation, so the sprite must be loaded by now.
        setStage(0);
        if (this.animSet >= 0) {
            this.hitBox = Background.resize(this.hitBox, computeBounds());
        }
    }

    // sign 1 joins the owner's power balance, -1 leaves it (as script op "side")
    private void addPower(int sign) {
        // Power plants have a negative column 16. With -20, joining raises the cap by 20 and
        // leaving (sign -1) lowers it by 20.
        int power = stat(16) * sign;
        if (this.unitType == 1) {
            if (this.team == 0) {
                WorldScene.unitCapA -= power;
            } else if (this.team == 1) {
                WorldScene.unitCapB -= power;
            }
        }
        // Tested on the stat, not on power, so leaving subtracts what joining added.
        if (stat(16) > 0) {
            if (this.team == 0) {
                WorldScene.unitCountA += power;
            } else if (this.team == 1) {
                WorldScene.unitCountB += power;
            }
        }
    }

    /**
     * Player build zone (campaign only): on, open ground (code 0) within the
     * sight radius (column 8, cells) becomes buildable (1; bit 7, unused by the 4-bit map
     * data and kept by MapInfo.setCell, marks it as zone-made); off, zone-made
     * open cells that no other active player building covers go back to 0.
     */
    void setBuildZone(boolean on) {
        byte[] cells = MapInfo.tiles;
        if (cells == null) {
            return;
        }
        int cx = this.posX >> 3;
        int cy = this.posY >> 3;
        int r = stat(8);
        // Covers a square of 2r + 1 cells a side, clipped to the map.
        for (int y = cy - r; y <= cy + r; y++) {
            for (int x = cx - r; x <= cx + r; x++) {
                if (x < 0 || y < 0 || x >= MapInfo.columns || y >= MapInfo.rows) {
                    continue;
                }
                int i = y * MapInfo.columns + x;
                if (on) {
                    // Only open ground becomes buildable; cells with other codes are left as they
                    // are.
                    if ((cells[i] & 127) == 0) {
                        cells[i] = (byte) 0x81;
                    }
                } else if ((cells[i] & 0x80) != 0 && (cells[i] & 127) <= 1 && !zoneCovered(x, y)) {
                    cells[i] = 0;
                }
            }
        }
    }

    private boolean zoneCovered(int x, int y) {
        // Slots 64..159 hold only buildings, so the cast holds.
        for (int i = 64; i < 160; i++) {
            Building b;
            // The same square test as setBuildZone, using the other building's own radius.
            if (WorldScene.entityActive[i] == 1 && (b = (Building) WorldScene.entities[i]) != this && b.team == 0
                    && b.health > 0 && Math.abs((b.posX >> 3) - x) <= b.stat(8)
                    && Math.abs((b.posY >> 3) - y) <= b.stat(8)) {
                return true;
            }
        }
        return false;
    }

    /** Modes: 0 idle, 1 attack, 2 dead (removed next tick), 3 dying (14 ticks), 4 sold. */
    void setStage(int stage) {
        this.mode = stage;
        // delay restarts with every stage change.
        this.delay = 0;
        switch (stage) {
            case 0:
                this.inAttack = false;
                updateState();
                break;
            case 1:
                updateState();
                break;
            case 3:
                // Dying zeroes health, so later hits and the health bar ignore the building.
                this.health = 0;
                this.flags |= 0x8000;
                if (this.team == 0) {
                    WorldScene.statCounters[5]++;
                } else if (this.team == 1) {
                    WorldScene.statCounters[4]++;
                }
                spawnShot(6, 12, true, 0, 0, 0);
                updateState();
                break;
            case 4:
                this.flags |= 0x8000;
                break;
            default:
                break;
        }
    }

    /** Final removal: undoes counts and power, refunds half the cost when sold. */
    void destroy(boolean sold) {
        // Guards against removing twice: only an active slot is undone.
        if (WorldScene.entityActive[this.idLow] != 1) {
            return;
        }
        if (sold) {
            // Half the cost, rounded down: 700 gives 350.
            int refund = stat(15) >> 1;
            if (this.team == 0) {
                WorldScene.timerLimitA += refund;
            } else if (this.team == 1) {
                WorldScene.timerLimitB += refund;
            }
            spawnShot(1, 0, false, 0, 0, 0);
        }
        WorldScene.removeBucket(6, this.unitType, this.team);
        if (this.team == 0) {
            WorldScene.sessionCountB--;
        } else if (this.team == 1) {
            WorldScene.sessionCountD--;
        }
        // Mirrors addPower(1) in initStats.
        addPower(-1);
        this.health = 0;
        WorldScene.removeEntity(this);
        if (this.team == 0) {
            Hud.rebuildTabs();
        }
    }

    /** Damage taken, after the structure armour class (3) of Unit.damageTable. */
    void applyHit(int damage, int type, int sourceId) {
        // Dying, dead or sold buildings take no damage.
        if (this.health <= 0 || this.mode >= 2) {
            return;
        }
        this.lastActionTime = GameCanvas.nowMillis();
        if (this.team == 0) {
            // wasHit is cleared only when a new ping starts, so a ping already seen keeps its flag
            // while further hits renew the countdown.
            if (this.reloadTicks < 0) {
                this.wasHit = false;
            }
            this.reloadTicks = 30;
            // While GameMain.isCheatActive(3) holds, the ping still shows but the player's
            // building takes no damage.
            if (GameMain.isCheatActive(3)) {
                return;
            }
        } else {
            this.wasHit = true;
        }
        // Factor 64 is full damage: 40 damage at factor 32 costs 20.
        int loss = damage * Unit.damageTable[type][3] >> 6;
        int left = this.health - loss;
        if (left < 0) {
            left = 0;
        }
        this.health = (short) left;
        // Switches once, at half health; the kind 6 turret keeps its look.
        if (!this.needsRefill && this.unitType != 6 && this.health <= this.maxHealth / 2) {
            this.needsRefill = true;
            updateState();
        }
        Entity source = WorldScene.findEntityById(sourceId);
        if (source != null && source.state == 5) {
            ((Unit) source).addExperience(this.health, this.veteranLevel, 6, this.unitType);
        }
        if (this.health <= 0) {
            // an enemy building a support power destroys counts countSupportKill(false): Power Strike's 10 buildings, beside
            // the 25 units that Unit.absorbDamage counts with countSupportKill(true)
            if (source != null && (source.state == 114 || source.state == 106) && this.team == 1) {
                GameMenu2.countSupportKill(false);
            }
            setStage(3);
        }
    }

    /** The building, then its health bar while under the cursor. */
    void drawBody(GraphicsWrapper g) {
        if (this.animSet < 0) {
            return;
        }
        Sprite sheet = ObjectTable.slots[this.animSet];
        int palette = 0;
        if (this.team == 0) {
            // Palette 0 when the building's faction is its team's side. With equal sides the AI
            // uses the other palette, so the two teams differ.
            palette = this.veteranLevel == WorldScene.sideA ? 0 : 1;
        } else if (this.team == 1) {
            if (WorldScene.sideA != WorldScene.sideB) {
                palette = this.veteranLevel == WorldScene.sideB ? 0 : 1;
            } else {
                palette = this.veteranLevel != WorldScene.sideB ? 0 : 1;
            }
        }
        sheet.setFrame(palette);
        render();
        // The sheet is shared, so its frame is reset for the next user.
        sheet.setFrame(0);
        this.hitBox = Background.resize(this.hitBox, computeBounds());
        if (this.showBar && this.health > 0 && this.maxHealth > 0) {
            int width = this.hitBox[2] - this.hitBox[0];
            // At least 20 px wide, even for small buildings.
            if (width < 20) {
                width = 20;
            }
            int x = this.posX - (width >> 1) - ViewportScroller.x;
            int y = this.hitBox[1] - 5 - ViewportScroller.y + GameMain.barHeight;
            if (this.team == 0) {
                g.setColor(700682);
            } else if (this.team == 2) {
                g.setColor(0xFFFF00);
            } else {
                g.setColor(0xFF0000);
            }
            // The filled part scales with health: half health on a 40 px bar fills 20 px.
            g.fillRect(x, y, this.health * width / this.maxHealth, 3);
            g.setColor(this.team == 0 ? 354565 : this.team == 2 ? 0xFFFF00 : 9830400);
            g.drawRect(x, y, width, 3);
        }
        // Cleared after each draw, so the cursor has to set it again every frame.
        this.showBar = false;
    }

    /** Picks the animation for mode, direction, power and damage. */
    void updateState() {
        int anim;
        if (this.mode == 3 || this.mode == 2) {
            anim = ANIM_RUIN;
        } else if (this.unitType == 6) {
            anim = ANIM_AIM + this.direction;
        } else if (this.unitType == 5 && this.needsPower && !WorldScene.canSpawnUnit(this.team)) {
            anim = ANIM_OFFLINE;
        } else {
            anim = (this.needsRefill ? ANIM_DAMAGED : 0) + this.unitType;
        }
        // Restarted only when the animation changes or has ended, so repeated calls do not reset a
        // running one.
        if (this.animSet >= 0 && (this.animFrame != anim || isAnimDone())) {
            setAnimFrame(anim);
        }
    }

    /** A relaying ally (kind 5) starts charging its part of the shot. */
    void startCharge() {
        if (this.animSet >= 0) {
            setAnimFrame(ANIM_CHARGE);
        }
    }

    /** Muzzle flash of the shot that is fired right after. */
    void playFireAnim() {
        if (this.animSet < 0) {
            return;
        }
        if (this.unitType == 6) {
            setAnimFrame(ANIM_FIRE + this.direction);
        } else if (this.unitType == 5) {
            setAnimFrame(ANIM_DISCHARGE);
        }
    }

    /** Trains a unit of the given kind: pays, busies the building, spawns the unit next to it. */
    void trainUnit(int kind) {
        int cost = WorldScene.getNpcValue(kind, 10);
        if (this.team == 0) {
            WorldScene.timerLimitA -= cost;
            WorldScene.statCounters[2]++;
        } else if (this.team == 1) {
            WorldScene.timerLimitB -= cost;
            WorldScene.statCounters[3]++;
        }
        // unit table column 11 (used by no other caller): training time in ticks
        WorldScene.cooldowns[this.team][this.unitType] = (short) WorldScene.getNpcValue(kind, 11);
        int x = this.posX;
        // The spawn point is half the bounds height plus 8 px below posY.
        int y = this.posY + (this.hitBox[3] - this.hitBox[1] >> 1) + 8;
        if (MapInfo.findFreeCell(x >> 3, y >> 3, 8)) {
            // If a free cell is found, the unit goes to its centre (8 px cells, +4).
            x = (MapInfo.foundX << 3) + 4;
            y = (MapInfo.foundY << 3) + 4;
        }
        // the player's training goes to the group picked in the panel (Hud.focusIndex,
        // 1 or 2; spawnUnit makes it follow that group's leader); script op 105 trains with none
        WorldScene.spawnUnit(kind, x, y, this.team, 4, (byte) (this.team == 0 ? Hud.focusIndex : 0));
    }
}
