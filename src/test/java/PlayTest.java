import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Plays stage 2 (unlocked as a save with stage 1 finished would have it) with the keys a player
 * uses: 4/6 left/right, 2 up, 8 down, 5 fire. Stage 2: floor top at y 288, one-way ledges at
 * y 240 over x 160..239 and 480..559, a solid block over x 368..431, y 96..239 (walls 144 px tall,
 * its underside 48 px above the floor, its top 192 px above it), type-0 enemies at x 288 and 576.
 */
public class PlayTest {
    private static GameScreen game;

    private static void playStage2() throws Exception {
        if (game == null) {
            game = Phone.toMainMenu();
        } else if (GameScreen.gameState == 17) {
            Phone.quitToMainMenu();
        }
        GameScreen.highestUnlocked = 2;
        for (int i = 0; i < 4; i++) {
            GameScreen.unlockedFlags[i] = false;
        }
        Phone.playStage(2);
        Phone.frames(5);
        Phone.failedFrames = 0;
    }

    private static void hold(int key, int frames) {
        game.keyPressed(key);
        Phone.frames(frames);
        game.keyReleased(key);
    }

    /**
     * Frames until the player's action is the given one, failing after max frames.
     */
    private static void untilAction(int action, int max) {
        for (int i = 0; i < max && GameScreen.playerAction != action; i++) {
            Phone.frames(1);
        }
        assertEquals(action, GameScreen.playerAction);
    }

    /**
     * Frames until the player clings to a wall (grip action 3 of the climbing set).
     */
    private static void untilClinging(int max) {
        for (int i = 0; i < max && !(GameScreen.climbing && GameScreen.playerAction == 3); i++) {
            Phone.frames(1);
        }
        assertTrue("clings to the wall", GameScreen.climbing && GameScreen.playerAction == 3);
    }

    /**
     * From the floor left of the block (x 298 or less), walks right and jumps at the block's
     * left side (x 368) until the player clings to it.
     */
    private static void jumpAtTheBlocksLeftSide() {
        game.keyPressed('4');
        for (int i = 0; i < 60 && GameScreen.playerX > 298; i++) {
            Phone.frames(1);
        }
        game.keyReleased('4');
        Phone.frames(8);
        game.keyPressed('6');
        for (int i = 0; i < 60 && GameScreen.playerX < 310; i++) {
            Phone.frames(1);
        }
        Phone.tap('2');
        untilClinging(20);
        game.keyReleased('6');
    }

    /**
     * Walks at the first enemy and strikes it with the fire combo until it is dazed or out of
     * health; a dazed enemy is finished with the key its hint asks for (the hint closes on 5).
     * Waits until the enemy is gone.
     */
    private static void defeatFirstEnemy() {
        game.keyPressed('6');
        for (int i = 0; i < 100 && GameScreen.enemyX[0] - GameScreen.playerX > 20; i++) {
            Phone.frames(1);
        }
        game.keyReleased('6');
        Phone.frames(4);
        for (int i = 0; i < 300 && GameScreen.enemyCount == 2; i++) {
            if (GameScreen.dialogActive) {
                Phone.tap('5');
            } else if (GameScreen.finisherReady) {
                Phone.tap(GameScreen.unlockedFlags[5] ? '6' : GameScreen.unlockedFlags[4] ? '8' : '2');
            } else if (GameScreen.enemyHealth[0] > 0
                    && (GameScreen.playerAction == 12 || GameScreen.playerAction == 0)) {
                // Fire again whenever a strike has ended (combo window 12, or standing).
                Phone.tap('5');
            } else {
                Phone.frames(1);
            }
        }
        assertEquals(1, GameScreen.enemyCount);
    }

