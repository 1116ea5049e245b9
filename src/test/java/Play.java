/*
 * Plays a stage with keys, as a player would: closes dialogs with fire, stuns the nearest thug
 * with a web shot (fire) and knocks it out with the finishing key the game asks for, walks on to
 * the door, dives onto the people to rescue, catches the falling people, swings into a hovering
 * boss.
 * Every helper stops as soon as play (state 17) ends.
 */
public final class Play {
    /**
     * The text of the last end-of-stage banner seen by a helper, or null.
     */
    public static String banner;

    private static void watch() {
        if (GameScreen.bannerPending && GameScreen.alertShown && GameScreen.pendingAction == 3) {
            banner = GameScreen.dialogLines[0];
        }
    }

    private static GameScreen game() {
        return GameScreen.midlet.screen;
    }

    private static void hold(int key, int n) {
        game().keyPressed(key);
        Phone.frames(n);
        game().keyReleased(key);
        Phone.frames(1);
    }

    private static int held;

    /**
     * Holds the key towards x down (a walk, not a double-tap dash) for one frame.
     */
    private static void walkTowards(int x) {
        if (GameScreen.playerAction == 2 || GameScreen.playerAction == 13) {
            // A turn or a dash first plays out with no key held.
            stop();
            Phone.frames(2);
            return;
        }
        int key = x > GameScreen.playerX ? Phone.RIGHT : Phone.LEFT;
        if (held != key) {
            stop();
            game().keyPressed(key);
            held = key;
        }
        Phone.frames(1);
    }

    /**
     * As walkTowards, but a new direction is pressed only after a pause longer than the
     * double-tap window, so that no dash overshoots.
     */
    private static void stepTowards(int x) {
        int key = x > GameScreen.playerX ? Phone.RIGHT : Phone.LEFT;
        if (held != key) {
            stop();
            Phone.frames(8);
            game().keyPressed(key);
            held = key;
        }
        Phone.frames(1);
    }

    private static void stop() {
        if (held != 0) {
            game().keyReleased(held);
            held = 0;
        }
    }

    private static boolean dialogOpen() {
        watch();
        if (GameScreen.pendingAction != 0 || GameScreen.alertShown) {
            stop();
        }
        return GameScreen.pendingAction != 0 || GameScreen.alertShown || GameScreen.isTitleActive;
    }

    /**
     * One step against the nearest thug within 120 pixels: a web shot, then the finishing key
     * the stunned thug asks for (down, up or towards it). False when no thug is near.
     */
    private static boolean fightStep() {
        stop();
        int near = -1;
        int best = 120;
        for (int e = 0; e < GameScreen.enemyCount; e++) {
            int d = Math.abs(GameScreen.enemyX[e] - GameScreen.playerX);
            if (d < best) {
                best = d;
                near = e;
            }
        }
        if (near < 0) {
            return false;
        }
        int towards = GameScreen.enemyX[near] > GameScreen.playerX ? Phone.RIGHT : Phone.LEFT;
        if (GameScreen.enemyY[near] > GameScreen.playerY + 16 && GameScreen.playerAction == 0) {
            // The thug is below, the player on a ledge: down crouches onto it, down again drops
            // through it.
            Phone.tap(Phone.DOWN);
            Phone.frames(6);
            Phone.tap(Phone.DOWN);
            Phone.frames(10);
        } else if (GameScreen.enemyKinds[near] == 8 && GameScreen.enemyStunned[near]) {
            if (GameScreen.finisherReady) {
                Phone.tap(GameScreen.unlockedFlags[4] ? Phone.DOWN : GameScreen.unlockedFlags[6] ? Phone.UP : towards);
                Phone.frames(10);
            } else if (best > 32 || (towards == Phone.RIGHT) != GameScreen.facingRight) {
                // A short step closer or turning towards it, then a pause so that two steps
                // make no dash.
                hold(towards, 2);
                Phone.frames(6);
            } else {
                Phone.frames(2);
            }
        } else {
            if ((towards == Phone.RIGHT) != GameScreen.facingRight) {
                hold(towards, 1);
            }
            Phone.tap(Phone.FIRE);
            Phone.frames(6);
        }
        return true;
    }

    /**
     * Stage 1: right walks, up jumps where only up is allowed, fire answers the hints and the
     * thugs, left throws a grabbed thug; on to the door.
     */
    public static void tutorial(int max) {
        game().keyPressed(Phone.RIGHT);
        for (int i = 0; i < max && GameScreen.gameState == 17; i++) {
            watch();
            if (GameScreen.pendingAction != 0 || GameScreen.keyHints[5]) {
                Phone.tap(Phone.FIRE);
            } else if (GameScreen.keyHints[3]) {
                Phone.tap(Phone.LEFT);
            } else if (GameScreen.keyHints[1] && !GameScreen.keyHints[4]) {
                Phone.tap(Phone.UP);
            } else {
                Phone.frames(1);
            }
        }
        game().keyReleased(Phone.RIGHT);
    }

