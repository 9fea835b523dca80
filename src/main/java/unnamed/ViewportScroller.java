/*
 * Keeps a scrolling view's top-left corner (x, y), in map pixels, inside a map of
 * MapInfo.pixelWidth by pixelHeight, and moves CursorController's cursor with it. update, called
 * once per frame, acts on mode: 0 keeps the cursor at least 24 pixels inside the play area, 1
 * glides to a point set by setTarget, 2 centers on the cursor, and 3 follows an entity chosen by
 * followIndex. The gliding modes raise currentSpeed by 6 per frame up to maxSpeed and carry the
 * cursor by holding its offset from the view fixed.
 */
package unnamed;

public final class ViewportScroller {
    public static int x;
    public static int y;

    public static int mode;

    public static int targetX;
    public static int targetY;

    static int currentSpeed = 0;
    /**
     * Speed cap in pixels per frame; from the reset value 6, update reaches 102 after 16 frames.
     */
    static int maxSpeed = 102;

    public static int offsetX;
    public static int offsetY;

    public static int targetIndex;

    public static void resetSpeed() {
        maxSpeed = 102;
        currentSpeed = 6;
    }

    public static void setTarget(int newTargetX, int newTargetY) {
        // Only negative targets are clamped here; a target past the far map edge is cut by
        // update's clamp, which also ends the glide.
        targetX = newTargetX < 0 ? 0 : newTargetX;
        targetY = newTargetY < 0 ? 0 : newTargetY;
        // Saves the cursor's position relative to the view so mode 1 can carry it along while
        // scrolling.
        offsetX = CursorController.cursorX - x;
        offsetY = CursorController.cursorY - y;
        // Starting at 6, the first update raises it to 12 before moving.
        currentSpeed = 6;
        setMode(1);
    }
    public static void followIndex(int index) {
        targetIndex = index;
        currentSpeed = 6;
        setMode(3);
    }

    static void setMode(int newMode) {
        if(mode == newMode) {
            return;
        } else {
            mode = newMode;
        }
    }

    static void update() {
        int done;
        switch(mode) {
            case 0:
                // The assignment inside each condition moves the view only when the cursor is
                // within 24 pixels of that edge, then clamps to the map; e.g. cursorX 100 and x 90
                // give x 76 when playWidth is 48 or more.
                if(x > CursorController.cursorX - 24 &&
                        (x = CursorController.cursorX - 24) < 0) {
                    x = 0;
                }

                if(x < CursorController.cursorX + 24 - GameMain.playWidth &&
                        (x = CursorController.cursorX + 24 - GameMain.playWidth) > MapInfo.pixelWidth - GameMain.playWidth) {
                    x = MapInfo.pixelWidth - GameMain.playWidth;
                }

                if(y > CursorController.cursorY - GameMain.topOffset - 24 &&
                        (y = CursorController.cursorY - GameMain.topOffset - 24) < 0) {
                    y = 0;
                }

                if(y < CursorController.cursorY + 24 - GameMain.playHeight &&
                        (y = CursorController.cursorY + 24 - GameMain.playHeight) > MapInfo.pixelHeight - GameMain.playHeight) {
                    y = MapInfo.pixelHeight - GameMain.playHeight;
                }
                break;
            case 1:
                done = 0;
                currentSpeed += 6;
                if(currentSpeed > maxSpeed) {
                    currentSpeed = maxSpeed;
                }

                // A true result with no clamping means the view is still moving; after a snap by a
                // distance of at most currentSpeed, the next frame finds distance 0, gets false
                // and returns to mode 0.
                if(moveTowardTarget()) {
                    if(x < 0) {
                        x = 0;
                        done = 1;
                    }

                    if(x > MapInfo.pixelWidth - GameMain.playWidth) {
                        x = MapInfo.pixelWidth - GameMain.playWidth;
                        done = 1;
                    }

                    if(y < 0) {
                        y = 0;
                        done = 1;
                    }

                    if(y > MapInfo.pixelHeight - GameMain.playHeight) {
                        y = MapInfo.pixelHeight - GameMain.playHeight;
                        done = 1;
                    }
                } else {
                    if(x < 0) {
                        x = 0;
                    }

                    if(x > MapInfo.pixelWidth - GameMain.playWidth) {
                        x = MapInfo.pixelWidth - GameMain.playWidth;
                    }

                    if(y < 0) {
                        y = 0;
                    }

                    if(y > MapInfo.pixelHeight - GameMain.playHeight) {
                        y = MapInfo.pixelHeight - GameMain.playHeight;
                    }

                    done = 1;
                }

                CursorController.cursorX = x + offsetX;
                CursorController.cursorY = y + offsetY;
                if(done != 0) {
                    setMode(0);

                }
                break;
            case 2:
                // update never leaves mode 2 by itself, so the view recenters on the cursor every
                // frame until another mode is set.
                x = CursorController.cursorX - (GameMain.playWidth >> 1);
                y = CursorController.cursorY - (GameMain.playHeight >> 1);
                if(x < 0) {
                    x = 0;
                }

                if(x > MapInfo.pixelWidth - GameMain.playWidth) {
                    x = MapInfo.pixelWidth - GameMain.playWidth;
                }

                if(y < 0) {
                    y = 0;
                }

                if(y > MapInfo.pixelHeight - GameMain.playHeight) {
                    y = MapInfo.pixelHeight - GameMain.playHeight;
                }
            	break;
            case 3:
                Entity target;
                // update leaves mode 3 only when the followed entity can no longer be found.
                if ((target = WorldScene.findEntityById(targetIndex)) == null) {
                    setMode(0);
                    return;
                }

                currentSpeed += 6;
                if (currentSpeed > maxSpeed) {
                    currentSpeed = maxSpeed;
                }

                targetX = target.posX - (GameMain.playWidth >> 1);
                targetY = target.posY - (GameMain.playHeight >> 1);
                // Offsets are recaptured each frame, so cursor moves made during the follow are
                // kept.
                offsetX = CursorController.cursorX - x;
                offsetY = CursorController.cursorY - y;
                if(targetX < 0) {
                    targetX = 0;
                }

                if(targetX > MapInfo.pixelWidth - GameMain.playWidth) {
                    targetX = MapInfo.pixelWidth - GameMain.playWidth;
                }

                if(targetY < 0) {
                    targetY = 0;
                }

                if(targetY > MapInfo.pixelHeight - GameMain.playHeight) {
                    targetY = MapInfo.pixelHeight - GameMain.playHeight;
                }

                moveTowardTarget();
                CursorController.cursorX = x + offsetX;
                CursorController.cursorY = y + offsetY;

        }

    }

    private static boolean moveTowardTarget() {
        int dx = targetX - x;
        int dy = targetY - y;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int distance;
        // Distance is Manhattan; at 4 or less the view snaps and false reports arrival.
        if((distance = absDx + absDy) <= 4) {
            x = targetX;
            y = targetY;
            return false;
        } else if(distance <= currentSpeed) {
            x = targetX;
            y = targetY;
            return true;
        } else {
            // Step along the dominant axis at currentSpeed, in 6-bit fixed point
            int longest = absDx > absDy ? absDx : absDy;
            // Steps currentSpeed pixels on the longer axis and proportionally on the other; e.g.
            // dx 200, dy 50 and speed 12 give stepX 768 and stepY 192, moving 12 and 3 pixels. The
            // fraction is dropped each frame when shifting back.
            int stepX = (dx * currentSpeed << 6) / longest;
            int stepY = (dy * currentSpeed << 6) / longest;
            x = (x << 6) + stepX >> 6;
            y = (y << 6) + stepY >> 6;
            return true;
        }
    }
}
