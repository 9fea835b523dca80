/*
 * Runs small bytecode programs that drive scripted scene events: spawning and ordering units,
 * moving the camera, switching HUD state and testing game conditions. init() sets the resource
 * range and builds fresh state, loadScripts() reads each program into a short array ending in -1,
 * startScript() finds a program by the id in its first short and claims one of 32 slots, and
 * stepAll() moves every active slot forward by one top-level opcode per call. Each slot row holds
 * its own program counter, a flag that condition opcodes write and if/while read, and four locals.
 * A 256-entry global variable table is shared by all slots. Operands passed through resolveOperand
 * read a local when they are 15000–15003 and are literals otherwise.
 */
package unnamed;

import java.io.IOException;

public final class ScriptEngine {
    /**
     * Loaded programs by load position 0..31. Entry n comes from pack firstIndex + n and stays
     * null when that pack failed to read. Each array holds the script id at index 0 and ends with
     * a -1 sentinel.
     */
    private static short[][] scripts;
    /**
     * One row of nine shorts per slot: [0] script id (-1 when free), [1] index into scripts, [2] 1
     * while active and 0 when free, [3] program counter (-1 after end_exec), [4] condition flag
     * that doubles as the wait counter, [5]–[8] locals var0–var3.
     */
    static short[][] slots;
    /**
     * Global script variables shared by every slot, used by opcodes 45–47. Indexes must stay
     * within 0..255.
     */
    private static short[] variables;
    /**
     * Resource index of the first script pack. loadScripts reads consecutive packs from here to
     * lastIndex inclusive.
     */
    private static int firstIndex;
    /**
     * Last pack index, inclusive. init(-1) sets it to -1 with firstIndex 0, so the range is empty.
     */
    private static int lastIndex;

    /**
     * Must run before loadScripts, startScript and stepAll, which index slots and scripts with no
     * setup of their own. A real id takes the pack range from two of that id's skill values and
     * replaces all engine state, dropping any running scripts.
     */
    public static void init(int id) {
        // -1 means no scripts: only the range is emptied, and any arrays from an earlier init stay
        // as they were.
        if (id == -1) {
            firstIndex = 0;
            lastIndex = -1;
            return;
        }
        firstIndex = WorldScene.skillValue(id, 11);
        lastIndex = WorldScene.skillValue(id, 12);
        // New script-engine state: 32 active slots with 9 fields each.
        slots = new short[32][9];
        // Program table sized to match the 32 slots. loadScripts fills it by position.
        scripts = new short[32][];
        // Every slot starts free, with active flag 0 and script id -1, the same state resetSlot
        // produces. The other fields are written by allocSlot when the slot is claimed.
        for (int n = 0; n < 32; n++) {
            short[] row;
            (row = slots[n])[2] = 0;
            row[0] = -1;
        }
        // A fresh array, so every global variable starts at 0 for the new session.
        variables = new short[256];
    }

    /**
     * Drops all program and slot arrays so their memory can be reclaimed. Afterwards, init with a
     * real id is needed before scripts can run again. clearStates, stopScriptsFor and stepAll do
     * nothing while slots is null.
     */
    public static void release() {
        // Frees every slot before the rows themselves are dropped.
        clearStates();
        if (scripts != null) {
            for (int i = 0; i < 32; i++)
                scripts[i] = null;
        }
        if (slots != null) {
            for (int i = 0; i < 32; i++)
                slots[i] = null;
            slots = null;
        }
        scripts = null;
        variables = null;
        // System.gc() only requests a collection; the JVM decides whether and when it runs.
        System.gc();
    }

    /**
     * Frees every slot without unloading any program, so scripts can be started again with
     * startScript. Rows that are null are skipped.
     */
    public static void clearStates() {
        if (slots != null) {
            short[] row;
            for (int i = 0; i < 32; i++) {
                if ((row = slots[i]) != null) {
                    row[2] = 0;
                    row[0] = -1;
                }
            }

        }
        System.gc();
    }

    // Loads consecutive resource packs from the script range set in init().
    public static void loadScripts(int id) {
        if (id == -1)
            return;
        // Number of packs minus one. For example, firstIndex 10 and lastIndex 12 give count 2, so
        // packs 10, 11 and 12 load into scripts[0], [1] and [2]. The range may span at most 32
        // packs, because n indexes scripts directly.
        int count = lastIndex - ScriptEngine.firstIndex;
        int index = ScriptEngine.firstIndex;
        for (int n = 0; n <= count; n++) {
            try {
                PackedResourceStream in;
                // available() gives the pack's size in bytes. Halving it counts the 16-bit values,
                // so a 14-byte pack yields 7 shorts.
                int length = (in = new PackedResourceStream(index)).available() >> 1;
                // One extra cell holds the sentinel. Index 0 of the array is the id that
                // findScript matches.
                short[] code = scripts[n] = new short[length + 1];
                for (int k = 0; k < length; k++)
                    code[k] = in.readShort();
                // step() frees the slot when its pc reaches this -1.
                code[length] = -1;
                in.close();
                System.gc();
                index++;
            } catch (IOException iOException) {
                // A pack that fails to read is skipped. Its scripts entry stays null, which
                // findScript ignores. index still advances, so the next pass reads the next pack
                // instead of retrying this one.
                index++;
            }
        }
        // Called once after all programs are in memory, not once per pack.
        PackedResourceStream.closeCached();
        System.gc();
    }

    /**
     * Frees every slot that runs the given script id. This includes the caller's own slot when a
     * script stops itself through opcode 48. Free slots hold id -1, so passing -1 only resets them
     * again.
     */
    public static void stopScriptsFor(int scriptId) {
        if (slots != null) {
            for (int n = 0; n < 32; n++)
                if (slots[n][0] == scriptId)
                    resetSlot(n);
        }
    }

    // Slots are reusable; reset returns one to the empty state used during allocation.
    private static void resetSlot(int index) {
        // Only the active flag and the script id are cleared. pc, flag and locals keep their old
        // values until allocSlot overwrites them on the next claim.
        if (slots != null) {
            short[] row;
            (row = slots[index])[2] = 0;
            row[0] = -1;
        }
    }

    /**
     * Returns the claimed slot index, or -1 for a negative id or when all 32 slots are busy. If no
     * loaded program has that id, the result is the index of a free slot that was not claimed.
     */
    public static int startScript(int scriptId, int p1, int p2, int p3, int p4) {
        if (scriptId < 0)
            return -1;
        // findScript returns -1 for an unknown id, and allocSlot then claims nothing.
        return allocSlot(scriptId, findScript(scriptId), p1, p2, p3, p4);
    }

    /**
     * Claims the lowest-numbered free slot and sets it up to run scriptIndex from its first
     * opcode, with the four locals taken from p1–p4. Locals are stored as shorts, so values
     * outside −32768..32767 wrap; for example, 40000 becomes −25536.
     */
    public static int allocSlot(int scriptId, int scriptIndex, int p1, int p2, int p3, int p4) {
        int k = 0;
        int found;
        do {
            if (k >= 32) {
                found = -1;
                break;
            }
            // [2] == 0 marks a free slot. Rows are never null between init and release.
            if (slots[k][2] == 0) {
                found = k;
                break;
            }
            k++;
        } while (true);
        int slot = found;
        // A slot is claimed only when one is free and the script was found. Otherwise the row is
        // left untouched and found is returned as it is.
        if (found >= 0 && scriptIndex >= 0) {
            // Kept so that stopScriptsFor can match slots by script id.
            slots[slot][0] = (short) scriptId;
            // Index into scripts, read by step() on every call.
            slots[slot][1] = (short) scriptIndex;
            // Active flag. stepAll only runs slots where this is 1.
            slots[slot][2] = 1;
            slots[slot][3] = 1; // program counter starts on first opcode
            slots[slot][4] = 0; // comparison flag starts false
            slots[slot][5] = (short) p1; // local var0
            slots[slot][6] = (short) p2; // local var1
            slots[slot][7] = (short) p3; // local var2
            slots[slot][8] = (short) p4; // local var3
        }
        return slot;
    }

