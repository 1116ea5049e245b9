/*
 * Runs the game screen's frame logic over shared static state. tick counts down a per-stage timer
 * and, on reaching stage 3, drops images and picks the next screen. Player moves probe tileData, a
 * row-major byte array with rowStride cells per row, 16 pixels per cell and bit 2 marking a solid
 * cell. tryGrab, isBlockedBelow and computeLanding use it to test walls and place checkpoints.
 * updateEnemies matches held inputs against moves that randomizeFlags unlocks one at a time, and
 * chooseIdleAction picks the resting animation.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas
{
	public static int frameDelta;
	public static int stamina;
	public static boolean gameStarted;
	public static boolean dead;
	public static boolean hitState;
	public static boolean attackHeld;
	public static boolean facingRight2;
	public static boolean gameOver2;
	public static boolean dashHeld;
	public static boolean hitState2;

	/** Cached half screen height. */
	public static int halfScreenHeight = screenHeight >> 1;

	/** Viewport width. */
	public static int viewWidth = screenWidth;

	/** Viewport height. */
	public static int viewHeight = screenHeight - 20;

	public static boolean inputLocked;
	public static boolean cameraLocked;
	public static int bossTimer;
	public static int auxCounter;
	public static int hitCount;
	public static int bonusTimer;
	public static int keys;
	public static int pendingAction;
	public static int pendingValue;
	public static int mapFrame;
	public static Random random = new Random();
	public static int stage;
	public static int popupState;
	/**
	 * Static initializers run in textual order, so viewHeight is already set here; a viewHeight of
	 * 188 gives 94 + 11 = 105.
	 */
	public static final int mapHeight = (viewHeight >> 1) + (viewHeight >> 4);
	public static int cameraX;
	public static int cameraY;
	/**
	 * Countdown in frameDelta units; tick refills it to 2000 each time it runs out and advances
	 * stage.
	 */
	public static int lastScreenTag;
	public static int difficultyLevel = 1;
	public static int stateTimer;
	public static int rowStride;
	public static byte[] tileData;
	public static Image backdrop;
	public static Sprite[] gaugeSprites;
	public static boolean active;
	public static boolean onMovingPlatform;
	public static int animFrame;
	public static boolean popupShown;
	/** Gameplay - player's X position. */
	public static int playerX;
	/** Gameplay - player's Y position. */
	public static int playerY;
	public static int targetX;
	public static int targetY;
	public static int hitWidth;
	public static int hitHeight;
	public static int baseOffset;
	public static int animId;
	public static boolean attacking;
	public static boolean dashing;
	/** Gameplay - flag variable to know which way the player model is looking. */
	public static boolean facingRight;
	public static int flags;
	public static int focusIndex;
	public static int bestTimeA;
	public static int bestTimeB;
	public static int activeIndex;
	public static int exitIndex;
	public static boolean attacking2;
	public static boolean canMove;
	public static boolean busy;
	public static boolean hitWall;
	public static boolean facingNow;
	public static int aimX;
	public static int aimY;
	public static int anchorX;
	public static int anchorY;
	public static int checkpointX;
	public static int checkpointY;
	public static boolean[] enemyAlive;
	public static byte[] cellSprite;
	public static short[] enemyX;
	public static short[] enemyState;
	public static int ceilingX;
	public static int groundY;
	public static boolean strikeStarted;
	public static boolean alerted;
	public static boolean canAttack;
	public static int grabWidth;
	public static int grabHeight;
	public static boolean hardMode;
	/**
	 * updateEnemies refreshes slots 1 to 4 from unlockedFlags: slot 1 gates gameOver2, slot 2
	 * gates dashHeld, and slots 3 and 4 gate the punch input by facing.
	 */
	public static boolean[] unlocked = new boolean[6];
	public static boolean[] unlockedFlags = new boolean[7];
	public static int ammoCount;
	public static spiderman3MIDlet midlet;
	public static boolean isRedrawPending = false;
	public static int continues = 0;
	/**
	 * Starts at -2, so tick's check goes to the title menu until a value of zero or more is
	 * stored.
	 */
	public long langValue = -2L;
	public static short[] offsets = new short[4];
	public static int popupLeft;
	public static int popupTop;
	public static int popupRight;
	public static int popupBottom;
	public static int panX;
	public static int panY;
	public static int panEndX;
	public static int panEndY;
	public static int nextState;
	public static String statusText;
	public static boolean cheatMode;

	public final void tick()
	{
		lastScreenTag = lastScreenTag - frameDelta;
		// A timeout ends the countdown at once, so the stage advances on this call.
		if (checkTimeout())
			lastScreenTag = 0;
		if (lastScreenTag <= 0)
		{
			clearFrameState();

			lastScreenTag = 2000;
			stage += 1;

			// Only stage 3 releases the images and picks nextState; other stages just restart the
			// 2000 countdown.
			if (stage == 3)
			{
				backdrop = null;

				gaugeSprites = null;

				String cheatLevel = "0";

				// cheatMode turns on only when the cheat property is exactly "1"; a missing
				// property reads as "0".
				if (midlet.getAppProperty("cheat") != null)
				{
					cheatLevel = midlet.getAppProperty("cheat");
				}
				if (cheatLevel != null)
					cheatMode = cheatLevel.compareTo("1") == 0;

				// Taken only for a langValue of 0 or above 6. With no continues left, stage drops
				// to -5, so eight more countdowns must expire before stage 3 comes again.
				if ((langValue >= 0) && (langValue != 1) && (langValue != 2) && (langValue != 3) && (langValue != 4) && (langValue != 5) && (langValue != 6))
				{
					if (continues < 1)
					{
						nextState = 168;
						stage = -5;

					}
					else
					{
						showTitleMenu(true);
						nextState = 75;
					}
				}
				else
				{
					showTitleMenu(true);
					nextState = 75;
				}

				clearFrameState();

				isRedrawPending = true;
			}

		}
	}

	/**
	 * Aims a point baseOffset ahead of the player on the facing side, at the height offsets[2]
	 * holds after updateOffsets. If the cell 24 pixels past that point is solid, only canMove is
	 * cleared. Otherwise busy is set, an anchor 19 pixels ahead and a checkpoint 12 pixels past
	 * the aim point are stored, and event 7 is sent; facing right at playerX 100 with baseOffset
	 * 30 probes x 154 and sets checkpointX 142.
	 */
	public final void tryGrab()
	{
		startAction(7, 13312, 25);

		facingNow = facingRight;
		aimX = (facingRight ? playerX + baseOffset : playerX - baseOffset);

		updateOffsets();
		aimY = playerY + offsets[2];

		final int probeX = aimX + (facingNow ? 24 : -24);
		if (isBlocked(probeX, aimY, 2))
		{
			canMove = false;
			return;
		}

		busy = true;
		hitWall = false;

		anchorX = playerX + (facingRight ? 19 : -19);
		anchorY = aimY;
		checkpointX = aimX + (facingNow ? 12 : -12);
		checkpointY = aimY;
		sendEvent(7);
	}

	/**
	 * True when any bit of mask is set in the tile holding pixel (gx, gy); callers here pass 2,
	 * the solid bit.
	 */
	public static final boolean isBlocked(final int gx, final int gy, final int mask)
	{
		final int cellIndex = mapIndexAt(gx, gy);
		return (tileData[cellIndex] & mask) > 0;
	}

	public static final boolean isBlockedBelow()
	{
		final int probeY;

		// When attacking and dashing the probe row is 8 pixels under the box's bottom edge,
		// otherwise 8 pixels above its top.
		probeY = (attacking && dashing ? targetY + hitHeight + 8 : targetY - 8);

		final int leftAtProbe = mapIndexAt(targetX, probeY);
		final int rightAtProbe = mapIndexAt(targetX + hitWidth - 1, probeY);

		// Testing the left cell, its right neighbour and the right-edge cell covers every cell of
		// a box spanning up to three cells.
		return ((tileData[leftAtProbe] & 2) > 0)
				|| ((tileData[leftAtProbe + 1] & 2) > 0)
				|| ((tileData[rightAtProbe] & 2) > 0);
	}

	/**
	 * Checks the pressed attack against the unlocked moves and, on a match, knocks out the focused enemy.
	 */
	public final void updateEnemies()
	{
		boolean punchHit = false;
		boolean throwHit = false;

		// Punch input comes from facingRight2 when facing right and from attackHeld otherwise.
		final boolean punchHeld = (facingRight ? facingRight2 : attackHeld);
		final boolean dashFlag = dashHeld;
		final boolean spidersenseFlag = gameOver2;

		// Only the punch slot on the facing side can open; the other is forced false.
		if (attacking2)
		{
			unlocked[1] = unlockedFlags[6];
			unlocked[2] = unlockedFlags[4];
			unlocked[4] = (facingRight && unlockedFlags[5]);
			unlocked[3] = ((!facingRight) && unlockedFlags[5]);

		}

		punchHit = (punchHeld && (unlocked[3] || unlocked[4]));

		throwHit = (dashFlag && unlocked[2]);

		boolean spidersenseHit = spidersenseFlag && unlocked[1];
		// The hits are merged, so the branch below is chosen by which input is held, in a fixed
		// order, not by which unlock matched.
		punchHit = punchHit || throwHit || spidersenseHit;

		if (attacking2 && punchHit)
		{
			enemyAlive[focusIndex] = false;
			ammoCount = ammoCount + 1;
			// State 2 when the enemy is to the player's right, 0 otherwise.
			enemyState[focusIndex] = (short) ((playerX < enemyX[focusIndex]) ? 2 : 0);
			// Hard mode applies effect 80 instead of 40, checks dashHeld before gameOver2, and for
			// those two opens a 38 by 38 grab box on the focused enemy.
			if (hardMode)
			{
				alerted = true;
				applyEffect(focusIndex, 80);
				if (punchHeld)
				{
					setFrame(53);
					setState(focusIndex, 40);
					return;
				}
				if (dashFlag)
				{
					setFrame(54);
					setState(focusIndex, 42);
					strikeStarted = true;
					canAttack = true;
					grabWidth = 38;
					grabHeight = 38;
					activeIndex = focusIndex;
					return;
				}
				if (spidersenseFlag)
				{
					animId = 52;
					setFrame(51);
					setState(focusIndex, 34);
					strikeStarted = true;
					canAttack = true;
					grabWidth = 38;
					grabHeight = 38;
					activeIndex = focusIndex;
					return;
				}
			}
			else
			{
				applyEffect(focusIndex, 40);
				if (punchHeld)
				{
					animId = 33;
					setFrame(32);
					setState(focusIndex, 39);
					return;
				}
				if (spidersenseFlag)
				{
					animId = 12;
					setFrame(51);
					setState(focusIndex, 33);
					return;
				}
				if (dashFlag)
				{
					animId = 29;
					setFrame(28);
					setState(focusIndex, 41);
				}
			}
		}
	}

	/**
	 * Opens a text popup centred on the player, or on the target box when the player is not in frame 48.
	 */
	public final void showPopup(final int textId)
	{
		final int screenX;
		final int screenY;

		// Frame 48 anchors on the player; any other frame uses the centre of the target box, both
		// shifted into screen space by the camera.
		if (animFrame == 48)
		{
			screenX = playerX - cameraX;
			screenY = playerY - cameraY;
		}
		else
		{
			screenX = targetX + (hitWidth >> 1) - cameraX;
			screenY = targetY + (hitHeight >> 1) - cameraY;
		}
		popupShown = true;
		popupState = 1;
		// The box reaches 30 pixels left, right and up but only 20 down; a centre of (100, 80)
		// gives 70, 50, 130, 100.
		popupLeft = screenX - 30;
		popupTop = screenY - 30;
		popupRight = screenX + 30;
		popupBottom = screenY + 20;
		panX = 0;
		panY = 0;
		panEndX = viewWidth;
		panEndY = viewHeight;
		statusText = getText(textId);
	}

	/**
	 * Each branch sets animId one above the frame it passes to setFrame. A negative focusIndex is
	 * tested first, so cellSprite is never read at -1. A non-negative bestTimeA, or being active
	 * on a moving platform while not climbing, gives frame 32; then a non-negative bestTimeB gives
	 * 72, busy or canAttack gives 38, and only the last case resets canMove and both indices.
	 */
	public final void chooseIdleAction()
	{
		attacking = false;
		if ((focusIndex < 0) || isAnimFrameRange(cellSprite[focusIndex]) || (cellSprite[focusIndex] == 43))
		{
			if ((bestTimeA < 0) && (!active || !onMovingPlatform || isClimbing()))
			{
				if (!(bestTimeB < 0))
				{
					animId = 73;
					setFrame(72);
				}
				else
				{
					if ((busy) || (canAttack))
					{
						setFrame(38);
						animId = 39;
					}
					else
					{
						canMove = false;
						activeIndex = -1;
						exitIndex = -1;
						animId = 24;
						setFrame(23);
					}
				}
			}
			else
			{
				animId = 33;
				setFrame(32);
			}
		}
		else
		{
			setFrame(38);
			animId = 39;
		}
	}

	/**
	 * Setting both attacking and dashing makes isBlockedBelow probe under the box instead of above
	 * it.
	 */
	public final void startDash()
	{
		attacking = true;
		dashing = true;
		flags |= 1;
		setFrame(2);
	}

	/**
	 * Scans sideways for a wall to stop beside, then upward for a ceiling above that spot.
	 */
	public static final void computeLanding()
	{
		int idx = mapIndexAt(targetX + baseOffset, targetY);
		int edgeX = ceilingX;
		// Index and pixel edge advance together, one cell and 16 pixels per sample, for at most
		// four samples.
		int samplesLeft = 4;

		// With no wall in range the checkpoint lands 48 pixels past ceilingX.
		checkpointX = edgeX + (facingRight ? 48 : -48);

		for (; (samplesLeft > 0) && (idx >= 0); idx += (facingRight ? 1 : -1), samplesLeft--)
		{
			if (((tileData[idx] & 2) != 0))
			{
				// Facing right with ceilingX 100 and a wall at the second sample gives edgeX 116
				// and checkpointX 108.
				checkpointX = edgeX + (facingRight ? -8 : 24);
				break;
			}
			edgeX += (facingRight ? 16 : -16);
		}

		int upIdx = mapIndexAt(checkpointX, targetY);
		int edgeY = groundY;

		// Default is 160 pixels up, clamped at 0.
		checkpointY = Math.max(0, targetY - 160);

		// Walks up a row at a time while less than 160 pixels up; index 0 is never tested. With
		// targetY and groundY both 300 it checks edgeY 300 down to 156, ten rows, and without a
		// hit keeps 140.
		for (; (upIdx > 0) && (targetY - edgeY < 160); edgeY -= 16, upIdx -= rowStride)
		{
			if (((tileData[upIdx] & 2) != 0))
			{
				// Places the checkpoint just under the first solid cell found.
				checkpointY = edgeY + 16;
				return;
			}
		}
	}

	public static final void randomizeFlags()
	{
		for (int i = 4; i <= 6; i++)
		{
			unlockedFlags[i] = false;
		}

		// nextInt() & 3 gives 0 to 3; subtracting 1 and taking abs gives 1, 0, 1 or 2, so flag 5
		// is set half the time and flags 4 and 6 a quarter each.
		int index = (random.nextInt() & 0x03) - 1;

		index = Math.abs(index);

		final int targetIndex = 4 + index;

		unlockedFlags[targetIndex] = true;
	}
}