    /**
     * A door stage: every thug knocked out, then right up to the door.
     */
    public static void toDoor(int max) {
        for (int i = 0; i < max && GameScreen.gameState == 17; i++) {
            if (dialogOpen()) {
                Phone.tap(Phone.FIRE);
            } else if (!fightStep()) {
                int near = -1;
                for (int e = 0; e < GameScreen.enemyCount; e++) {
                    if (near < 0 || Math.abs(GameScreen.enemyX[e] - GameScreen.playerX) < Math.abs(GameScreen.enemyX[near] - GameScreen.playerX)) {
                        near = e;
                    }
                }
                hold(near < 0 || GameScreen.enemyX[near] > GameScreen.playerX ? Phone.RIGHT : Phone.LEFT, 4);
            }
        }
    }

    /**
     * Stage 9: fights the thugs as on a door stage (landing on a thug's back, it kicks it off)
     * until no budget and no thug is left; with energy below 400 it walks under the middle of the
     * nearest one-way ledge and jumps onto it, where the thugs neither see nor reach it, and
     * waits there until energy is back to 1000.
     */
    public static void wave(int max) {
        for (int i = 0; i < max && GameScreen.gameState == 17; i++) {
            if (dialogOpen()) {
                Phone.tap(Phone.FIRE);
                continue;
            }
            if (GameScreen.playerAction == 57) {
                // Landed on a thug's back: a direction kicks it off.
                stop();
                Phone.tap(GameScreen.facingRight ? Phone.RIGHT : Phone.LEFT);
                Phone.frames(4);
                continue;
            }
            int row = GameScreen.playerY / 16;
            byte[] tiles = GameScreen.mapTiles;
            int w = GameScreen.mapWidth;
            boolean onLedge = tiles[row * w + GameScreen.playerX / 16] == 4;
            if (GameScreen.energy < (onLedge ? 1000 : 400)) {
                if (onLedge || GameScreen.playerAction != 0 && GameScreen.playerAction != 5) {
                    stop();
                    Phone.frames(1);
                    continue;
                }
                // The middle of the nearest ledge three rows up: a run of cells with the one-way
                // flag (4) alone.
                int ledge = -1;
                for (int c = 0, start = -1; c < w; c++) {
                    boolean in = tiles[(row - 3) * w + c] == 4;
                    if (in && start < 0) {
                        start = c;
                    } else if (!in && start >= 0) {
                        int mid = (start + c) * 8;
                        if (ledge < 0 || Math.abs(mid - GameScreen.playerX) < Math.abs(ledge - GameScreen.playerX)) {
                            ledge = mid;
                        }
                        start = -1;
                    }
                }
                if (Math.abs(ledge - GameScreen.playerX) > 8) {
                    walkTowards(ledge);
                } else {
                    stop();
                    Phone.tap(Phone.UP);
                    Phone.frames(12);
                }
            } else if (!fightStep()) {
                int near = -1;
                for (int e = 0; e < GameScreen.enemyCount; e++) {
                    if (near < 0 || Math.abs(GameScreen.enemyX[e] - GameScreen.playerX) < Math.abs(GameScreen.enemyX[near] - GameScreen.playerX)) {
                        near = e;
                    }
                }
                if (near < 0) {
                    stop();
                    Phone.frames(1);
                } else {
                    walkTowards(GameScreen.enemyX[near]);
                }
            }
        }
        stop();
    }

    /**
     * A jump (up) and, once in the air, a dive (down) onto what is below.
     */
    private static void dive() {
        Phone.tap(Phone.UP);
        for (int n = 0; n < 20; n++) {
            int a = GameScreen.playerAction;
            if (n >= 3 && (a == 8 || a == 10 || a == 11 || a == 16 || a == 19)) {
                Phone.tap(Phone.DOWN);
                break;
            }
            Phone.frames(1);
        }
        Phone.frames(15);
    }