    /**
     * Walk, turn, crouch and crawl, jump and dash; the camera follows the player.
     */
    @Test
    public void groundMovesAndTheCameraFollows() throws Exception {
        playStage2();
        assertEquals(48, GameScreen.playerX);
        assertEquals(288, GameScreen.playerY);
        int camera = GameScreen.viewX;
        hold('6', 20);
        assertEquals(5, GameScreen.playerAction);
        assertTrue(GameScreen.playerX > 110);
        assertTrue("the camera follows", GameScreen.viewX > camera + 30);
        Phone.frames(10);
        assertEquals(0, GameScreen.playerAction);

        Phone.tap('2');
        int top = GameScreen.playerY;
        for (int i = 0; i < 30 && GameScreen.playerAction != 6; i++) {
            Phone.frames(1);
            top = Math.min(top, GameScreen.playerY);
        }
        assertTrue("rose 40 or more", top <= 248);
        assertEquals(288, GameScreen.playerY);
        Phone.frames(10);

        int x = GameScreen.playerX;
        Phone.tap('6');
        Phone.tap('6');
        assertEquals(13, GameScreen.playerAction);
        Phone.frames(8);
        assertTrue("dashed 48 or more", GameScreen.playerX - x >= 48);
        Phone.frames(10);

        x = GameScreen.playerX;
        hold('4', 8);
        assertFalse(GameScreen.facingRight);
        assertTrue(GameScreen.playerX < x);
        Phone.frames(10);

        Phone.tap('8');
        assertEquals(40, GameScreen.playerAction);
        untilAction(2, 10);
        assertTrue("crouched into the crawl", GameScreen.climbing);
        x = GameScreen.playerX;
        hold('4', 8);
        assertTrue(GameScreen.climbing);
        assertTrue(GameScreen.playerX < x);
        Phone.frames(3);
        Phone.tap('2');
        untilAction(0, 10);
        assertFalse(GameScreen.climbing);

        assertEquals(0, Phone.failedFrames);
    }

    /**
     * An enemy patrols, sees the player and hits him (energy drops); the fire combo takes 20
     * health a strike until it is dazed, and the finisher key defeats it.
     */
    @Test
    public void enemiesFightAndTheComboDefeatsThem() throws Exception {
        playStage2();
        int patrolX = GameScreen.enemyX[0];
        boolean patrolled = false;
        boolean seen = false;
        game.keyPressed('6');
        for (int i = 0; i < 100 && GameScreen.enemyX[0] - GameScreen.playerX > 20; i++) {
            Phone.frames(1);
            patrolled |= GameScreen.enemyState[0] == 1 && GameScreen.enemyX[0] != patrolX;
            // Kind 3 chases the player, kind 6 stands guard in reach.
            seen |= GameScreen.enemyKinds[0] == 3 || GameScreen.enemyKinds[0] == 6;
        }
        game.keyReleased('6');
        assertTrue("patrols", patrolled);
        assertTrue("has seen the player", seen);
        for (int i = 0; i < 200 && GameScreen.energy == 1024; i++) {
            Phone.frames(1);
        }
        assertTrue("hit by the enemy", GameScreen.energy < 1024);
        assertTrue(GameScreen.playerAction == 43 || GameScreen.playerAction == 44);
        Phone.frames(10);

        int health = GameScreen.enemyHealth[0];
        for (int i = 0; i < 12 && GameScreen.enemyHealth[0] == health; i++) {
            Phone.tap('5');
        }
        assertEquals(health - 20, GameScreen.enemyHealth[0]);
        assertTrue(GameScreen.playerAction == 39 || GameScreen.playerAction == 12);
        assertEquals(22, GameScreen.enemyState[0]);

        defeatFirstEnemy();
        // The finisher's hint closed: the play view goes on drawing the gauge under the scene.
        Phone.frames(2);
        assertEquals(0, Phone.failedFrames);
        assertTrue("energy gauge drawn", (pixel(90, GameScreen.gaugeTop + 4) & 0xFFFFFF) != 0);
    }