    // Executes one opcode and returns the next pc, or -1 when control flow stops.
    private static int execute(int slot, int script, int pc) {
        // Each opcode short is followed by its operands. Every case reads them by moving past them
        // and returns the index of the next opcode. Returning pc unchanged makes the slot repeat
        // this opcode on its next step, and -1 ends the script.
        short opcode = scripts[script][pc];
        int unused = 0;
        // Opcodes 0–2 call execute again for their nested ops. Those ops sit inline right after
        // their header, so one step can run many opcodes.
        switch (opcode) {
            case 0: // block: run arg2 nested ops, then jump by arg1
            {
                short[] code = scripts[script];
                // Nested ops start after the three header shorts: opcode, arg1 and arg2.
                int idx = pc + 1;
                short arg1 = code[idx++];
                short arg2 = code[idx++];
                int k = 0;
                do {
                    // Runs arg2 nested ops one after another, each starting where the previous one
                    // ended.
                    if (k >= arg2)
                        break;
                    // A nested op that returns -1 only ends the nested run. The block still
                    // resumes at pc + arg1, so end_exec inside a block does not stop the script.
                    if ((idx = execute(slot, script, idx)) < 0) {
                        break;
                    }
                    k++;
                } while (true);
                // arg1 is the length of the whole block in shorts, header included. For example, a
                // block holding one 3-short op has arg1 3 + 3 = 6 and arg2 1.
                return pc + arg1;
            }
            case 1: // if: run arg2 condition ops; when all hold, run arg3 ops
            {
                short[] code = scripts[script];
                // Conditions start after the four header shorts, and the body follows the last
                // condition.
                int idx = pc + 1;
                short arg1 = code[idx++];
                short arg2 = code[idx++];
                short arg3 = code[idx++];
                int k = 1;
                int k2 = 0;
                do {
                    if (k2 >= arg2)
                        break;
                    int next = execute(slot, script, idx);
                    // Each condition opcode writes the flag in [4]. The first flag of 0 or below
                    // fails the whole test, so the conditions combine with AND. With arg2 0, k
                    // stays 1 and the body always runs.
                    if (slots[slot][4] <= 0) {
                        k = 0;
                        break;
                    }
                    idx = next;
                    k2++;
                } while (true);
                // Body ops run only when every condition held. When a condition fails, idx stops
                // at that condition, but the jump at the end skips everything anyway.
                k2 = 0;
                if (k != 0) {
                    do {
                        if (k2 >= arg3)
                            break;
                        if ((idx = execute(slot, script, idx)) < 0) {
                            // Unlike a block, a -1 from the body ends the script: it passes up to
                            // step(), which stores it as the pc.
                            return -1;
                        }
                        k2++;
                    } while (true);
                }

                // arg1 must cover the header, the conditions and the body. For example, one
                // 3-short condition and one 3-short body op give arg1 4 + 3 + 3 = 10.
                return pc + arg1;
            }
            case 2: // while: if arg2 condition ops hold, run arg3 ops and repeat this opcode
            {
                short[] code = scripts[script];
                int idx = pc + 1;
                short arg1 = code[idx++];
                short arg2 = code[idx++];
                short arg3 = code[idx++];
                // Here k becomes 1 when the loop must exit, the reverse of its meaning in the if
                // opcode.
                int k = 0;
                int k2 = 0;
                do {
                    if (k2 >= arg2)
                        break;
                    int next = execute(slot, script, idx);
                    // A failing condition ends the loop, and execution continues at pc + arg1.
                    if (slots[slot][4] <= 0) {
                        k = 1;
                        break;
                    }
                    idx = next;
                    k2++;
                } while (true);
                k2 = 0;
                if (k != 0)
                    return pc + arg1;
                do {
                    if (k2 >= arg3)
                        break;
                    // A -1 from the body also leaves the loop rather than ending the script.
                    if ((idx = execute(slot, script, idx)) < 0) {
                        k = 1;
                        break;
                    }
                    k2++;
                } while (true);
                if (k != 0)
                    return pc + arg1;
                // Returning pc runs the whole while again, conditions first, on the next step.
                // Each step therefore performs at most one iteration.
                return pc;
            }
            case 10: // show_ctrl: set entity/animation frame from operand
            {
                short[] code = scripts[script];
                pc++;
                // arg1 is used as the entity tag without resolution, so a local cannot choose the
                // entity here, while arg2 is resolved. Nothing happens when no entity has the tag.
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                int v1 = resolveOperand(slot, arg2);
                Entity ent = WorldScene.findEntityByTag(-1, arg1);
                Object unused2 = null;
                if (ent != null)
                    ent.setAnimFrame(v1);
                return pc;
            }
            case 11: // set_ctrl_anim: immediately set entity animStep from operand
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                int v1 = resolveOperand(slot, arg2);
                Entity ent;
                if ((ent = WorldScene.findEntityByTag(-1, arg1)) != null) {
                    ent.animStep = v1;
                    // The animation timer restarts together with the new step.
                    ent.animTimer = 0;
                }
                return pc;
            }
            case 12: // set_ctrl_posi: move entity to x, y
            {
                short[] code = scripts[script];
                pc++;
                int v1 = resolveOperand(slot, code[pc++]);
                int v2 = resolveOperand(slot, code[pc++]);
                int v3 = resolveOperand(slot, code[pc++]);
                // All three operands are resolved: tag, then x, then y. Nothing happens when no
                // entity has the tag.
                Entity ent = WorldScene.findEntityByTag(-1, v1);
                Object unused2 = null;
                if (ent != null)
                    ent.setPosition(v2, v3);
                return pc;
            }
            case 13: // set_ctrl_info: defines spawned entity stats.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                short arg3 = -1;
                // The length of this opcode varies. A negative second operand is followed by an
                // extra anim-set operand, so the op takes 3 or 4 shorts.
                if (arg2 < 0)
                    arg3 = code[pc++];
                int v1 = resolveOperand(slot, arg1); // tick
                int v2 = resolveOperand(slot, arg2); // entity slot type, negative uses 2
                // Without the extra operand, arg3 stays -1, which resolves to -1 and leaves the
                // anim set alone.
                int v3 = resolveOperand(slot, arg3); // anim set
                int idx = v2;
                int k = v1;
                Entity ent = null;
                // A negative type allocates a type 2 entity instead. Further down, that entity is
                // put in phase 4 and two flag bits are cleared.
                if (idx >= 0)
                    ent = WorldScene.allocateEntity(idx);
                else
                    ent = WorldScene.allocateEntity(2);

                if (ent != null) {
                    // A negative anim set or tick keeps the allocated entity's own value.
                    if (v3 >= 0)
                        ent.animSet = v3;
                    if (k >= 0)
                        ent.tick = k;
                    if (idx < 0) {
                        ent.phase = 4;
                        // 0xfffffdff clears bit 9 (value 512) and 0xfffff7ff clears bit 11 (value
                        // 2048). All other flag bits stay as they were.
                        ent.flags &= 0xfffffdff;
                        ent.flags &= 0xfffff7ff;
                    }
                }
                return pc;
            }
            case 14: // del_entry: delete entity
            {
                short[] code = scripts[script];
                pc++;
                int tag = resolveOperand(slot, code[pc++]);
                Entity ent;
                if ((ent = WorldScene.findEntityByTag(-1, tag)) != null) {
                    // Units (state 5) and buildings (state 6) undo their bookkeeping first. Other
                    // entity kinds are removed directly.
                    switch (ent.state) {
                        case 5: {
                            Unit unit;
                            // The bucket entry is removed unless the unit is in mode 4. The team's
                            // session count drops unless the unit is in mode 3 or 4: team 0 uses
                            // sessionCountA and team 1 uses sessionCountC.
                            if ((unit = (Unit) ent).mode != 4)
                                WorldScene.removeBucket(5, unit.unitType, unit.team);
                            if (unit.mode != 4 && unit.mode != 3) {
                                if (unit.team == 0)
                                    WorldScene.sessionCountA--;
                                if (unit.team == 1)
                                    WorldScene.sessionCountC--;
                            }
                            // Health is set to 0 before notifyMove, so the notice carries a dead
                            // unit at its current position.
                            unit.health = 0;
                            Triggers.notifyMove(unit, unit.posX, unit.posY);
                            break;
                        }
                        case 6: {
                            Building missile = (Building) ent;
                            // A building always leaves its bucket. Team 0 lowers sessionCountB and
                            // team 1 lowers sessionCountD.
                            WorldScene.removeBucket(6, missile.unitType, missile.team);
                            if (missile.team == 0)
                                WorldScene.sessionCountB--;
                            if (missile.team == 1)
                                WorldScene.sessionCountD--;
                            missile.health = 0;
                            break;
                        }
                    }
                    WorldScene.removeEntity(ent);
                }

                return pc;
            }
            case 15: // look_for_ctrl: camera follows the matched entity.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                int v1 = resolveOperand(slot, arg1);
                // Three trailing operands are skipped unread, so the op is five shorts long.
                pc++;
                pc++;
                pc++;
                Entity ent;
                // The camera is tied to the entity's id, not to its tag.
                if ((ent = WorldScene.findEntityByTag(-1, v1)) != null)
                    ViewportScroller.followIndex(ent.getId());
                return pc;
            }
            case 16: // look_for: scroll viewport target or teleport to x, y.
            {
                short[] code = scripts[script];
                pc++;
                int v1 = resolveOperand(slot, code[pc++]);
                int v2 = resolveOperand(slot, code[pc++]);
                int v3 = resolveOperand(slot, code[pc++]);
                // Centres the view on (x, y) by subtracting half the play area, then clamps it to
                // the map. With playWidth 240 and pixelWidth 1024, x 100 gives -20 and clamps to
                // 0, while x 1000 gives 880 and clamps to 784.
                int idx = v1 - (GameMain.playWidth >> 1);
                int k = v2 - (GameMain.playHeight >> 1);
                if (idx < 0)
                    idx = 0;
                // The upper clamp runs after the lower one. On a map narrower than the play area,
                // the result therefore ends up negative.
                if (idx > MapInfo.pixelWidth - GameMain.playWidth)
                    idx = MapInfo.pixelWidth - GameMain.playWidth;
                if (k < 0)
                    k = 0;
                if (k > MapInfo.pixelHeight - GameMain.playHeight)
                    k = MapInfo.pixelHeight - GameMain.playHeight;
                // A third operand of 0 scrolls toward the spot through setTarget. Any other value
                // places the view there at once.
                if (v3 == 0) {
                    ViewportScroller.setTarget(idx, k);
                } else {
                    ViewportScroller.x = idx;
                    ViewportScroller.y = k;
                }
                return pc;
            }
            case 17: // is_last_frame
            {
                short[] code = scripts[script];
                pc++;
                // The tag is used without resolution. The flag is 0 when no entity has that tag.
                short arg1 = code[pc++];
                Entity ent = WorldScene.findEntityByTag(-1, arg1);
                Object unused2 = null;
                if (ent != null && ent.isAnimDone())
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 19: // set_ctrl_attr: entityId = operand, attrFlags = code
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                int entityOp = arg1;
                // Masking with 0xffff keeps all 16 flag bits positive, so a stored -32768 becomes
                // 32768 (bit 15). Values 15000–15003 still resolve to locals.
                int flagsOp = 0xffff & arg2;
                int v1 = resolveOperand(slot, entityOp);
                int v2 = resolveOperand(slot, flagsOp);
                Entity ent;
                if ((ent = WorldScene.findEntityByTag(-1, v1)) != null) {
                    ent.flags |= v2;
                    // For units, bits 1024 and 16384 also act at once: 1024 stops movement and
                    // 16384 drops the current target. Other entities only receive the flag bits.
                    if (ent.state == 5) {
                        Unit unit2;
                        if ((v2 & 1024) != 0)
                            (unit2 = (Unit) ent).isMoving = false;
                        if ((v2 & 16384) != 0)
                            (unit2 = (Unit) ent).targetId = -1;
                    }
                }
                return pc;
            }
            case 20: // clr_ctrl_attr: entry = operand, attrFlags = code
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                int entityOp = arg1;
                int flagsOp = 0xffff & arg2;
                int v1 = resolveOperand(slot, entityOp);
                int v2 = resolveOperand(slot, flagsOp);
                Entity ent;
                // Clears only the given bits. A missing entity is ignored.
                if ((ent = WorldScene.findEntityByTag(-1, v1)) != null)
                    ent.flags &= ~v2;
                return pc;
            }
            case 21: // no-op: skips three operands
            {
                pc++;
                pc++;
                pc++;
                pc++;
                return pc;
            }
            case 31: // jmp_if: compare variable/entity attribute with value.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // varOp
                short arg2 = code[pc++]; // attr flag / special type
                short arg3 = code[pc++]; // valueOp
                short arg4 = code[pc++]; // compare op: 0 ==, 1 !=, 2 <, 3 >, 4 <=, 5 >=
                // Resolution order differs from the layout. The value operand is resolved first,
                // then readOperand resolves the variable or entity operand and reads the field
                // named by arg2.
                int v1 = resolveOperand(slot, arg3);
                int read = readOperand(slot, arg1, arg2);

                // A compare op outside 0–5 always sets the flag to 0.
                if ((arg4 == 0 && read == v1) || (arg4 == 1 && read != v1) || (arg4 == 2 && read < v1)
                        || (arg4 == 3 && read > v1) || (arg4 == 4 && read <= v1) || (arg4 == 5 && read >= v1))
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 32: // set_ctrl_attr: write variable/entity attr from operand1
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                short arg3 = code[pc++];
                // All three operands are resolved here and again inside writeOperand.
                int target = resolveOperand(slot, arg1);
                int field = resolveOperand(slot, arg2);
                int value = resolveOperand(slot, arg3);
                writeOperand(slot, target, field, value);
                return pc;
            }
            case 33: // if_stval: compare local/entity value and set comparison flag at index 4.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                // The second operand is resolved before the first. The flag is 1 only when the two
                // are equal.
                int p2 = resolveOperand(slot, code[pc++]);
                int v1 = resolveOperand(slot, arg1);
                int v2 = 0;
                if (v1 == p2)
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 34: // set_ctrl_stval: local variable = operand value
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // local offset: 15000=var0,15001=var1,15002=var2,15003=var3
                short arg2 = code[pc++]; // value operand
                int v1 = resolveOperand(slot, arg2);
                // Subtracting 14995 maps 15000–15003 onto row fields 5–8; for example, 15002
                // writes [7], which is var2. The operand must be one of those four numbers,
                // because any other value lands on a different row field or outside the row.
                slots[slot][arg1 - 14995] = (short) v1;
                return pc;
            }
            case 35: // if_str_info: compare entity mode with operand.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++]; // expected value

                // readOperand with kind 1 reads the entity's mode. A missing entity reads as 0.
                if (resolveOperand(slot, arg2) == readOperand(slot, arg1, 1))
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 36: // set_ctrl_val: write entity mode from operand
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // target entity
                short arg2 = code[pc++]; // value
                // Both operands are passed unresolved and writeOperand resolves them. Field 1
                // routes the write through the entity's own mode handler.
                writeOperand(slot, arg1, 1, arg2);
                return pc;
            }
            case 37: // add_ctrl_val: local variable += operand value
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // local offset: 15000=var0,15001=var1,15002=var2,15003=var3
                short arg2 = code[pc++]; // value operand
                int v1 = resolveOperand(slot, arg2);
                // The compound assignment narrows back to short, so the sum wraps; for example,
                // 32767 + 1 stores −32768.
                slots[slot][arg1 - 14995] += v1;
                return pc;
            }
            case 38: // stinfo_ctrl_val: get attr of resolved entity = operand1, store to var index operand2
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // entity/id operand
                short arg2 = code[pc++]; // attribute type
                short arg3 = code[pc++]; // target variable operand
                int entityVal = resolveOperand(slot, arg1);
                // The entity operand is resolved here and again inside readOperand. The attribute
                // kind arg2 is passed exactly as read.
                int read = readOperand(slot, entityVal, arg2);
                slots[slot][arg3 - 14995] = (short) read;
                return pc;
            }
            case 39: // stval_ctrl_val: store mode of entity arg1 into local variable arg2
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // entity operand or var
                short arg2 = code[pc++]; // target local variable
                int read = readOperand(slot, arg1, 1);
                // Uses the same local mapping as set_ctrl_stval, so arg2 must be 15000–15003.
                slots[slot][arg2 - 14995] = (short) read;
                return pc;
            }
            case 40: // wait: holds this opcode for the given number of steps, counting in the flag slot
            {
                short[] code = scripts[script];
                int idx = pc + 1;
                int p = resolveOperand(slot, code[idx++]);
                // A flag below 0 means a wait is in progress. A flag of 0 or above starts a new
                // wait at -p.
                int v1 = slots[slot][4];
                if (v1 >= 0)
                    v1 = -p;
                // The counter rises by one per step. With p = 3, -3 becomes -2, then -1, then 0,
                // so the third step moves on. A p of 0 or less finishes in the same step and
                // leaves 1 - p in the flag.
                if (++v1 >= 0) {
                    slots[slot][4] = (short) v1;
                    // After a finished wait the flag holds 0 (or 1 - p when p ≤ 0). The next
                    // condition opcode overwrites it.
                    return idx;
                }
                slots[slot][4] = (short) v1;
                return pc;
            }
            case 41: // al_px_sq: starts another script with four resolved parameters.
            {
                short[] code = scripts[script];
                pc++;
                // The script id is used literally. Only the four parameters go through
                // resolveOperand.
                short arg1 = code[pc++]; // script id
                short arg2 = code[pc++]; // p1
                short arg3 = code[pc++]; // p2
                short arg4 = code[pc++]; // p3
                short arg5 = code[pc++]; // p4
                int p1 = resolveOperand(slot, arg2);
                int p2 = resolveOperand(slot, arg3);
                int p3 = resolveOperand(slot, arg4);
                int p4 = resolveOperand(slot, arg5);

                // The new slot's index is discarded, and when no slot is free the start is dropped
                // silently. A new slot numbered above the current one still runs in this same
                // stepAll pass.
                startScript(arg1, p1, p2, p3, p4);
                return pc;
            }
            case 42: // chk_entry
            {
                // Reads nothing and only moves past two operands.
                pc++;
                pc++;
                pc++;
                return pc;
            }
            case 44: // show or hide banner
            {
                int idx = pc;
                short[] code = scripts[script];
                idx++;
                // The operand is read raw. Any value above 0 shows the menu, and 0 or below hides
                // it.
                if (code[idx++] > 0)
                    Hud.enableMenu();
                else
                    Hud.disableMenu();
                return idx;
            }
            case 45: // if_vtobj: operand == global variable
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                int varIdx = resolveOperand(slot, arg1);
                int val = resolveOperand(slot, arg2);
                // varIdx must be in 0..255, the size of variables.
                if (val == ScriptEngine.variables[varIdx])
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 46: // set_vtobj: static global variable = operand2
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                int varIdx = resolveOperand(slot, arg1);
                int val = resolveOperand(slot, arg2);
                // The stored value is narrowed to short.
                ScriptEngine.variables[varIdx] = (short) val;
                return pc;
            }
            case 47: // setv_vtobj: local variable arg2 = global variable at operand arg1
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // source global variable operand
                short arg2 = code[pc++]; // dest local offset/register
                int v1 = resolveOperand(slot, arg1);
                // The destination operand must be 15000–15003, and the global is copied unchanged.
                slots[slot][arg2 - 14995] = variables[v1];
                return pc;
            }
            case 48: // stop
            {
                short[] code = scripts[script];
                pc++;
                int v1 = resolveOperand(slot, code[pc++]);
                // When v1 is this slot's own script id, the slot is freed here. step() still
                // stores the returned pc, but with the active flag cleared, stepAll no longer runs
                // the slot.
                stopScriptsFor(v1);
                return pc;
            }
            case 50: // dispinfo: no-op
            {
                int idx = pc;
                idx++;
                return idx;
            }
            case 52: // end_exec: stops the script program.
                // step() stores -1 as the pc and frees the slot on its next call. Inside an if
                // body the -1 passes upward, while inside a block or a while body it only ends
                // that nested run.
                return -1;
            case 100: // bk_turn_halt: spawn a unit
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                short arg3 = code[pc++];
                short arg4 = code[pc++];
                short arg5 = code[pc++];
                short arg6 = code[pc++];
                short arg7 = code[pc++];

                int v1 = resolveOperand(slot, arg1); // tick
                int v2 = resolveOperand(slot, arg2); // unit type
                int v3 = resolveOperand(slot, arg3); // x
                int v4 = resolveOperand(slot, arg4); // y
                int v5 = resolveOperand(slot, arg5); // direction
                int v6 = resolveOperand(slot, arg6); // mode
                int v7 = resolveOperand(slot, arg7); // group

                // spawnUnit takes the mode before the direction, the reverse of the operand order.
                Unit unit = WorldScene.spawnUnit(v2, v3, v4, v6, v5, (byte) v7);

                // The tick is overridden only when it is positive.
                if (unit != null && v1 > 0)
                    unit.tick = v1;

                // A team 1 unit that joins a group raises that group's member count in
                // ActionScheduler.slots, so v7 must be a valid group index.
                if (unit != null && unit.team == 1 && unit.group > 0) {
                    ActionScheduler.slots[v7][0]++;
                }
                return pc;
            }
            case 101: // bk_on_off: pause/start every unit belonging to a team/type.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // unit type, -1 means any
                short arg2 = code[pc++]; // team, -1 means any
                short arg3 = code[pc++]; // 0 pause, non-zero start
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, arg3);
                int k = 0;
                do {
                    // Only entity slots 0–63 are scanned, and the code treats every entry there as
                    // a Unit.
                    if (k >= 64) break;
                    if (WorldScene.entityActive[k] == 1) {
                        Unit unit = (Unit) WorldScene.entities[k];
                        // A negative type or team matches everything. For example, type -1 with
                        // team 1 affects every team 1 unit.
                        if ((v2 < 0 || v2 == unit.team) && (v1 < 0 || v1 == unit.unitType)) {
                            if (v3 > 0) {
                                unit.isMoving = true;
                                CursorController.selectionChanged = true;
                            } else {
                                unit.isMoving = false;
                            }
                            // selectedTarget is reset once for each matching unit, so all that
                            // matters is whether any unit matched.
                            WorldScene.selectedTarget = 0;
                        }
                    }
                    k++;
                } while (true);
                // After a pause, selectionChanged is recomputed from whether any team 0 unit is
                // still moving. For example, pausing only team 1 leaves it true while team 0 units
                // keep moving.
                if (v3 <= 0) {
                    int count = 0;
                    k = 0;
                    Unit unit;
                    do {
                        if (k >= 64) {
                            break;
                        }
                        if ((WorldScene.entityActive[k] == 1) && ((unit = (Unit) WorldScene.entities[k]).team == 0) && (unit.isMoving)) {
                            count++;
                        }
                        k++;
                    } while (true);
                    if (count > 0)
                        CursorController.selectionChanged = true;
                    else
                        CursorController.selectionChanged = false;
                }

                return pc;
            }
            case 102: // bk_grp_set: set selected team's group to grpId.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // unit type, -1 selects any type
                short arg2 = code[pc++]; // probe box value 0
                short arg3 = code[pc++]; // probe box value 1
                short arg4 = code[pc++]; // probe box value 2
                short arg5 = code[pc++]; // probe box value 3
                short arg6 = code[pc++]; // team id
                short arg7 = code[pc++]; // group id
                short arg8 = code[pc++]; // unit limit, negative means 64
                int v1 = resolveOperand(slot, arg1); // unit type, -1 means any
                int v2 = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, arg3);
                int v4 = resolveOperand(slot, arg4);
                int v5 = resolveOperand(slot, arg5);
                int v6 = resolveOperand(slot, arg6); // team id
                int v7 = resolveOperand(slot, arg7); // new group
                int v8 = resolveOperand(slot, arg8);
                // A negative limit becomes 64, which covers every unit slot.
                if (v8 < 0)
                    v8 = 64;

                Unit unit;
                int count = 0;

                // The four values form the box that Background.inBounds tests unit positions
                // against. They remain in probeBox after the opcode ends.
                Background.probeBox[0] = v2;
                Background.probeBox[1] = v3;
                Background.probeBox[2] = v4;
                Background.probeBox[3] = v5;

                // First pass: assign units that have no group yet.
                int k = 0;
                do {
                    if (k >= 64)
                        break;
                    if (WorldScene.entityActive[k] == 1) {
                        unit = (Unit) WorldScene.entities[k];

                        // With a specific type, units with flag bit 1024 are also left out, while
                        // with type -1 that flag is not checked. Once count reaches the limit,
                        // every remaining unit is skipped.
                        if (v1 >= 0) {
                            if (unit.unitType != v1 || unit.team != v6 || !Background.inBounds(Background.probeBox, ((Entity) unit).posX, unit.posY) || (unit.flags & 1024) != 0 || count >= v8) {
                                k++;
                                continue;
                            }
                        } else {
                            if (unit.team != v6 || !Background.inBounds(Background.probeBox, ((Entity) unit).posX, unit.posY) || count >= v8) {
                                k++;
                                continue;
                            }
                        }

                        // A team 1 unit joins only when it has no group yet (group ≤ 0), and it
                        // raises the new group's count. Team 0 units are regrouped
                        // unconditionally, with no count kept. Units of any other team pass the
                        // filters but are left unchanged.
                        if (unit.team == 1 && unit.group <= 0) {
                            ActionScheduler.slots[v7][0]++;
                            unit.group = (byte) v7;
                            count++;
                        } else if (unit.team == 0) {
                            unit.group = (byte) v7;
                            count++;
                        }
                    }
                    k++;
                } while (true);

                // Second pass: move team 1 units from other groups while below the limit.
                if (count < v8) {
                    // Example: with limit 3 and five matching team 1 units in the box, two
                    // ungrouped and three in group 4, the first pass takes the two ungrouped ones
                    // (count 2). This pass then moves one unit from group 4 and lowers
                    // slots[4][0].
                    k = 0;
                    do {
                        if (k >= 64)
                            break;
                        if (WorldScene.entityActive[k] == 1) {
                            unit = (Unit) WorldScene.entities[k];
                            if (v1 >= 0) {
                                if (unit.unitType != v1 || unit.team != v6 || !Background.inBounds(Background.probeBox, ((Entity) unit).posX, unit.posY) || (unit.flags & 1024) != 0 || count >= v8) {
                                    k++;
                                    continue;
                                }
                            } else {
                                if (unit.team != v6 || !Background.inBounds(Background.probeBox, ((Entity) unit).posX, unit.posY) || count >= v8) {
                                    k++;
                                    continue;
                                }
                            }

                            // Units that the first pass already placed in v7 are skipped by the
                            // group check. This pass does nothing for team 0.
                            if (unit.team == 1 && unit.group != v7) {
                                // The old group's count drops only while it is positive. With a
                                // specific type, group 0 counts as a real group; with type -1,
                                // only groups above 0 do.
                                if ((v1 >= 0 ? unit.group >= 0 : unit.group > 0) && ActionScheduler.slots[unit.group][0] > 0)
                                    ActionScheduler.slots[unit.group][0]--;

                                ActionScheduler.slots[v7][0]++;
                                unit.group = (byte) v7;
                                count++;
                            }
                        }
                        k++;
                    } while (true);
                }
                return pc;
            }
            case 103: // if_unit_grp: compare the count of units of a type on a team with a value.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // unit type, -1 counts all unit types
                short arg2 = code[pc++]; // team
                short arg3 = code[pc++]; // expected count
                short arg4 = code[pc++]; // compare op: 0 ==, 1 !=, 2 <, 3 >, 4 <=, 5 >=
                int typeRc = resolveOperand(slot, arg1);
                int typePage = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, resolveOperand(slot, arg3)); // expected count
                int actual = 0;
                // A negative type sums the team's unit buckets for types 0–14.
                if (typeRc >= 0)
                    actual = WorldScene.getBucket(5, typeRc, typePage);
                else {
                    for (int type = 0; type < 15; type++)
                        actual += WorldScene.getBucket(5, type, typePage);
                }

                // Example: type -1, team 1, expected 5 and op 2 set the flag to 1 while team 1 has
                // fewer than five units in total.
                if ((arg4 == 0 && actual == v3) || (arg4 == 1 && actual != v3) || (arg4 == 2 && actual < v3)
                        || (arg4 == 3 && actual > v3) || (arg4 == 4 && actual <= v3) || (arg4 == 5 && actual >= v3))
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 104: // if_mis_grp: compare the count of missiles of a kind on a team with a value.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                short arg3 = code[pc++]; // expected count
                short arg4 = code[pc++]; // compare op: 0 ==, 1 !=, 2 <, 3 >, 4 <=, 5 >=
                int typeRc = resolveOperand(slot, arg1);
                int typePage = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, resolveOperand(slot, arg3)); // expected count
                int actual = 0;
                // Building counts come from bucket 6, and the all-types sum covers kinds 0–9.
                if (typeRc >= 0)
                    actual = WorldScene.getBucket(6, typeRc, typePage);
                else {
                    for (int type = 0; type < 10; type++)
                        actual += WorldScene.getBucket(6, type, typePage);
                }

                if ((arg4 == 0 && actual == v3) || (arg4 == 1 && actual != v3) || (arg4 == 2 && actual < v3)
                        || (arg4 == 3 && actual > v3) || (arg4 == 4 && actual <= v3) || (arg4 == 5 && actual >= v3))
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 105: // crt_auto_miss
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                int k = v1;
                // The stat table holds 28 entries per unit type, and entry 10 of row k is compared
                // with timerLimitB. For example, type 3 reads index 94.
                int i = (int) WorldScene.unitStatTable[k * 28 + 10];
                int v3 = 0;
                // Training also needs sessionCountC below timerLimitC and spawn room for team 1.
                if (i <= WorldScene.timerLimitB && WorldScene.sessionCountC < WorldScene.timerLimitC && WorldScene.sessionCountC < WorldScene.timerLimitC && WorldScene.canSpawnUnit(1)) {
                    int v4 = 0;
                    int v5 = 0;
                    int n;
                    // The value is a bit mask of required building kinds, and each set bit b needs
                    // at least one team 1 building of kind b. For example, mask 5 (binary 101)
                    // needs kinds 0 and 2. A mask of 0 skips training entirely.
                    if ((n = WorldScene.getNpcValue(k, 24)) != 0) {
                        int k2 = 0;
                        int k3 = 1;
                        do {
                            if (n == 0) {
                                break;
                            }
                            if ((n & 1) != 0) {
                                v4 = k2;
                                v5 = WorldScene.getBucket(6, v4, 1);
                                if (v5 == 0) {
                                    k3 = 0;
                                }
                                if (v5 == 0)
                                    break;
                            }
                            n >>= 1;
                            k2++;
                        } while (true);

                        Building missile = null;
                        // k3 stays 1 only when every required kind is present.
                        if (k3 != 0) {
                            // A positive second operand names a specific building by tag.
                            // Otherwise, a team 1 building that can train type k is searched for.
                            if (v2 > 0) {
                                missile = (Building) WorldScene.findEntityByTag(6, v2);
                            }
                            if (missile == null) {
                                missile = WorldScene.findBuildingWithSlot(k, 1);
                            }
                            // Nothing is trained when no building is found or while that
                            // building's team has a cooldown for its type.
                            if (missile != null && WorldScene.cooldowns[missile.team][missile.unitType] > 0 || missile == null)
                                return pc;
                            missile.trainUnit(k);
                        }
                    }
                }

                return pc;
            }
            case 106: // group move order
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                short arg3 = code[pc++];
                short arg4 = code[pc++];
                short arg5 = code[pc++];
                int p1 = resolveOperand(slot, arg1);
                int p2 = resolveOperand(slot, arg2);
                int p3 = resolveOperand(slot, arg3);
                int p4 = resolveOperand(slot, arg4);
                int p5 = resolveOperand(slot, arg5);
                ActionScheduler.moveGroup(p1, p2, p3, p4, p5);
                return pc;
            }
            case 107: // crt_home
            {
                short[] code = scripts[script];
                pc++;
                int v1 = resolveOperand(slot, code[pc++]);
                WorldScene.finishRegion(v1);
                return pc;
            }
            case 108: // if_terrain: compare terrain tile value at x/y with expected.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // x
                short arg2 = code[pc++]; // y
                short arg3 = code[pc++]; // expected value
                short arg4 = code[pc++]; // compare op: 0 ==, 1 !=, 2 <, 3 >, 4 <=, 5 >=
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, arg3);
                // The resolved x and y are passed to terrainAt unchanged, and the result is
                // compared with ops 0–5 as in jmp_if.
                int v4 = MapInfo.terrainAt(v1, v2);
                if ((arg4 == 0 && v4 == v3) || (arg4 == 1 && v4 != v3) || (arg4 == 2 && v4 < v3)
                        || (arg4 == 3 && v4 > v3) || (arg4 == 4 && v4 <= v3) || (arg4 == 5 && v4 >= v3))
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 109: // set_scrn_posi
            {
                short[] code = scripts[script];
                pc++;
                int v1 = resolveOperand(slot, code[pc++]);
                int v2 = resolveOperand(slot, code[pc++]);
                int v3 = resolveOperand(slot, code[pc++]);
                // Uses the same centring and clamping as look_for.
                int scrollX = v1 - (GameMain.playWidth >> 1);
                int scrollY = v2 - (GameMain.playHeight >> 1);
                if (scrollX < 0)
                    scrollX = 0;
                if (scrollX > MapInfo.pixelWidth - GameMain.playWidth)
                    scrollX = MapInfo.pixelWidth - GameMain.playWidth;
                if (scrollY < 0)
                    scrollY = 0;
                if (scrollY > MapInfo.pixelHeight - GameMain.playHeight)
                    scrollY = MapInfo.pixelHeight - GameMain.playHeight;

                if (v3 == 0) {
                    ViewportScroller.setTarget(scrollX, scrollY);
                } else {
                    // The instant jump keeps the cursor at the same place on screen. Its offset
                    // from the view is taken before the move and added back after it; for example,
                    // cursor 300 with view 200 gives offset 100, so a jump to 500 puts the cursor
                    // at 600.
                    int relX = CursorController.cursorX - ViewportScroller.x;
                    int relY = CursorController.cursorY - ViewportScroller.y;
                    ViewportScroller.x = scrollX;
                    ViewportScroller.y = scrollY;
                    CursorController.cursorX = scrollX + relX;
                    CursorController.cursorY = scrollY + relY;
                    // The scroll target is also set to the new position, so target and view agree
                    // after the jump.
                    ViewportScroller.setTarget(scrollX, scrollY);
                }
                return pc;
            }
            case 110: // set_ctrl_order: send a unit to x, y
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // unit tag
                short arg2 = code[pc++]; // x
                short arg3 = code[pc++]; // y
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, arg3);
                Unit unit;
                // Only units are searched (kind 5). Order 2 is sent with no target entity (-1).
                if ((unit = (Unit) WorldScene.findEntityByTag(5, v1)) != null)
                    unit.setOrder(2, -1, v2, v3);
                return pc;
            }
            case 111: // queue a ListMenu entry while no transition is active
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                short arg3 = code[pc++];
                short arg4 = code[pc++];
                short arg5 = code[pc++];
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, arg3);
                int v4 = resolveOperand(slot, arg4);
                int v5 = resolveOperand(slot, arg5);
                // While a transition is active, the entry is dropped rather than deferred.
                if (WorldScene.transitionState == 0) {
                    ListMenu.enqueue(v1, v2, 0, -1, -1, -1, 0, v5, v3, v4, 1, false);
                }
                return pc;
            }
            case 112: // crt_pc_atk
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // priority
                short arg2 = code[pc++]; // target
                // The resolved priority and target go straight to TaskSlots. Ops 113–118, 137 and
                // 138 work the same way, passing their resolved operands in order.
                TaskSlots.addCursorTask(resolveOperand(slot, arg1), resolveOperand(slot, arg2)); // task_cursor
                return pc;
            }
            case 113: // crt_pc_bld
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // priority
                short arg2 = code[pc++]; // unit type
                short arg3 = code[pc++];
                short arg4 = code[pc++];
                TaskSlots.addMoveTask(resolveOperand(slot, arg1), resolveOperand(slot, arg2), resolveOperand(slot, arg3),
                        resolveOperand(slot, arg4));
                return pc;
            }
            case 114: // crt_pc_res
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // priority
                short arg2 = code[pc++]; // x
                short arg3 = code[pc++]; // y
                short arg4 = code[pc++];
                TaskSlots.addTargetTask(resolveOperand(slot, arg1), resolveOperand(slot, arg2), resolveOperand(slot, arg3),
                        resolveOperand(slot, arg4), -1);
                return pc;
            }
            case 115: // task_build
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // priority
                short arg2 = code[pc++]; // x
                short arg3 = code[pc++]; // y
                short arg4 = code[pc++];
                TaskSlots.addBuildTask(resolveOperand(slot, arg1), resolveOperand(slot, arg2), resolveOperand(slot, arg3),
                        resolveOperand(slot, arg4));

                return pc;
            }
            case 116: // crt_pc_rally
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // priority
                short arg2 = code[pc++]; // x
                short arg3 = code[pc++]; // y
                TaskSlots.addGroupTask(resolveOperand(slot, arg1), resolveOperand(slot, arg2), resolveOperand(slot, arg3));

                return pc;
            }
            case 117: // task_train
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // priority
                short arg2 = code[pc++]; // x
                short arg3 = code[pc++]; // y
                short arg4 = code[pc++];
                short arg5 = code[pc++];
                TaskSlots.addTrainTask(resolveOperand(slot, arg1), resolveOperand(slot, arg2), resolveOperand(slot, arg3),
                        resolveOperand(slot, arg4), resolveOperand(slot, arg5));

                return pc;
            }
            case 118: // crt_pc_zone_2
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // priority
                short arg2 = code[pc++]; // x
                short arg3 = code[pc++]; // y
                TaskSlots.addSelectTask(resolveOperand(slot, arg1), resolveOperand(slot, arg2), resolveOperand(slot, arg3));
                return pc;
            }
            case 120: // chk_pc_proc
            {
                short[] code = scripts[script];
                pc++;
                int v1 = resolveOperand(slot, code[pc++]);
                int n = 0;
                do {
                    // Searches the 8 task slots for an active one ([0] == 1) whose [2] equals the
                    // operand. n ends at 8 when none matches.
                    if (n >= 8 || TaskSlots.slots[n][0] == 1 && TaskSlots.slots[n][2] == v1)
                        break;
                    n++;
                } while (true);
                if (n < 8)
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 121: // set_flag
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // flag group
                short arg2 = code[pc++]; // bit index
                short arg3 = code[pc++]; // mode 0 = false, non-zero true
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);

                // The bit index becomes a mask through 1 << v2; for example, 3 gives 8. Java uses
                // only the low five bits of the shift, so 32 acts like 0. A third operand above 0
                // adds the bit, and anything else removes it.
                if (resolveOperand(slot, arg3) > 0)
                    Hud.addTabMask(v1, 1 << v2);
                else
                    Hud.removeTabMask(v1, 1 << v2);

                return pc;
            }
            case 122: // del_pc_proc
            {
                short[] code = scripts[script];
                pc++;
                int v1 = resolveOperand(slot, code[pc++]);
                TaskSlots.cancelTasks(v1);
                return pc;
            }
            case 123: // if_craft_tm: check item create delay.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // kind
                short arg2 = code[pc++]; // team
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                // cooldowns is indexed by team first, then by kind. The flag is 1 while a cooldown
                // is running.
                short cooldown = WorldScene.cooldowns[v2][v1];
                int i = 0;
                if (cooldown > 0)
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 124: // set_trap
            {
                short[] code = scripts[script];
                pc++;
                int v1 = resolveOperand(slot, code[pc++]);
                int v2 = resolveOperand(slot, code[pc++]);
                int v3 = resolveOperand(slot, code[pc++]);
                int v4 = resolveOperand(slot, code[pc++]);
                WorldScene.revealArea(v1, v2, v3, v4);
                return pc;
            }
            case 125: // clr_trap
            {
                short[] code = scripts[script];
                pc++;
                int v1 = resolveOperand(slot, code[pc++]);
                int v2 = resolveOperand(slot, code[pc++]);
                int v3 = resolveOperand(slot, code[pc++]);
                int v4 = resolveOperand(slot, code[pc++]);
                // Same operand layout as set_trap, but the four values go to revealTiles.
                WorldScene.revealTiles(v1, v2, v3, v4);
                return pc;
            }
            case 126: // if_isstop: check the ItemTable entry with id arg1 for value arg2
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // item id
                short arg2 = code[pc++]; // expected value
                int itemId = resolveOperand(slot, arg1);
                int val = resolveOperand(slot, arg2);
                int i = 0;

                // The flag is cleared first, so an unknown item id leaves 0.
                slots[slot][4] = 0;
                for (int k = 0; k < Triggers.zoneCount; k++) {
                    // zones is a flat table with 18 ints per zone: [4] holds the id and [5] the
                    // value. Only the first zone with the matching id is checked.
                    int v1 = Triggers.zones[i + 4];
                    if (v1 != itemId) {
                        i += 18;
                    } else {
                        if (val == Triggers.zones[i + 5])
                            slots[slot][4] = 1;
                        break;
                    }
                }
                return pc;
            }
            case 127: // switch_alloc
            {
                short[] code = scripts[script];
                pc++;
                int v1 = resolveOperand(slot, code[pc++]);
                int i = 0;

                // Only a positive operand sets the flag, and 0 or negative clears it;
                // switch_creation follows the same rule.
                if (v1 > 0)
                    ActionScheduler.regroupPending = true;
                else
                    ActionScheduler.regroupPending = false;
                return pc;
            }
            case 128: // switch_creation
            {
                short[] code = scripts[script];
                pc++;
                int v1 = resolveOperand(slot, code[pc++]);
                int i = 0;
                if (v1 > 0)
                    ActionScheduler.autoSpawnEnabled = true;
                else
                    ActionScheduler.autoSpawnEnabled = false;
                return pc;
            }
            case 129: // crt_effect: type, x, y, duration
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // type
                short arg2 = code[pc++]; // x
                short arg3 = code[pc++]; // y
                short arg4 = code[pc++]; // duration
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, arg3);
                int v4 = resolveOperand(slot, arg4);
                // Types 0–3 and 5 pass the duration first, then x and y. Type 4 teleports to (x,
                // y) and ignores the duration. Any other type does nothing.
                switch (v1) {
                    case 0:
                        WorldScene.castOrbitalStrike(v4, v2, v3);
                        break;
                    case 1:
                        WorldScene.castStrike(v4, v2, v3);
                        break;
                    case 2:
                        WorldScene.castShield(v4, v2, v3);
                        break;
                    case 3:
                        WorldScene.castBlast(v4, v2, v3);
                        break;
                    case 4:
                        WorldScene.beginTeleport(v2, v3);
                        break;
                    case 5:
                        WorldScene.castStorm(v4, v2, v3);
                        break;
                }
                return pc;
            }
            case 130: // chk_pc_del
            {
                short[] code = scripts[script];
                pc++;
                int v1 = resolveOperand(slot, code[pc++]);
                int i = 0;
                int n = 0;
                do {
                    if (n >= 8 || TaskSlots.slots[n][0] == 1 && TaskSlots.slots[n][2] == v1)
                        break;
                    n++;
                } while (true);
                if (n >= 8)
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 131: // set_ctrl_order: set order to entity
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // entity
                short arg2 = code[pc++]; // what order
                short arg3 = code[pc++]; // target or entity
                short arg4 = code[pc++]; // x
                short arg5 = code[pc++]; // y
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, arg3);
                int v4 = resolveOperand(slot, arg4);
                int v5 = resolveOperand(slot, arg5);
                Entity ent;
                // Only units (state 5) receive orders, and the cast below relies on that check.
                if ((ent = WorldScene.findEntityByTag(-1, v1)) != null && ent.state == 5) {
                    Unit unit = (Unit) ent;

                    // For every order except 8, the target operand is a tag that is turned into
                    // the entity's id. An x or y of 0 or below is taken from the target's
                    // position, and a missing target becomes -1 with the given coordinates kept.
                    // Order 8 passes the target value unchanged.
                    if (v2 != 8) {
                        Entity t;
                        if ((t = WorldScene.findEntityByTag(-1, v3)) != null) {
                            v3 = t.getId();

                            if (v4 <= 0) {
                                v4 = t.posX;
                            }
                            if (v5 <= 0) {
                                v5 = t.posY;
                            }
                        } else {
                            v3 = -1;
                        }
                    }
                    unit.setOrder(v2, v3, v4, v5);
                }
                return pc;
            }
            case 132: // set_cmd_ctrl
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // target
                short arg2 = code[pc++]; // offset
                int v1 = resolveOperand(slot, arg1);
                int dir = resolveOperand(slot, arg2);
                Entity ent;
                if ((ent = WorldScene.findEntityByTag(-1, v1)) != null && ent.state == 5) {
                    Unit unit = (Unit) ent;

                    // The operand is an offset added to the unit's direction; for example, offset
                    // 16 with direction 3 sets frame 19.
                    unit.setAnimFrame(dir + unit.direction);
                    if (unit.isCarrier) {
                        // Carriers also set their attack frame from the same offset plus 48 and
                        // the cargo direction.
                        unit.setAttackFrame(dir + 48 + unit.cargoDir);
                    }
                }
                return pc;
            }
            case 133: // set_mv_ctrl
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // target
                short arg2 = code[pc++]; // dir
                int v1 = resolveOperand(slot, arg1);
                int dir = resolveOperand(slot, arg2);
                Entity ent;
                if ((ent = WorldScene.findEntityByTag(-1, v1)) != null && ent.state == 5) {
                    Unit unit = (Unit) ent;
                    unit.setAnimFrame(dir + unit.direction);
                }

                return pc;
            }
            case 134: // set_atk_ctrl: set_atk_ctrl target dir
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // target
                short arg2 = code[pc++]; // dir
                int v1 = resolveOperand(slot, arg1);
                int dir = resolveOperand(slot, arg2);
                Entity ent;
                if ((ent = WorldScene.findEntityByTag(-1, v1)) != null && ent.state == 5) {
                    Unit unit = (Unit) ent;
                    // Units that are not carriers are left unchanged.
                    if (unit.isCarrier) {
                        unit.setAttackFrame(dir + unit.cargoDir);
                    }
                }
                return pc;
            }
            case 135: // set_virt_ctrl
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // target
                short arg2 = code[pc++]; // hidden state
                int v1 = resolveOperand(slot, arg1);
                int dir = resolveOperand(slot, arg2);
                Entity ent;
                if ((ent = WorldScene.findEntityByTag(-1, v1)) != null && ent.state == 5) {
                    Unit unit = (Unit) ent;
                    // Stored as a byte. Value 1 sets the flee timer to 64 and value 2 clears it,
                    // and both call onCooldown. Other values only set shelter.
                    unit.shelter = (byte) dir;

                    if (dir == 1) {
                        unit.fleeTimer = 64;
                        unit.onCooldown();
                    }
                    if (dir == 2) {
                        unit.fleeTimer = 0;
                        unit.onCooldown();
                    }
                }

                return pc;
            }
            case 136: // crt_pc_battle
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // kind
                short arg2 = code[pc++]; // x
                short arg3 = code[pc++]; // y
                int v1 = resolveOperand(slot, arg1);
                int x = resolveOperand(slot, arg2);
                int y = resolveOperand(slot, arg3);
                int k = v1;

                // Nothing happens while kind k's cooldown runs or when team 1 has no room to
                // spawn.
                if (ActionScheduler.cooldowns[k] <= 0 && WorldScene.canSpawnUnit(1)) {
                    // Automatic targeting runs only when both x and y are 0 or below. A given
                    // coordinate is used unchanged.
                    if (x <= 0 && y <= 0) {
                        if (k == 2) {
                            // Find the largest group and take the position of its unassigned team 1 units
                            int v4 = 0;
                            int v5 = -1;
                            int b = 0;
                            do {
                                if (b >= 64) {
                                    break;
                                }

                                // Picks the group with the most members. The strict > keeps the
                                // lowest index on ties, and groups with no members are never
                                // picked.
                                if (ActionScheduler.slots[b][0] > 0 && ActionScheduler.slots[b][0] > v4) {
                                    v4 = ActionScheduler.slots[b][0];
                                    v5 = b;
                                }
                                b++;
                            } while (true);
                            // Requiring v5 > 0 means group 0 is never used. Without a group, x and
                            // y stay ≤ 0 and nothing is cast.
                            if (v5 > 0) {
                                b = 0;
                                do {
                                    if (b >= 64) break;

                                    if (WorldScene.entityActive[b] == 1) {
                                        Unit unit = (Unit) WorldScene.entities[b];
                                        // The loop does not stop at a match, so the last
                                        // qualifying unit in slot order supplies the position.
                                        // Only units without a locked target qualify.
                                        if (unit.team == 1 && unit.group == v5 && unit.lockedTarget == -1) {
                                            x = ((Entity) unit).posX;
                                            y = unit.posY;
                                        }
                                    }
                                    b++;
                                } while (true);
                            }
                        } else {
                            Entity tmp = null;
                            Entity t;
                            int b;

                            // The first candidate is the target entity of team slot 1.
                            t = WorldScene.findEntityById(WorldScene.getTargetSlot(1));
                            if (t != null) {
                                b = 0;
                                int gRange = WorldScene.getAnimValue(k, 4);
                                for (int k2 = 64; k2 < 160; k2++) {
                                    if (WorldScene.entityActive[k2] == 1) {
                                        Building building;
                                        building = (Building) WorldScene.entities[k2];
                                        // The candidate is dropped when any team 1 building of a
                                        // type other than 5 or 6 lies within range, measured as
                                        // Manhattan distance. For example, with range 100, a
                                        // target at (400, 300) and a building at (350, 260) give
                                        // 50 + 40 = 90 < 100, so the candidate is dropped.
                                        if (building.team == 1 && building.unitType != 5 && building.unitType != 6 && gRange > Math.abs(t.posX - building.posX) + Math.abs(t.posY - building.posY)) {
                                            t = null;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Falls back to slot 2's target, which is checked in the same way.
                            if (t == null)
                                t = WorldScene.findEntityById(WorldScene.getTargetSlot(2));
                            // Drop the target when a team 1 missile is within range.
                            if (t != null && x <= 0 && y <= 0) {
                                b = 0;
                                int gRange = WorldScene.getAnimValue(k, 4);
                                for (int k2 = 64; k2 < 160; k2++) {
                                    if (WorldScene.entityActive[k2] == 1) {
                                        Building building;
                                        building = (Building) WorldScene.entities[k2];
                                        if (building.team == 1 && building.unitType != 5 && building.unitType != 6 && gRange > Math.abs(t.posX - building.posX) + Math.abs(t.posY - building.posY)) {
                                            t = null;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (t == null) {
                                b = -1;
                                int v9 = 0;
                                int energyX = 0;
                                int energyY = 0;
                                Building missile;
                                int n;
                                // The search origin is the first team 1 building of type 0. When
                                // there is none, the origin stays (0, 0).
                                for (int k2 = 64; k2 < 160; k2++) {
                                    if (WorldScene.entityActive[k2] == 1) {
                                        missile = (Building) WorldScene.entities[k2];
                                        if (missile.team == 1 && missile.unitType == 0) {
                                            energyX = ((Entity) missile).posX;
                                            energyY = missile.posY;
                                            break;
                                        }
                                    }
                                }

                                for (int k2 = 64; k2 < 160; k2++) {
                                    if (WorldScene.entityActive[k2] == 1) {
                                        missile = (Building) WorldScene.entities[k2];
                                        if (missile.team == 0 && missile.unitType == 2) {

                                            n = Math.abs(energyX - ((Entity) missile).posX) + Math.abs(energyY - missile.posY);
                                            // Finds the nearest team 0 type 2 building by
                                            // Manhattan distance. b == -1 accepts the first one
                                            // found, and later ones replace it only when strictly
                                            // closer.
                                            if ((b == -1) || (n < v9)) {
                                                v9 = n;
                                                b = k2;
                                            }
                                        }
                                    }
                                }

                                if (b >= 0) {
                                    missile = (Building) WorldScene.entities[b];
                                    x = ((Entity) missile).posX;
                                    y = missile.posY;
                                } else {
                                    // When there is none, the first team 0 type 0 building
                                    // supplies the position. If that is missing too, x and y stay
                                    // ≤ 0 and nothing is cast.
                                    for (b = 64; b < 160; b++) {
                                        if (WorldScene.entityActive[b] == 1) {
                                            missile = (Building) WorldScene.entities[b];
                                            if (missile.team == 0 && missile.unitType == 0) {
                                                x = ((Entity) missile).posX;
                                                y = missile.posY;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                x = t.posX;
                                y = t.posY;
                            }
                        }
                    }
                    // Each kind needs team 1 to own a building of a given type: kinds 0 and 5 need
                    // type 9, kinds 1 and 3 need type 8, and kind 2 needs type 7. Kind 4 and
                    // unknown kinds cast nothing. The first argument is 1 here, where crt_effect
                    // passes its fourth operand.
                    if (x > 0 || y > 0) {
                        switch (k) {
                            case 0:
                                if (WorldScene.getBucket(6, 9, 1) > 0) {
                                    WorldScene.castOrbitalStrike(1, x, y);
                                }
                                break;
                            case 1:
                                if (WorldScene.getBucket(6, 8, 1) > 0) {
                                    WorldScene.castStrike(1, x, y);
                                }
                                break;
                            case 2:
                                if (WorldScene.getBucket(6, 7, 1) > 0) {
                                    WorldScene.castShield(1, x, y);
                                }
                                break;
                            case 3:
                                if (WorldScene.getBucket(6, 8, 1) > 0) {
                                    WorldScene.castBlast(1, x, y);
                                }
                                break;
                            case 5:
                                if (WorldScene.getBucket(6, 9, 1) > 0) {
                                    WorldScene.castStorm(1, x, y);
                                }
                                break;
                        }
                    }
                }
                return pc;
            }
            case 137: // crt_pc_mine
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // priority
                short arg2 = code[pc++]; // resType
                short arg3 = code[pc++]; // amount
                short arg4 = code[pc++];
                short arg5 = code[pc++];
                TaskSlots.addPowerTask(resolveOperand(slot, arg1), resolveOperand(slot, arg2), resolveOperand(slot, arg3),
                        resolveOperand(slot, arg4), resolveOperand(slot, arg5));
                return pc;
            }
            case 138: // crt_pc_prod
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // priority
                short arg2 = code[pc++]; // unitType
                short arg3 = code[pc++]; // count
                short arg4 = code[pc++];
                TaskSlots.addProduceTask(resolveOperand(slot, arg1), resolveOperand(slot, arg2), resolveOperand(slot, arg3),
                        resolveOperand(slot, arg4));
                return pc;
            }
            case 139: // crt_auto_item: create another weapon icon/item at a map position.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // kind
                short arg2 = code[pc++]; // x
                short arg3 = code[pc++]; // y
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, arg3);
                int targetX = v2;
                int kind = v1;
                // The cost is stat 15 of the kind on sideB and must not exceed timerLimitB. Team
                // 1's cooldown at index 0 must have run out, and sessionCountD must be below
                // timerLimitD.
                int v4 = WorldScene.getStatValue(WorldScene.sideB, kind, 15);
                int k = 0;

                if (v4 <= WorldScene.timerLimitB) {
                    if (WorldScene.cooldowns[1][0] <= 0) {
                        if (WorldScene.sessionCountD < WorldScene.timerLimitD) {
                            // Stat 3 is a requirement mask read like the one in crt_auto_miss.
                            // Each set bit b needs a team 1 building of kind b, and a mask of 0
                            // spawns nothing.
                            int v2x = WorldScene.getStatValue(WorldScene.sideB, kind, 3);
                            if (v2x != 0) {
                                int b = 0;
                                int v5 = 1;
                                do {
                                    if (v2x == 0) {
                                        break;
                                    }

                                    if ((v2x & 1) != 0 && WorldScene.getBucket(6, b, 1) == 0) {
                                        v5 = 0;
                                        break;
                                    }

                                    v2x >>= 1;
                                    b++;
                                } while (true);
                                if (v5 != 0) {
                                    // When x or y is 0 or below, the first team 1 type 0
                                    // building's position replaces both. If there is no such
                                    // building, the spawn is skipped.
                                    if (targetX <= 0 || v3 <= 0) {
                                        for (int k2 = 64; k2 < 160; k2++) {
                                            if (WorldScene.entityActive[k2] == 1) {
                                                Building missile;
                                                missile = (Building) WorldScene.entities[k2];
                                                if (missile.unitType == 0 && missile.team == 1) {
                                                    targetX = ((Entity) missile).posX;
                                                    v3 = missile.posY;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (targetX > 0 && v3 > 0) {
                                        // A spawn slot near the point is looked up first with the
                                        // flag true, then with false as a fallback. spawns is a
                                        // flat table that holds x at node + 1 and y at node + 2.
                                        int node = Triggers.findSlot(kind, targetX, v3, true);
                                        if (node < 0)
                                            node = Triggers.findSlot(kind, targetX, v3, false);
                                        if (node >= 0) {
                                            int x = Triggers.spawns[node + 1];
                                            int y = Triggers.spawns[node + 2];

                                            // Kind 2 is placed just below the nearest entity found around the slot.
                                            if (kind == 2) {
                                                Entity t;
                                                // Returns early when no pickup lies within 64 of the
                                                // slot. Otherwise the building is placed one unit
                                                // below that pickup.
                                                if ((t = WorldScene.findNearestPickup(x, y, 64)) == null)
                                                    return pc;

                                                x = ((Entity) t).posX;
                                                y = ((Entity) t).posY + 1;
                                            }

                                            Building missile;
                                            if ((missile = WorldScene.spawnBuilding(kind, x, y, 1, WorldScene.sideB)) != null) {
                                                // On success, the slot's node + 4 entry is set to 48
                                                // and the building records its node. The cost,
                                                // recomputed at the new building's veteran level, is
                                                // taken from timerLimitB, and statCounters[1] counts
                                                // the spawn.
                                                Triggers.spawns[node + 4] = 48;
                                                missile.spawnRef = (short) node;
                                                WorldScene.timerLimitB -= WorldScene.getStatValue(missile.veteranLevel, kind, 15);
                                                WorldScene.statCounters[1]++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return pc;
            }
            case 140: // crt_pc_occupation: occupation / dispersion
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // x
                short arg2 = code[pc++]; // y
                WorldScene.setTeleportTarget(resolveOperand(slot, arg1), resolveOperand(slot, arg2));
                return pc;
            }
            case 141: // set scroll mode
            {
                short[] code = scripts[script];
                pc++; // 141 (always)
                ViewportScroller.setMode(resolveOperand(slot, code[pc++]));
                return pc;
            }
            case 142: // move_auto_item
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // item id
                short arg2 = code[pc++]; // new value
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                int i = 0;
                // Uses the same zone layout as if_isstop. Only the first zone with a matching id
                // is changed, and an unknown id changes nothing.
                for (int k = 0; k < Triggers.zoneCount; k++) {
                    int v5 = Triggers.zones[i + 4];
                    if (v5 == v1) {
                        Triggers.zones[i + 5] = v2;
                        break;
                    }
                    i += 18;
                }
                return pc;
            }
            case 143: // set_ctrl_order_all
            {
                short[] code = scripts[script];
                pc++; // 143 (always)
                short arg1 = code[pc++]; // group
                short arg2 = code[pc++]; // team
                short arg3 = code[pc++]; // unit type
                short arg4 = code[pc++]; // order
                short arg5 = code[pc++]; // target entity/id tag
                short arg6 = code[pc++]; // x
                short arg7 = code[pc++]; // y
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, arg3);
                int v4 = resolveOperand(slot, arg4);
                int v5 = resolveOperand(slot, arg5);
                int v6 = resolveOperand(slot, arg6);
                int v7 = resolveOperand(slot, arg7);

                // The target is translated as in opcode 131, but only once for all matching units.
                if (v4 != 8) {
                    Entity t;
                    if ((t = WorldScene.findEntityByTag(-1, v5)) != null) {
                        v5 = t.getId();
                        if (v6 <= 0) {
                            v6 = t.posX;
                        }
                        if (v7 <= 0) {
                            v7 = t.posY;
                        }
                    } else {
                        v5 = -1;
                    }
                }

                for (int k = 0; k < 64; k++) {
                    if (WorldScene.entityActive[k] == 1) {
                        Unit unit = (Unit) WorldScene.entities[k];
                        // A group of 0 or below, and a team or type below 0, act as wildcards. For
                        // example, group 0, team 1 and type -1 order every team 1 unit.
                        if ((v1 <= 0 || unit.group == v1) && (v2 < 0 || unit.team == v2) && (v3 < 0 || unit.unitType == v3)) {
                            unit.setOrder(v4, v5, v6, v7);
                        }
                    }
                }

                return pc;
            }
            case 144: // if_basearmy_grp: counts units of a type/team inside x1..x2, y1..y2.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // unit type
                short arg2 = code[pc++]; // team
                short arg3 = code[pc++]; // x1
                short arg4 = code[pc++]; // y1
                short arg5 = code[pc++]; // x2
                short arg6 = code[pc++]; // y2
                short arg7 = code[pc++]; // expected count
                short arg8 = code[pc++]; // compare op: 0 ==, 1 !=, 2 <, 3 >, 4 <=, 5 >=
                int v1 = resolveOperand(slot, arg7);
                int v2 = resolveOperand(slot, arg1);
                int v3 = resolveOperand(slot, arg2);
                int v4 = resolveOperand(slot, arg3);
                int v5 = resolveOperand(slot, arg4);
                int v6 = resolveOperand(slot, arg5);
                int v7 = resolveOperand(slot, arg6);
                int expected = resolveOperand(slot, v1);
                int count = 0;

                for (int k = 0; k < 64; k++) {
                    Unit unit;
                    // The rectangle is inclusive on every side, x1..x2 by y1..y2, and a negative
                    // type or team matches any.
                    if (WorldScene.entityActive[k] == 1 && (((Unit) (unit = (Unit) WorldScene.entities[k])).unitType == v2 || v2 < 0) && (unit.team == v3 || v3 < 0) && ((Entity) unit).posX >= v4 && ((Entity) unit).posX <= v6 && unit.posY >= v5 && unit.posY <= v7) {
                        count++;
                    }
                }

                // Compare ops 0–5 work as in jmp_if, and any other op leaves the flag at 0.
                if ((arg8 == 0 && count == expected) || (arg8 == 1 && count != expected) || (arg8 == 2 && count < expected)
                        || (arg8 == 3 && count > expected) || (arg8 == 4 && count <= expected) || (arg8 == 5 && count >= expected))
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 145: // if_basemis_grp: same as if_basearmy_grp but counts missiles instead.
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // missile type
                short arg2 = code[pc++]; // team
                short arg3 = code[pc++]; // x1
                short arg4 = code[pc++]; // y1
                short arg5 = code[pc++]; // x2
                short arg6 = code[pc++]; // y2
                short arg7 = code[pc++]; // expected count
                short arg8 = code[pc++]; // compare op: 0 ==, 1 !=, 2 <, 3 >, 4 <=, 5 >=
                int v1 = resolveOperand(slot, arg7);
                int v2 = resolveOperand(slot, arg1);
                int v3 = resolveOperand(slot, arg2);
                int v4 = resolveOperand(slot, arg3);
                int v5 = resolveOperand(slot, arg4);
                int v6 = resolveOperand(slot, arg5);
                int v7 = resolveOperand(slot, arg6);
                int expected = resolveOperand(slot, v1);
                int count = 0;

                // Scans building slots 64–159 instead of the unit slots.
                for (int k = 64; k < 160; k++) {
                    Building building;
                    if (WorldScene.entityActive[k] == 1 && ((building = (Building) WorldScene.entities[k]).unitType == v2 || v2 < 0) && (building.team == v3 || v3 < 0) && building.posX >= v4 && building.posX <= v6 && building.posY >= v5 && building.posY <= v7) {
                        count++;
                    }
                }

                if ((arg8 == 0 && count == expected) || (arg8 == 1 && count != expected) || (arg8 == 2 && count < expected)
                        || (arg8 == 3 && count > expected) || (arg8 == 4 && count <= expected) || (arg8 == 5 && count >= expected))
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 146: // crt_shot
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // id
                short arg2 = code[pc++]; // screen x
                short arg3 = code[pc++]; // screen y, passed unresolved
                short arg4 = code[pc++]; // x
                short arg5 = code[pc++]; // y
                short arg6 = code[pc++]; // w
                short arg7 = code[pc++]; // h
                short arg8 = code[pc++];
                // Unlike op 111, this passes a position and a size, fixed -1 values for the three
                // values before the last, and true as the final argument.
                ListMenu.enqueue(resolveOperand(slot, arg1), resolveOperand(slot, arg2), arg3, resolveOperand(slot, arg4),
                        resolveOperand(slot, arg5), resolveOperand(slot, arg6), resolveOperand(slot, arg7),
                        resolveOperand(slot, arg8), -1, -1, -1, true);
                return pc;
            }
            case 147: // switch to layer 1
            {
                int idx = pc;
                idx++; // 147
                Background.setLayer(1);
                return idx;
            }
            case 148: // switch to layer 3
            {
                int idx = pc;
                idx++; // 148
                Background.setLayer(3);
                return idx;
            }
            case 149: // map_mv_speed
            {
                short[] code = scripts[script];
                pc++; // 149 (always)
                int v1;
                // The cap and the current speed both take the value, so the new speed applies at
                // once.
                ViewportScroller.maxSpeed = v1 = resolveOperand(slot, code[pc++]); // scroll velocity
                ViewportScroller.currentSpeed = v1;
                return pc;
            }
            case 150: // no-op: skips five operands
            {
                pc++;
                pc++;
                pc++;
                pc++;
                pc++;
                pc++;
                return pc;
            }
            case 151: // no-op: skips six operands
            {
                pc++;
                pc++;
                pc++;
                pc++;
                pc++;
                pc++;
                pc++;
                return pc;
            }
            case 152: // if_setitem: skips two operands
            {
                pc++;
                pc++;
                pc++;
                return pc;
            }
            case 153: // crt_pc_
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++]; // priority
                short arg2 = code[pc++];
                short arg3 = code[pc++];
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                // Reuses the target-task call with x and y fixed at 0. The second operand goes
                // into the last argument, after the third.
                TaskSlots.addTargetTask(v1, 0, 0, resolveOperand(slot, arg3), v2);
                return pc;
            }
            case 154: // configure a fresh slot-2 entity
            {
                short[] code = scripts[script];
                pc++; // 154 (always)
                pc++; // skipped operand
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                short arg3 = code[pc++];
                short arg4 = code[pc++];
                short arg5 = code[pc++];
                short arg6 = code[pc++];

                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, arg3);
                int v4 = resolveOperand(slot, arg4);
                int v5 = resolveOperand(slot, arg5);
                int v6 = resolveOperand(slot, arg6);

                Entity t;
                // The six resolved values set up a new type 2 entity, with -1 and 0 as the fixed
                // last two arguments. Nothing happens if no entity can be allocated.
                if ((t = WorldScene.allocateEntity(2)) != null)
                    t.setup(v1, v2, v3, v4, v5, v6, -1, 0);
                return pc;
            }
            case 155: // OpenFront
            {
                short[] code = scripts[script];
                pc++;
                // true opens, while CloseFront passes false. The operand is resolved before use.
                Background.startFade(true, resolveOperand(slot, code[pc++]), true);
                return pc;
            }
            case 156: // CloseFront
            {
                short[] code = scripts[script];
                pc++;
                Background.startFade(false, resolveOperand(slot, code[pc++]), true);
                return pc;
            }
            case 157: // set_ctrl_attr_all
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                // Uses the same 0xffff masking as set_ctrl_attr.
                int i = code[pc++] & 0xffff;
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, i);
                for (int k = 0; k < 64; k++) {
                    Unit unit;
                    // A negative team selects every unit. Bits 1024 and 16384 also stop movement
                    // and drop targets, as in set_ctrl_attr.
                    if (WorldScene.entityActive[k] == 1 && (((Unit) (unit = (Unit) WorldScene.entities[k])).team == v1 || v1 < 0)) {
                        unit.flags |= v2;
                        if ((v2 & 1024) != 0) {
                            unit.isMoving = false;
                        }
                        if ((v2 & 16384) != 0) {
                            unit.targetId = -1;
                        }
                    }
                }

                return pc;
            }
            case 158: // clr_ctrl_attr_all
            {
                short[] code = scripts[script];
                pc++;
                short arg1 = code[pc++];
                int i = code[pc++] & 0xffff;
                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, i);
                for (int k = 0; k < 64; k++) {
                    if (WorldScene.entityActive[k] == 1) {
                        Unit unit = (Unit) WorldScene.entities[k];
                        // Only unit slots 0–63 are touched, and buildings keep their flags.
                        if (unit.team == v1 || v1 < 0)
                            unit.flags &= ~v2;
                    }
                }

                return pc;
            }
            case 159: // cursor_appear
            {
                int idx = pc;
                idx++; // 159
                // Sets CursorController.locked to true, and cursor_hide sets it back to false.
                CursorController.locked = true;
                return idx;
            }
            case 160: // cursor_hide
            {
                int idx = pc;
                idx++; // 160
                CursorController.locked = false;
                return idx;
            }
            case 161: // crt_ctrl_home_mv
            {
                short[] code = scripts[script];
                pc++; // 161
                short arg1 = code[pc++]; // tick
                short arg2 = code[pc++]; // unit type
                short arg3 = code[pc++]; // anchor entity tag
                pc++;                    // skipped operand
                short arg4 = code[pc++]; // mode
                short arg5 = code[pc++]; // group
                short arg6 = code[pc++]; // num

                // With the skipped fourth operand, the opcode is eight shorts long.
                int gid = resolveOperand(slot, arg1);
                int uid = resolveOperand(slot, arg2);
                int tag = resolveOperand(slot, arg3);
                int pos = resolveOperand(slot, arg4);
                int org = resolveOperand(slot, arg5);
                int num = resolveOperand(slot, arg6);

                Entity ent;
                Unit unit;

                // The anchor is searched with kind 117. When it is absent, nothing spawns.
                if ((ent = WorldScene.findEntityByTag(117, tag)) != null) {
                    for (int i = num; i > 0; i--) {
                        unit = null;
                        // Units join group org only when it is positive, and group 0 otherwise.
                        // Every unit appears at the anchor's position with direction 0.
                        if (org > 0)
                            unit = WorldScene.spawnUnit(uid, ent.posX, ent.posY, pos, 0, (byte) org);
                        else
                            unit = WorldScene.spawnUnit(uid, ent.posX, ent.posY, pos, 0, (byte) 0);
                        // Spawning stops at the first failure, so fewer than num units may appear.
                        if (unit == null)
                            break;
                        if (unit != null && gid > 0)
                            unit.tick = gid;
                        // The group count is raised in the same way as in opcode 100.
                        if (unit.team == 1 && unit.group > 0)
                            ActionScheduler.slots[org][0]++;
                    }
                }
                return pc;
            }
            case 162: // abort_accept
            {
                int idx = pc;
                idx++; // 162
                // Allows transitions and clears any pending one.
                WorldScene.canTransition = true;
                WorldScene.transitionPending = false;
                return idx;
            }
            case 163: // abort_ignore
            {
                int idx = pc;
                idx++; // 163
                // An active transition is moved to state 3, and further transitions are
                // disallowed.
                if (WorldScene.transitionState > 0)
                    WorldScene.transitionState = 3;
                WorldScene.canTransition = false;
                return idx;
            }
            case 164: // if_abort
            {
                pc++; // 164
                // The flag mirrors transitionPending.
                if (WorldScene.transitionPending)
                    slots[slot][4] = 1;
                else
                    slots[slot][4] = 0;
                return pc;
            }
            case 165: // select
            {
                short[] code = scripts[script];
                pc++; // 165
                WorldScene.selectGroup(resolveOperand(slot, code[pc++]));
                return pc;
            }
            case 166: // helpstatus
            {
                short[] code = scripts[script];
                pc++; // 166
                // Only exactly 1 turns the stats on, and every other value turns them off.
                if (resolveOperand(slot, code[pc++]) == 1)
                    Hud.showStats = true;
                else
                    Hud.showStats = false;
                return pc;
            }
            case 167: // helpstatus_off
            {
                int idx = pc;
                idx++; // 167
                Hud.helpShown = true;
                return idx;
            }
            case 168: // show a notice
            {
                short[] code = scripts[script];
                pc++; // 168
                short arg1 = code[pc++];
                short arg2 = code[pc++];
                short arg3 = code[pc++];
                short arg4 = code[pc++];
                short arg5 = code[pc++];
                short arg6 = code[pc++];

                int v1 = resolveOperand(slot, arg1);
                int v2 = resolveOperand(slot, arg2);
                int v3 = resolveOperand(slot, arg3);
                int v4 = resolveOperand(slot, arg4);
                int v5 = resolveOperand(slot, arg5);
                int v6 = resolveOperand(slot, arg6);

                Notice.show(v1, v2, v3, v4, v5, v6);
                return pc;
            }
            // An unknown opcode returns pc unchanged, so the slot stays on that opcode at every
            // later step.
            default:
                return pc;
        }
    }

    /**
     * Runs one top-level opcode for a slot. It returns 0 and frees the slot when the pc is -1
     * (after end_exec) or points at the program's -1 sentinel, and returns 1 otherwise.
     */
    public static int step(int slot) {
        short pc;
        if ((pc = slots[slot][3]) == -1) {
            resetSlot(slot);
            return 0;
        }
        short scriptIndex = slots[slot][1];
        // The check reads the opcode value itself, so any opcode position holding -1 ends the
        // script.
        if (scripts[scriptIndex][pc] == -1) {
            resetSlot(slot);
            return 0;
        }
        // pc is stored as a short, so programs can be addressed only up to index 32767.
        slots[slot][3] = (short) execute(slot, scriptIndex, pc);
        return 1;
    }

    /**
     * Each call moves every active slot forward by one opcode, in slot order. A script started
     * during the pass runs in this same call when it lands in a higher slot, and on the next call
     * when it lands in a lower one. The result of step is not used.
     */
    public static void stepAll() {
        if (slots != null) {
            for (int i = 0; i < 32; i++) {
                if (slots[i] != null && slots[i][2] == 1)
                    step(i);
            }
        }
    }

    /**
     * Matches the id stored in each program's first short and returns the lowest matching load
     * position. It returns -1 when nothing matches or scripts was never allocated, and null
     * entries from failed packs are skipped.
     */
    public static int findScript(int scriptId) {
        int notFound = -1;
        if (scripts != null) {
            int length = scripts.length;
            for (int n = 0; n < length; n++)
                if (scripts[n] != null && scripts[n][0] == scriptId)
                    return n;
            return notFound;
        }
        return notFound;
    }

    /**
     * Reads the value that a field kind names. Kinds 1–9 and 118 read fields of the entity whose
     * tag is the resolved operand, and the other kinds from 100 to 121 read engine or HUD globals.
     */
    private static int readOperand(int slot, int operand, int kind) {
        int v1 = resolveOperand(slot, operand);
        Entity entity;
        Entity entity2;
        Entity entity3;
        Entity entity4;
        Entity entity5;
        Entity entity6;
        Entity entity7;
        Entity entity8;
        switch (kind) {
            case 1: // mode
                entity4 = WorldScene.findEntityByTag(-1, v1);
                if (entity4 != null) {
                    return entity4.mode;
                } else {
                    // When no entity has the tag, control drops to the fallback after the switch.
                    break;
                }
            case 2: // posi_x
                entity3 = WorldScene.findEntityByTag(-1, v1);
                if (entity3 != null) {
                    return entity3.posX;
                } else {
                    break;
                }
            case 3: // posi_y
                entity6 = WorldScene.findEntityByTag(-1, v1);
                if (entity6 != null) {
                    return entity6.posY;
                } else {
                    break;
                }
            case 4: // angl
                entity8 = WorldScene.findEntityByTag(-1, v1);
                if (entity8 != null) {
                    return entity8.direction;
                } else {
                    break;
                }
            case 5: // frme
                entity = WorldScene.findEntityByTag(-1, v1);
                if (entity != null) {
                    return entity.animFrame;
                } else {
                    break;
                }
            case 6: // animation step
                entity7 = WorldScene.findEntityByTag(-1, v1);
                if (entity7 != null) {
                    return entity7.animStep;
                } else {
                    break;
                }
            case 7: // side
                entity = WorldScene.findEntityByTag(-1, v1);
                if (entity != null) {
                    if (entity.state == 6) {
                        return ((Building) entity).team;
                    }
                    if (entity.state == 5) {
                        return ((Unit) entity).team;
                    } else {
                        // Side reads 2 for an entity that is neither a building nor a unit.
                        return 2;
                    }
                } else {
                    break;
                }
            case 8: // life
                entity = WorldScene.findEntityByTag(-1, v1);
                if (entity != null) {
                    if (entity.state == 6) {
                        return ((Building) entity).health;
                    }
                    if (entity.state == 5) {
                        return ((Unit) entity).health;
                    } else {
                        // Life reads 0 for any other kind of entity.
                        return 0;
                    }
                } else {
                    break;
                }
            case 9: // veka
                entity = WorldScene.findEntityByTag(-1, v1);
                if (entity != null && entity.state == 5) {
                    return ((Unit) entity).veteranLevel;
                } else {
                    break;
                }
            case 100:
                return WorldScene.timerLimitA;
            case 101:
                return WorldScene.unitCapA;
            case 102:
                return WorldScene.unitCapA - WorldScene.unitCountA;
            case 103:
                return WorldScene.timerLimitB;
            case 104:
                return WorldScene.unitCapB;
            case 105:
                return WorldScene.unitCapB - WorldScene.unitCountB;
            case 106:
                // Elapsed time in whole seconds; for example, 12500 ms reads as 12.
                return WorldScene.elapsedMs / 1000;
            case 107:
                return Hud.screen;
            case 108:
                return WorldScene.sessionLimitA;
            case 109:
                return WorldScene.timerLimitC;
            case 110:
                // Tick counters are divided by 14 with truncation, so 70 ticks read as 5.
                return Hud.itemTimers[0] / 14;
            case 111: // frame_count
                return WorldScene.frameCounter / 14;
            case 112:
                return Hud.cooldownTicks / 14;
            case 113:
                return Hud.itemTimers[1] / 14;
            case 114:
                return Hud.itemTimers[2] / 14;
            case 115:
                return Hud.itemTimers[3] / 14;
            case 116:
                return Hud.itemTimers[4] / 14;
            case 117:
                return Hud.itemTimers[5] / 14;
            case 118:
                entity5 = WorldScene.findEntityByTag(-1, v1);
                if (entity5 != null) {
                    return entity5.phase;
                } else {
                    break;
                }
            case 119:
                return Hud.resetCount;
            case 120:
                return Hud.hudTop;
            case 121:
                return WorldScene.sessionCountC;
            default:
                break;
        }
        // Fallback for missing entities and unlisted kinds. A local-variable kind (15000–15003)
        // yields that local, while any other kind resolves to itself and reads as 0. A local that
        // holds exactly its own kind number also reads as 0.
        int value = resolveOperand(slot, kind);
        if (value == kind) {
            return 0;
        } else {
            return value;
        }
    }

    /**
     * Writing counterpart of readOperand. Target, field and value are each resolved here, even
     * when the caller has already resolved them. Unknown fields and missing entities are ignored.
     */
    private static void writeOperand(int slot, int target, int kind, int value) {
        int id = resolveOperand(slot, target);
        int field = resolveOperand(slot, kind);
        int val = resolveOperand(slot, value);
        Entity ent;

        switch (field) {
            case 1: // mode
                // Mode writes go through the entity's own handler: Unit.release for units,
                // setStage for buildings and changeMode for state 8. Any other entity simply takes
                // the value.
                if ((ent = WorldScene.findEntityByTag(-1, id)) != null) {
                    if (ent.state == 5) {
                        ((Unit) ent).release(val);
                        return;
                    } else {
                        if (ent.state == 6) {
                            ((Building) ent).setStage(val);
                            return;
                        } else {
                            if (ent.state == 8) {
                                ent.changeMode(val, true);
                                return;
                            } else {
                                ent.mode = val;
                                return;
                            }
                        }
                    }
                }
                break;
            case 2: // posi_x
                if ((ent = WorldScene.findEntityByTag(-1, id)) != null) {
                    ent.setPosition(val, ent.posY);
                    return;
                }
                break;
            case 3: // posi_y
                if ((ent = WorldScene.findEntityByTag(-1, id)) != null) {
                    ent.setPosition(ent.posX, val);
                    return;
                }
                break;
            case 4: // angl
                if ((ent = WorldScene.findEntityByTag(-1, id)) != null) {
                    // The direction is narrowed to a byte.
                    ent.direction = (byte) val;
                    return;
                }
                break;
            case 5: // frme
                if ((ent = WorldScene.findEntityByTag(-1, id)) != null) {
                    ent.setAnimFrame(val);
                    return;
                }
                break;
            case 6: // animation step
                if ((ent = WorldScene.findEntityByTag(-1, id)) != null) {
                    ent.animStep = val;
                    return;
                }
                break;
            case 7: // side
                if ((ent = WorldScene.findEntityByTag(-1, id)) != null) {
                    // A building is moved to another team only when its team really changes. Its
                    // bucket, session count and stat 16 share move from the old team to the new
                    // one.
                    if (ent.state == 6) { // Missiles
                        Building missile;
                        missile = (Building) ent;
                        Object tmp = null;
                        int newTeam = val;
                        Building missile2 = missile;
                        if (missile.team != newTeam) {
                            WorldScene.removeBucket(6, missile2.unitType, missile2.team);
                            WorldScene.addBucket(6, missile2.unitType, newTeam);
                            Hud.rebuildTabs();
                            if (missile2.team == 0)
                                WorldScene.sessionCountB--;
                            if (missile2.team == 1)
                                WorldScene.sessionCountD--;
                            int v3;
                            // Stat 16 at the building's veteran level is the amount moved between
                            // the teams' unit counts.
                            v3 = WorldScene.getStatValue(missile2.veteranLevel, missile2.unitType, 16);

                            if (missile2.unitType == 1) {
                                if (missile2.team == 0) {
                                    WorldScene.unitCapA += v3;
                                } else if (missile2.team == 1) WorldScene.unitCapB += v3;
                            }

                            if (missile2.team == 0) {
                                if (v3 > 0)
                                    WorldScene.unitCountA -= v3;
                            } else if (missile2.team == 1 && v3 > 0) {
                                WorldScene.unitCountB -= v3;
                            }

                            // The build zone is cleared under the old team. Only a new team 0 gets
                            // it back below.
                            if (!WorldScene.skipCollision) {
                                missile2.setBuildZone(false);
                            }

                            // The team changes between the undo and redo halves, so each half
                            // adjusts the correct team.
                            missile2.team = (byte) newTeam;

                            if (missile2.unitType == 1) {
                                if (missile2.team == 0) {
                                    WorldScene.unitCapA -= v3;
                                } else if (missile2.team == 1) WorldScene.unitCapB -= v3;
                            }

                            if (missile2.team == 0) {
                                if (v3 > 0) {
                                    WorldScene.unitCountA += v3;
                                }
                                if (GameMain.fogEnabled) {
                                    // The fog reveal radius is stat 8 times 8 (a shift by 3); for
                                    // example, stat 5 reveals a radius of 40.
                                    int gRange = WorldScene.getStatValue(missile2.veteranLevel, missile2.unitType, 8) << 3;
                                    WorldScene.revealCircle(missile2.posX, missile2.posY, gRange);
                                }
                                if (!WorldScene.skipCollision)
                                    missile2.setBuildZone(true);
                            } else if (missile2.team == 1) {
                                if (v3 > 0) {
                                    WorldScene.unitCountB += v3;
                                }
                                // A type 9 building moving to team 1 restarts all six
                                // ActionScheduler cooldowns at 14 times each kind's anim value 0.
                                if (missile2.unitType == 9) {
                                    for (int k = 0; k < 6; k++) {
                                        ActionScheduler.cooldowns[k] = 14 * WorldScene.getAnimValue(k, 0);
                                    }
                                }
                            }
                            if (missile2.team == 0)
                                WorldScene.sessionCountB++;
                            if (missile2.team == 1)
                                WorldScene.sessionCountD++;
                        }
                    }
                    // Units go through the full undo and redo even when val equals their current
                    // team.
                    if (ent.state == 5) { // Units
                        Unit unit = (Unit) ent;
                        WorldScene.removeBucket(5, unit.unitType, unit.team);
                        WorldScene.addBucket(5, unit.unitType, val);
                        byte oldGroup = unit.group;
                        unit.isMoving = false;
                        if (unit.team == 0) {
                            WorldScene.sessionCountA--;
                            // A team 0 unit leaves its selection group before the change and
                            // rejoins oldGroup afterwards if it is still team 0.
                            WorldScene.removeFromGroup(unit);
                        }
                        if (unit.team == 1)
                            WorldScene.sessionCountC--;
                        if (unit.group > 0 && unit.team == 1) {
                            byte group = unit.group;
                            if (ActionScheduler.slots[group][0] > 0)
                                ActionScheduler.slots[group][0]--;
                        }
                        // Health is zeroed for the first notifyMove, so that notice carries the
                        // unit as dead under its old team. It is then restored for a second notice
                        // under the new team.
                        short savedHealth = unit.health;
                        unit.health = 0;
                        Triggers.notifyMove(unit, unit.posX, unit.posY);
                        unit.team = (byte) val;
                        if (unit.team == 0) {
                            WorldScene.sessionCountA++;
                            WorldScene.assignGroup(unit, oldGroup);
                        }
                        if (unit.team == 1)
                            WorldScene.sessionCountC++;
                        unit.health = savedHealth;
                        Triggers.notifyMove(unit, unit.posX, unit.posY);
                    }
                    return;
                }
                break;
            case 8: // life
                if ((ent = WorldScene.findEntityByTag(-1, id)) != null) {
                    if (ent.state == 6) {
                        ((Building) ent).health = (short) val;
                    }
                    if (ent.state == 5) {
                        ((Unit) ent).health = (short) val;
                        return;
                    }
                }
                break;
            case 9: // veka
                if ((ent = WorldScene.findEntityByTag(-1, id)) != null && ent.state == 5) {
                    ((Unit) ent).veteranLevel = (byte) val;
                    return;
                }
                break;
            case 100:
                WorldScene.timerLimitA = val;
                return;
            case 101:
                WorldScene.unitCapA = val;
                return;
            case 102:
                // Sets the cap so that val units of room remain; for example, 12 units with val 3
                // give a cap of 15.
                WorldScene.unitCapA = WorldScene.unitCountA + val;
                return;
            case 103:
                WorldScene.timerLimitB = val;
                return;
            case 104:
                WorldScene.unitCapB = val;
                return;
            case 105:
                WorldScene.unitCapB = WorldScene.unitCountB + val;
                return;
            case 106:
                // Converts seconds back to milliseconds, the inverse of the read, so 12 becomes
                // 12000.
                WorldScene.elapsedMs = val * 1000;
                return;
            case 107:
                Hud.setScreen(val, true);
                return;
            case 108:
                WorldScene.sessionLimitA = val;
                return;
            case 109:
                WorldScene.timerLimitC = val;
                return;
            case 110:
                // Timer writes multiply by 14, the inverse of readOperand's division, so 5 becomes
                // 70.
                Hud.itemTimers[0] = val * 14;
                return;
            case 113:
                Hud.itemTimers[1] = val * 14;
                return;
            case 114:
                Hud.itemTimers[2] = val * 14;
                return;
            case 115:
                Hud.itemTimers[3] = val * 14;
                return;
            case 116:
                Hud.itemTimers[4] = val * 14;
                return;
            case 117:
                Hud.itemTimers[5] = val * 14;
                return;
            case 111:
                WorldScene.frameCounter = val * 14;
                return;
            case 112:
                Hud.cooldownTicks = val * 14;
                return;
            case 118:
                if ((ent = WorldScene.findEntityByTag(-1, id)) != null) {
                    ent.phase = val;
                    return;
                }
                break;
            case 119:
                Hud.resetCount = val;
                return;
            case 120:
                Hud.hudTop = val;
                return;
            case 121:
                WorldScene.sessionCountC = val;
                return;
            // Local writes have the same effect as set_ctrl_stval, narrowed to short.
            case 15000: // $LV0
                slots[slot][5] = (short) val;
                return;
            case 15001: // $LV1
                slots[slot][6] = (short) val;
                return;
            case 15002: // $LV2
                slots[slot][7] = (short) val;
                return;
            case 15003: // $LV3
                slots[slot][8] = (short) val;
                return;
            default:
                return;
        }
    }

    /**
     * Only 15000–15003 map to the slot's locals. Every other value, negatives included, is
     * returned as a literal, so those four numbers can never be used as constants in a resolved
     * operand.
     */
    private static int resolveOperand(int slot, int operand) {
        switch (operand) {
            case 15000: // $LV0
                return slots[slot][5];
            case 15001: // $LV1
                return slots[slot][6];
            case 15002: // $LV2
                return slots[slot][7];
            case 15003: // $LV3
                return slots[slot][8];
            default:
                return operand;
        }
    }
}