    /**
     * Stage 5: a dive (up, then down in the air) onto each person still to rescue.
     */
    public static void rescue(int max) {
        for (int i = 0; i < max && GameScreen.gameState == 17; i++) {
            if (dialogOpen()) {
                Phone.tap(Phone.FIRE);
                continue;
            }
            if (GameScreen.climbing) {
                // Off a wall or a floor cling: away from the wall, then fire.
                stop();
                hold(GameScreen.playerX > GameScreen.mapPixelWidth / 2 ? Phone.LEFT : Phone.RIGHT, 8);
                Phone.tap(Phone.FIRE);
                Phone.frames(2);
                continue;
            }
            if (fightStep()) {
                continue;
            }
            int x = -1;
            for (int o = 0; o < GameScreen.objectCount; o++) {
                if (GameScreen.objectTypes[o] == 9 && GameScreen.objectState[o] < 4
                        && (x < 0 || Math.abs(GameScreen.objectX[o] - GameScreen.playerX) < Math.abs(x - GameScreen.playerX))) {
                    x = GameScreen.objectX[o];
                }
            }
            if (x < 0) {
                Phone.frames(1);
            } else if (Math.abs(x - GameScreen.playerX) > 16) {
                walkTowards(x);
            } else {
                stop();
                Phone.frames(4);
                dive();
            }
        }
    }

    /**
     * Stage 6: walks into each person calling for help; the catch carries the player down to a
     * landing, which counts it.
     */
    public static void collect(int max) {
        for (int i = 0; i < max && GameScreen.gameState == 17; i++) {
            if (dialogOpen()) {
                Phone.tap(Phone.FIRE);
                continue;
            }
            if (GameScreen.playerAction == 69 || fightStep()) {
                Phone.frames(1);
                continue;
            }
            int x = -1;
            for (int n = 0; n < GameScreen.itemCount; n++) {
                if (GameScreen.itemState[n] == 6) {
                    x = GameScreen.itemX[n];
                }
            }
            if (x >= 0 && Math.abs(x - GameScreen.playerX) > 12) {
                walkTowards(x);
            } else {
                stop();
                Phone.frames(1);
            }
        }
    }

    /**
     * A boss stage: walks at the boss and strikes (fire every fourth frame) until play ends.
     */
    public static void boss(int max) {
        for (int i = 0; i < max && GameScreen.gameState == 17; i++) {
            if (dialogOpen()) {
                Phone.tap(Phone.FIRE);
                continue;
            }
            int dx = GameScreen.enemyX[0] - GameScreen.playerX;
            if (dx < -20 || dx > 20) {
                walkTowards(GameScreen.enemyX[0]);
            } else {
                stop();
            }
            if (i % 4 == 0) {
                game().keyPressed(Phone.FIRE);
            } else if (i % 4 == 1) {
                game().keyReleased(Phone.FIRE);
            }
            Phone.frames(1);
        }
        stop();
        game().keyReleased(Phone.FIRE);
    }

    /**
     * Stage 10: the boss hovers 80 pixels up. The player stands 50 pixels to one side of it (the
     * left one where there is room), facing it, jumps and, in the air, holds up: the web swing
     * rises into it and knocks it down. While it lies on the ground, a dive slams it; once up, it
     * is struck as on the other boss stages.
     */
    public static void hoverBoss(int max) {
        for (int i = 0; i < max && GameScreen.gameState == 17; i++) {
            if (dialogOpen()) {
                Phone.tap(Phone.FIRE);
                continue;
            }
            int x = GameScreen.enemyX[0];
            int s = GameScreen.enemyState[0];
            if (GameScreen.enemyY[0] <= GameScreen.playerY - 40 && (s < 12 || s > 26)) {
                int side = x - 50 >= 64 ? -50 : 50;
                if (Math.abs(x + side - GameScreen.playerX) > 6) {
                    stepTowards(x + side);
                } else if (GameScreen.facingRight != side < 0) {
                    // A tap turns; the pause keeps the next press from making a double tap.
                    stop();
                    hold(side < 0 ? Phone.RIGHT : Phone.LEFT, 1);
                    Phone.frames(8);
                } else {
                    stop();
                    Phone.tap(Phone.UP);
                    Phone.frames(3);
                    game().keyPressed(Phone.UP);
                    Phone.frames(24);
                    game().keyReleased(Phone.UP);
                }
            } else if (s == 25 || s == 23) {
                if (Math.abs(x - GameScreen.playerX) > 12) {
                    stepTowards(x);
                } else {
                    stop();
                    dive();
                }
            } else {
                if (Math.abs(x - GameScreen.playerX) > 20) {
                    stepTowards(x);
                } else {
                    stop();
                }
                if (i % 4 == 0) {
                    game().keyPressed(Phone.FIRE);
                } else if (i % 4 == 1) {
                    game().keyReleased(Phone.FIRE);
                }
                Phone.frames(1);
            }
        }
        stop();
        game().keyReleased(Phone.FIRE);
    }

    /**
     * From stage select: the stage shown, its briefing skipped, the loading prompt answered.
     */
    public static void startShownStage() {
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(16, 20);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(20, 100);
        for (int i = 0; i < 100 && GameScreen.gameState != 17; i++) {
            Phone.tap('5');
            Phone.frames(4);
        }
        Phone.until(17, 1);
    }
}