    /**
     * The block: jump at its side to cling and wall-jump away, cling again and climb the tall wall
     * up and over its top edge, walk off the top and fall 192 px to the floor unhurt; jump under it
     * to grip its underside, hold on, crawl there and drop.
     */
    @Test
    public void wallCeilingAndLedgeClimbing() throws Exception {
        playStage2();
        defeatFirstEnemy();
        jumpAtTheBlocksLeftSide();
        assertEquals(368, GameScreen.playerX);
        int y = GameScreen.playerY;
        Phone.tap('4');
        assertEquals(11, GameScreen.playerAction);
        Phone.frames(3);
        assertTrue("jumps off the wall", GameScreen.playerX < 348 && GameScreen.playerY < y);
        untilAction(0, 40);

        jumpAtTheBlocksLeftSide();
        Phone.frames(25);
        assertTrue("the grip holds", GameScreen.climbing && GameScreen.playerAction == 3);
        y = GameScreen.playerY;
        int lowest = y;
        game.keyPressed('2');
        for (int i = 0; i < 80 && GameScreen.playerAction != 7; i++) {
            Phone.frames(1);
            if (GameScreen.climbing && GameScreen.playerAction == 1) {
                lowest = Math.min(lowest, GameScreen.playerY);
            }
        }
        game.keyReleased('2');
        assertTrue("climbs the wall 4 rows or more", y - lowest >= 64);
        assertEquals(368, GameScreen.playerX);
        untilAction(41, 10);
        Phone.frames(8);
        assertEquals("on top of the block", 96, GameScreen.playerY);
        assertFalse(GameScreen.climbing);

        int energy = GameScreen.energy;
        hold('4', 25);
        untilAction(0, 60);
        assertEquals("fell back to the floor", 288, GameScreen.playerY);
        assertTrue("a plain fall does not hurt", GameScreen.energy >= energy);

        game.keyPressed('6');
        for (int i = 0; i < 60 && GameScreen.playerX < 392; i++) {
            Phone.frames(1);
        }
        game.keyReleased('6');
        Phone.frames(8);
        Phone.tap('2');
        Phone.frames(3);
        assertTrue(GameScreen.climbing && GameScreen.climbOnCeiling);
        assertEquals("grips the underside", 240, GameScreen.playerY);
        Phone.frames(25);
        assertTrue("holds on", GameScreen.climbOnCeiling && GameScreen.playerAction == 2);
        int x = GameScreen.playerX;
        hold('4', 3);
        assertTrue("crawls along it", GameScreen.playerX < x && GameScreen.climbOnCeiling);
        Phone.frames(3);
        Phone.tap('8');
        assertEquals(20, GameScreen.playerAction);
        untilAction(0, 20);
        assertEquals(288, GameScreen.playerY);
        assertEquals(0, Phone.failedFrames);
    }

    /**
     * High on the block's wall a thug's shot knocks the player off: he tumbles (47) down more than
     * 128 px, and on landing (48) loses the height fallen minus 128.
     */
    @Test
    public void knockedOffHighOnTheWallTheFallHurts() throws Exception {
        playStage2();
        defeatFirstEnemy();
        jumpAtTheBlocksLeftSide();
        game.keyPressed('2');
        for (int i = 0; i < 60 && GameScreen.playerY > 132; i++) {
            Phone.frames(1);
        }
        game.keyReleased('2');
        Phone.frames(2);
        assertTrue(GameScreen.climbing && GameScreen.playerAction == 3);
        // A shot as a thug fires it: type 1, 128 px/s, level with the player.
        game.spawnProjectile(GameScreen.playerX - 60, GameScreen.playerY, 128, 0, (byte) 1);
        untilAction(47, 20);
        assertFalse(GameScreen.climbing);
        int energy = GameScreen.energy;
        for (int i = 0; i < 60 && GameScreen.playerAction == 47; i++) {
            energy = GameScreen.energy;
            Phone.frames(1);
        }
        assertEquals("lands knocked down", 48, GameScreen.playerAction);
        assertEquals(288, GameScreen.playerY);
        int fall = 288 - GameScreen.fallStartY;
        assertTrue("fell more than 128", fall > 128);
        // The landing takes the excess; regeneration may add its 2 in the same frame.
        assertTrue("hurt by the landing", GameScreen.energy < energy);
        assertEquals(energy - (fall - 128), GameScreen.energy, 2);
        untilAction(0, 40);
        assertEquals(0, Phone.failedFrames);
    }

    /**
     * The web: a shot catches an enemy and holds it, a turn throws it behind; with the pull move
     * unlocked fire whirls a held enemy and slams it; with the swing unlocked up in the air swings.
     */
    @Test
    public void grabThrowWhirlAndSwing() throws Exception {
        playStage2();
        game.keyPressed('6');
        for (int i = 0; i < 80 && GameScreen.enemyX[0] - GameScreen.playerX > 110; i++) {
            Phone.frames(1);
        }
        game.keyReleased('6');
        Phone.frames(6);
        Phone.tap('5');
        Phone.tap('5');
        for (int i = 0; i < 20 && GameScreen.grabbedEnemy < 0; i++) {
            Phone.frames(1);
        }
        assertEquals("caught in the web", 0, GameScreen.grabbedEnemy);
        assertEquals(17, GameScreen.enemyState[0]);
        assertEquals(24, GameScreen.playerAction);
        int health = GameScreen.enemyHealth[0];
        Phone.tap('4');
        assertEquals("thrown behind", 34, GameScreen.playerAction);
        assertEquals(35, GameScreen.enemyState[0]);
        for (int i = 0; i < 30 && GameScreen.enemyHealth[0] == health; i++) {
            Phone.frames(1);
        }
        assertTrue(GameScreen.enemyX[0] < GameScreen.playerX);
        assertTrue("hurt by the landing", GameScreen.enemyHealth[0] < health);
        assertEquals(0, Phone.failedFrames);

        playStage2();
        // Entered again after a stage: the player is still drawn, standing at his start.
        assertNotNull(GameScreen.playerCurrentSprites);
        assertEquals(GameScreen.playerCurrentSprites[0].color & 0xFFFFFF, pixel(GameScreen.playerX - GameScreen.viewX,
                GameScreen.playerY - GameScreen.viewY - 19) & 0xFFFFFF);
        GameScreen.unlockedFlags[3] = true;
        game.keyPressed('6');
        for (int i = 0; i < 80 && GameScreen.enemyX[0] - GameScreen.playerX > 110; i++) {
            Phone.frames(1);
        }
        game.keyReleased('6');
        Phone.frames(6);
        Phone.tap('5');
        Phone.tap('5');
        for (int i = 0; i < 20 && GameScreen.grabbedEnemy < 0; i++) {
            Phone.frames(1);
        }
        Phone.frames(2);
        health = GameScreen.enemyHealth[0];
        Phone.tap('5');
        assertEquals("whirls it", 55, GameScreen.playerAction);
        untilAction(56, 20);
        assertEquals(GameScreen.playerX, GameScreen.enemyX[0]);
        for (int i = 0; i < 30 && GameScreen.enemyHealth[0] == health; i++) {
            Phone.frames(1);
        }
        assertEquals("slammed", health - 80, GameScreen.enemyHealth[0]);

        playStage2();
        GameScreen.unlockedFlags[1] = true;
        Phone.tap('2');
        Phone.frames(3);
        Phone.tap('2');
        assertEquals(22, GameScreen.playerAction);
        untilAction(15, 10);
        int x = GameScreen.playerX;
        Phone.frames(8);
        assertTrue("swings forward", GameScreen.playerX > x + 30);
        untilAction(0, 60);
        assertEquals(0, Phone.failedFrames);
    }

    private static int pixel(int x, int y) throws Exception {
        java.lang.reflect.Field f = BaseCanvas.class.getDeclaredField("buffer");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) f.get(game)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
