/*
 * Draws and updates the play screen, with the updating done in updateMonsters. Everything lives in
 * static parallel arrays indexed by slot, with a count field per array group giving how many slots
 * are live. updateMonsters runs first in a frame: it moves every actor near the view, resolves
 * wall and floor probes, changes actor states through setMonsterState, and refills the pending
 * marker queue and tremor. The paint methods then only read that state. Each one subtracts
 * cameraX3 and cameraY3 from world positions, and most skip objects outside the view through
 * inHitArea or hitsCamera.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
  public static int frameDelta;
  public static int lives;
  public static boolean ready;
  public static boolean dirty;
  public static boolean backPressed;
  public static boolean inputLocked2;
  public static boolean charged;
  public static boolean modeFlag;
  public static boolean stateFlag;
  public static boolean eventFlag;
  public static boolean toggleFlag;
  public static boolean optionFlag;
  public static int screenWidth = 176;
  public static int screenHeight = 208;
  public String[] languageNames = {
      "ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"
  };
  public String[] languageLabels = {
      "ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"
  };
  public String[] languageFiles = {
      "EN.utf", "FR.utf", "IT.utf", "DE.utf", "ES.utf", "PO.utf"
  };
  /**
   * Derived once from the initial screen size, so changing screenHeight later does not update it
   * (208 >> 1 gives 104).
   */
  public static int halfScreenHeight = screenHeight >> 1;
  public static int viewWidth = screenWidth;
  public static int viewHeight = screenHeight - 20;
  public static final int[] menuIconIds = {
      18432, 18433
  };
  public static int levelIndex;
  public static int menuSelection;
  public static int attemptCount;
  public static int stage;
  /**
   * Half the view width plus a sixteenth of it: 176 gives 88 + 11 = 99.
   */
  public static final int rightBound = (viewWidth >> 1) + (viewWidth >> 4);
  public static int cameraX3;
  public static int cameraY3;
  public static int bestTime;
  public static int currentStage = 1;
  public static int minY;
  public static int minX;
  public static int maxX;
  public static Sprite[] iconSprites;
  public static Sprite[] bossSprites2;
  public static Sprite[] effectSprites;
  public static Sprite[] debrisSprites;
  public static Sprite[] blockSprites;
  public static Sprite[] effectSprites2;
  public static Sprite[] coinSprites;
  public static Sprite[] bossFrames;
  public static Sprite[] enemyFrames;
  public static Sprite[] pickupSprites;
  public static Sprite[] pickupFrames;
  public static Sprite[] hazardSprites;
  public static boolean blockVisible;
  public static int blockCol;
  public static int blockRow;
  public static int blockLayer;
  public static int blockFrame;
  public static boolean cooldownActive;
  public static int cooldownTimer;
  public static int animState;
  public static int energy;
  public static int playerX;
  public static int playerY;
  public static int targetX;
  public static int targetY;
  public static int hitWidth;
  public static int hitHeight;
  public static int animId;
  public static int flags;
  public static Sprite[] activeSheet;
  public static int facingTargetIndex;
  public static int rangeTargetIndex;
  public static int activeIndex;
  public static int exitIndex;
  public static boolean canMove;
  public static boolean busy;
  public static boolean facingNow;
  public static int aimX;
  public static int aimY;
  public static int anchorX;
  public static int anchorY;
  /**
   * Queue of boundary markers rebuilt every update and drawn by paintProjectiles. Its parallel
   * arrays hold 8 slots.
   */
  public static int pendingCount = 0;
  public static byte[] pendingKind = new byte[8];
  public static short[] pendingX = new short[8];
  public static short[] pendingY = new short[8];
  public static byte[] pendingDir = new byte[8];
  public static int cellCount;
  public static short[] enemyIds;
  public static byte[] cellType;
  public static byte[] cellKind;
  public static byte[] cellSprite;
  public static short[] cellHealth;
  public static short[] cellMaxHealth;
  public static short[] enemyX;
  public static short[] posY;
  public static short[] enemyState;
  public static int enemyCount;
  public static byte[] bulletKinds;
  public static short[] bulletXs;
  public static short[] bulletVxs;
  public static short[] bulletVys;
  public static boolean[] bulletHits;
  public static short[] extraKinds;
  public static short[] itemGroupX;
  public static short[] itemFlags;
  public static int debrisCount;
  public static short[] debrisKind;
  public static short[] debrisX;
  public static short[] debrisY;
  public static int enemyCount3;
  public static short[] enemyKind;
  public static short[] enemyX3;
  public static short[] enemyY;
  public static Sprite[] eventA;
  public static Sprite[] archerSprites;
  public static Sprite[] batSprites;
  public static Sprite[] bruteSprites;
  public static int foregroundOffset;
  public static short[] actorIds;
  public static byte[] actorKinds;
  public static byte[] actorFlags;
  public static boolean[] actorAlive;
  public static boolean[] actorSolid;
  public static short[] actorX;
  public static short[] actorY;
  public static short[] actorHitX;
  public static short[] actorHitY;
  public static short[] actorLinks;
  public static int tremor;
  public static int groundY;
  public static boolean facingLeft;
  public static boolean cheatEnabled;
  public static boolean canAttack;
  public static int grabX;
  public static int grabY;
  public static int grabWidth;
  public static int grabHeight;
  public static int alarmTimer;
  public static int remainingEnemies;
  public static boolean hardMode;
  public static boolean[] unlocked = new boolean[6];
  public static boolean[] unlockedFlags = new boolean[7];
  public static int bonusA;
  public static short[] offsets = new short[4];
  public static boolean alertShown;
  public static final int[] dayPaletteA;
  public static final int[] dayPaletteB;
  public static final int[] lockPaletteB;
  public static final int[] nightPaletteA;
  public static final int[] nightPaletteB;
  public static boolean bossTriggered;
  public static String statusText;
  public static String clockText;
  public static int lastSecond;
  public static int commandPrimary;
  public static int bottomHintId;
  public static StringBuffer textBuffer;

  /**
   * The sprite is drawn at blockRow on the x axis and blockLayer on the y axis, both shifted by
   * the camera.
   */
  public final void paintBlocks(Graphics graphics) {
    if (blockVisible)
      drawSprites(graphics, blockSprites, blockCol, blockRow - cameraX3, blockLayer - cameraY3, blockFrame);
  }

  /**
   * The boss overlay is drawn at the player position, and only while animState is 56.
   */
  public final void paintBoss(Graphics graphics) {
    if (animState == 56)
      drawSprites(graphics, bossSprites2, 6, playerX - cameraX3, playerY - cameraY3, flags);
  }

  /**
   * Converts world coordinates to screen coordinates and lifts the point 45 px. It then draws a 3
   * px wide red bar 8 px tall with a 2 px block below it, so the mark sits well above the object.
   */
  public static final void drawMarker(Graphics graphics, int x, int y) {
    graphics.setColor(0xff0000);
    x -= cameraX3;
    y -= cameraY3;
    y -= 45;
    graphics.fillRect(x - 3, y - 10, 3, 2);
    graphics.fillRect(x - 3, y - 20, 3, 8);
  }

  /**
   * The aim icon at aimX, aimY shows only while busy, and facingNow picks transform 0 or 2 for it.
   */
  public final void paintHeroes(Graphics graphics) {
    int shownX = playerX - cameraX3;
    drawSprites(graphics, activeSheet, 5, shownX, playerY - cameraY3, flags);
    if (busy) {
      if (facingNow)
        drawSprites(graphics, iconSprites, 7, aimX - cameraX3, aimY - cameraY3, 0);
      else
        drawSprites(graphics, iconSprites, 7, aimX - cameraX3, aimY - cameraY3, 2);
    }
  }

  public static final void paintGauge(Graphics graphics) {
    // Maps energy to the 98 px span from x 42 to 140, so 1024 fills the bar: 512 gives 512 * 98 >>
    // 10 = 49 px.
    int filledWidth = energy * 98 >> 10;
    int[] paletteA = hardMode ? nightPaletteA : dayPaletteA;
    // The empty part goes from the fill edge to x 140, one line per row for the 10 rows of palette
    // A.
    for (int i = 0; i < 10; i++) {
      graphics.setColor(paletteA[i]);
      graphics.drawLine(42 + filledWidth, Hud.barTop + i, 140, Hud.barTop + i);
    }
    int z = cooldownTimer;
    // the filled part blinks while the cooldown is active
    int blink = z >> 7 & 1;
    int[] paletteB;
    if (!cooldownActive || blink <= 0)
      paletteB = hardMode ? nightPaletteB : dayPaletteB;
    else
      paletteB = lockPaletteB;
    // The filled part is drawn over x 42 to 42 + filledWidth with palette B. At zero energy each
    // line is a single point.
    for (int i = 0; i < 10; i++) {
      graphics.setColor(paletteB[i]);
      graphics.drawLine(42, Hud.barTop + i, 42 + filledWidth, Hud.barTop + i);
    }
  }

  /**
   * Draws the line, then two offset copies in a second colour. The flag argument is replaced by a
   * slope test: a steep line (dy > dx) gets copies ending 1 px left and 2 px right, and a shallow
   * one gets copies ending 1 px up and 2 px down.
   */
  public static final void drawShadowLine(Graphics graphics, int x1, int y1, int x2, int y2, boolean flag) {
    int dx = Math.abs(x2 - x1);
    int dy = Math.abs(y2 - y1);
    flag = dy > dx;
    int lineColor = (14211288);
    graphics.setColor(lineColor);
    graphics.drawLine(x1, y1, x2, y2);
    graphics.setColor(12632256);
    if (flag) {
      graphics.drawLine(x1, y1, x2 - 1, y2);
      graphics.drawLine(x1, y1, x2 + 2, y2);
      return;
    }
    graphics.drawLine(x1, y1, x2, y2 - 1);
    graphics.drawLine(x1, y1, x2, y2 + 2);
  }

  public static final void paintProjectiles(Graphics graphics) {
    // Walks the queue from the last entry down and shakes each marker by tremor. Kind 0 never
    // moves on x and kind 2 never moves on y. Direction bit 2 sends x +tremor and bit 1 sends y
    // -tremor, otherwise the sign is reversed.
    for (int i = pendingCount - 1; i >= 0; i--) {
      byte kind = pendingKind[i];
      byte dir = pendingDir[i];
      int x = pendingX[i];
      int y = pendingY[i];
      byte pivot = 0;
      if (kind != 0) {
        if ((dir & 2) > 0) {
          x += tremor;
        } else
          x -= tremor;
      }
      if (kind != 2) {
        if ((dir & 1) > 0) {
          y -= tremor;
        } else
          y += tremor;
      }
      // uiMode is set only for this one draw and cleared again, so other sprite draws keep the
      // normal mode.
      Sprite.uiMode = true;
      effectSprites[kind + pivot].draw(graphics, x, y, dir);
      Sprite.uiMode = false;
    }
  }

  /**
   * Per-frame actor pass, run before painting. It clears the facing and range targets and the
   * marker queue. It also finds the nearest live, solid kind-9 actor by Manhattan distance, and at
   * the end queues a marker for it when alertShown is off.
   */
  public final void updateMonsters() {
    facingTargetIndex = -1;
    rangeTargetIndex = -1;
    pendingCount = 0;
    // Gives a triangle wave from 0 to 4 driven by lives: lives = 384 gives (3 & 7) - 4 = -1, so
    // tremor is 1.
    tremor = (byte) Math.abs((lives >> 7 & 7) - 4);
    int minDist = Integer.MAX_VALUE;
    int closest = -1;
    // Iterates from foregroundOffset - 1 down to 0, so only the first foregroundOffset actors are
    // processed.
    for (int i = foregroundOffset - 1; i >= 0; i--) {
      if (actorKinds[i] == 9 && actorSolid[i] && actorFlags[i] != 5) {
        int dist = Math.abs(actorX[i] - playerX) + Math.abs(actorY[i] - playerY);
        if (minDist > dist) {
          minDist = dist;
          closest = i;
        }
      }
      if (inHitArea(actorX[i], actorY[i])) {
        if (hardMode && !alertShown && actorSolid[i] && actorFlags[i] != 5)
          queueBoundary(actorX[i], actorY[i]);
        short xFix = actorHitX[i];
        int by = actorHitY[i];
        boolean hitWall = !isPassable(actorIds[i], frameDelta);
        // Actors flagged alive move by -speedX, the rest by +speedX. The step is cut so the actor
        // lands exactly on minX or maxX rather than past it.
        int v = actorAlive[i] ? -speedX : speedX;
        int gravity = this.speedY;
        if (actorX[i] + v > maxX)
          v = maxX - actorX[i];
        if (actorX[i] + v < minX)
          v = minX - actorX[i];
        // A blocked actor reacts by state. State 1 becomes 2. State 3 with no link becomes 0 on
        // stage 14 and 4 elsewhere, and the loop skips to the next actor. State 4 is counted as
        // defeated and set to 5.
        if (hitWall) {
          if (actorFlags[i] == 1) {
            setMonsterState(i, 2);
          } else if (actorFlags[i] == 3 && actorLinks[i] < 0) {
            facingTargetIndex = -1;
            rangeTargetIndex = -1;
            setMonsterState(i, currentStage == 14 ? 0 : 4);
            continue;
          } else if (actorFlags[i] == 4) {
            if (hardMode) {
              spawnProjectile(actorX[i], actorY[i], 0, 0, (byte) 0);
              takeDamage(-levelIndex, false, true);
            }
            // Defeat bookkeeping. The bonus goes up and remainingEnemies goes down. For kind 9,
            // alarmTimer also drops, and the counter text is rebuilt as 6 - alarmTimer out of 6:
            // going from 6 to 5 reads 1 / 6.
            bonusA++;
            setMonsterState(i, 5);
            remainingEnemies--;
            if (actorKinds[i] == 9) {
              alarmTimer--;
              showMessage(getText(160), 6 - alarmTimer, 6);
              clearLog();
              textBuffer.append(getText(160)).append(6 - alarmTimer).append(" / ").append(6);
              statusText = textBuffer.toString();
            }
            // Clearing exitIndex and canAttack ends any grab in progress when an actor is
            // defeated.
            exitIndex = -1;
            canAttack = false;
            cheatEnabled = false;
            continue;
          }
        }
        // State 5 is finished, so it is never moved or checked again.
        if (actorFlags[i] == 5)
          continue;
        if (v != 0) {
          // The horizontal probe starts 16 px outside the 30 px hit box on the side of travel. Any
          // hit at or past the start cancels the step.
          int px = v > 0 ? xFix + 30 + 16 : xFix - 16;
          int py = by;
          if (traceRay(px, py, v, 0, 2, false, true, 30) >= 0)
            v = 0;
        }
        if (gravity != 0) {
          // Falling actors probe from the bottom of the box (by + 30) and rising ones probe from
          // the top. A state-2 actor that lands snaps to groundY, changes state and resets the
          // camera delay. Any other actor just stops.
          int probeY = gravity > 0 ? by + 30 : by;
          if (traceRay(xFix, probeY, 0, gravity, 4, true, true, 30) > 0) {
            if (actorFlags[i] == 2) {
              setMonsterState(i, currentStage == 14 ? 3 : 4);
              gravity = groundY - actorY[i];
              setCameraDelay(0);
            } else
              gravity = 0;
          }
        }
        actorX[i] += v;
        actorY[i] += gravity;
        // The hit box is always the 30 x 30 square centred on x and ending at y.
        actorHitX[i] = (short) (actorX[i] - 15);
        actorHitY[i] = (short) (actorY[i] - 30);
        // While grabbing, the grab rectangle follows the held actor. Holding one on the side the
        // player is facing sets cheatEnabled.
        if (canAttack && i == exitIndex) {
          grabX = actorHitX[i];
          grabY = actorHitY[i];
          if (facingLeft && actorX[i] > playerX || !facingLeft && actorX[i] < playerX)
            cheatEnabled = true;
        }
        if (actorX[i] < minX)
          actorX[i] = (short) minX;
        else if (actorX[i] > maxX)
          actorX[i] = (short) maxX;
        if (actorY[i] < minY)
          actorY[i] = (short) minY;
        // An actor in state 1 becomes the anchor, 15 px below the top of its hit box.
        if (actorFlags[i] == 1) {
          anchorX = actorX[i];
          anchorY = actorHitY[i] + 15;
        }
        // Once alertShown is set, the whole update stops here, so later actors are not moved this
        // frame.
        if (alertShown)
          return;
        if (actorFlags[i] != 4 && actorFlags[i] != 3) {
          // A held actor hitting another solid actor takes that one out. The exceptions are when
          // the active cell sprite is 29 or 43.
          if (canAttack && actorSolid[i] && exitIndex != i && activeIndex >= 0 && cellSprite[activeIndex] != 29
              && cellSprite[activeIndex] != 43
              && rectsOverlap(actorHitX[i], actorHitY[i], 30, 30, grabX, grabY, grabWidth, grabHeight)) {
            setMonsterState(i, currentStage == 14 ? 3 : 4);
          } else if ((hardMode || currentStage == 14) && actorSolid[i]
              || !hardMode && currentStage == 5 && actorKinds[i] == 9) {
            // On ordinary stages, clicking the aim point onto a non-kind-9 actor starts a grab.
            // This only happens when canMove allows it, and it records the actor as exitIndex.
            if (currentStage != 14 && actorKinds[i] != 9 && busy && !canAttack
                && rectsOverlap(actorHitX[i], actorHitY[i], 30, 30, aimX, aimY, 1, 1)) {
              if (canMove) {
                busy = false;
                exitIndex = i;
                anchorX = actorX[i];
                grabX = actorHitX[i];
                grabY = actorHitY[i];
              }
            } else {
              int shootX = actorX[i];
              int shootY = actorY[i];
              // Records only one of the two target kinds per actor: facing takes priority over
              // in-range. The last actor visited wins, which is the lowest index.
              if (isFacingTarget(shootX, shootY))
                facingTargetIndex = i;
              else if (isInRangeX(shootX, shootY))
                rangeTargetIndex = i;
              // With unlock 0 and animState 20, contact snaps the player onto the actor, sets
              // frame 21 and animId 14, and removes the actor. animState 15 removes an actor on
              // contact without moving the player.
              if (unlockedFlags[0] && animState == 20) {
                if (rectsOverlap(targetX, targetY, hitWidth, hitHeight << 1, actorHitX[i], actorHitY[i], 30,
                  30)) {
                  setFrame(21);
                  animId = 14;
                  setPlayerX(actorX[i]);
                  setPlayerY(actorY[i]);
                  setMonsterState(i, currentStage == 14 ? 3 : 4);
                  updateHitBox();
                  continue;
                }
              } else if (animState == 15 && rectsOverlap(targetX, targetY, hitWidth, hitHeight << 1, shootX, shootY, 1,
                  1)) {
                setMonsterState(i, currentStage == 14 ? 3 : 4);
                continue;
              }
              // An actor inside a 38 x 304 area around the target while isInteractive holds sets
              // unlocked[2].
              if (unlockedFlags[0] && isInteractive() && rectsOverlap(targetX, targetY, 38, 304,
                shootX, shootY, 1, 1))
                unlocked[2] = true;
            }
          }
        }
      }
    }
    if (!alertShown && closest >= 0) {
      queueBoundary(actorX[closest], actorY[closest]);
    }
  }

  /**
   * Stores the new state, then tells the actor's animation about it. Kinds 4, 7, 8 and 9 each pass
   * their own constant. Kinds with no case are only stored.
   */
  public final void setMonsterState(int index, int dir) {
    actorFlags[index] = (byte) dir;
    switch (actorKinds[index]) {
      case 4:
        damage(actorIds[index], 6144, dir);
        break;
      case 7:
        damage(actorIds[index], 6145, dir);
        break;
      case 8:
        damage(actorIds[index], 6146, dir);
        break;
      case 9:
        damage(actorIds[index], 6147, dir);
        break;
    }
    // On stage 14, only a kind-7 actor entering state 3 reacts: it fires event 8, marks the boss
    // triggered and spawns a projectile at its hit-box centre. On other stages, state 4 fires
    // event 13, 8 or 14 by kind, and kind 4 also delays the camera by 2000.
    if (currentStage == 14) {
      if (actorKinds[index] == 7 && dir == 3) {
        bossTriggered = true;
        sendEvent(8);
        spawnProjectile(actorHitX[index] + 15, actorHitY[index] + 15, 0, 0, (byte) 3);
      }
    } else
      if (dir == 4) {
        switch (actorKinds[index]) {
          case 0:
          case 3:
          case 4:
          case 8:
            if (actorKinds[index] == 4)
              setCameraDelay(2000);
            sendEvent(13);
            return;
          case 1:
          case 2:
          case 5:
          case 6:
          case 7:
            sendEvent(8);
            break;
          case 9:
            sendEvent(14);
            return;
        }
      }
  }

  public final void paintMonsters(Graphics graphics, int fromIndex, int toIndex) {
    // Markers bob 10 to 14 px above the 32 px offset, following tremor.
    byte pulseOffset = (byte) (tremor + 10);
    for (int i = fromIndex; i < toIndex; i++) {
      if (inHitArea(actorX[i], actorY[i])) {
        int shownX = actorX[i] - cameraX3;
        int shownY = actorY[i] - cameraY3;
        // Only kinds 4, 7, 8 and 9 have a sheet, so any other kind reaches drawSprites with null.
        Sprite[] spriteSet = null;
        switch (actorKinds[i]) {
          case 4:
            spriteSet = eventA;
            break;
          case 7:
            spriteSet = archerSprites;
            break;
          case 8:
            spriteSet = batSprites;
            break;
          case 9:
            spriteSet = bruteSprites;
            break;
        }
        drawSprites(graphics, spriteSet, actorIds[i], shownX, shownY, 0);
        Sprite.uiMode = true;
        shownY -= 32;
        // Finished or defeated actors and the alert state get no marker. uiMode stays on until the
        // loop ends.
        if (alertShown || actorFlags[i] == 5 || actorFlags[i] == 4)
          continue;
        // marked keeps the general hard-mode marker from stacking on a stage-specific one. The
        // stage 13, 14 and 5 checks can still each draw one.
        boolean marked = false;
        if (currentStage == 13 && actorKinds[i] == 8) {
          effectSprites[3].draw(graphics, shownX, shownY - pulseOffset, 1);
          marked = true;
        }
        if (currentStage == 14 && actorSolid[i]) {
          effectSprites[3].draw(graphics, shownX, shownY - pulseOffset, 1);
          marked = true;
        }
        if (currentStage == 5 && (actorKinds[i] == 9 || hardMode && actorSolid[i])) {
          effectSprites[3].draw(graphics, shownX, shownY - pulseOffset, 1);
          marked = true;
        }
        if (!marked && hardMode && actorSolid[i])
          effectSprites[3].draw(graphics, shownX, shownY - pulseOffset, 1);
      }
    }
    Sprite.uiMode = false;
  }

  /**
   * Draws in reverse slot order. Each sprite is culled against the camera using its offset bounds,
   * not its anchor.
   */
  public static final void paintDebris(Graphics graphics) {
    Sprite sprite = null;
    short worldX = 0;
    short worldY = 0;
    for (int i = debrisCount - 1; i >= 0; i--) {
      sprite = debrisSprites[debrisKind[i]];
      worldX = debrisX[i];
      worldY = debrisY[i];
      if (hitsCamera(worldX + sprite.offsetX, worldY + sprite.offsetY, sprite.width, sprite.height))
        sprite.draw(graphics, worldX - cameraX3, worldY - cameraY3, 0);
    }
  }

  /**
   * Same culling as paintDebris, but for the enemyCount3 group with effectSprites2.
   */
  public final void paintEnemies(Graphics graphics) {
    Sprite sprite = null;
    short worldX = 0;
    short worldY = 0;
    for (int i = enemyCount3 - 1; i >= 0; i--) {
      sprite = effectSprites2[enemyKind[i]];
      worldX = enemyX3[i];
      worldY = enemyY[i];
      if (hitsCamera(worldX + sprite.offsetX, worldY + sprite.offsetY, sprite.width, sprite.height))
        sprite.draw(graphics, worldX - cameraX3, worldY - cameraY3, 0);
    }
  }

  /**
   * Draws slots fromIndex up to toIndex - 1, using itemGroupX as x, itemFlags as y and extraKinds
   * as the frame.
   */
  public final void paintWebs(Graphics graphics, int fromIndex, int toIndex) {
    short worldX = 0;
    short worldY = 0;
    for (int i = fromIndex; i < toIndex; i++) {
      worldX = itemGroupX[i];
      worldY = itemFlags[i];
      if (inHitArea(worldX, worldY))
        drawSprites(graphics, hazardSprites, extraKinds[i], worldX - cameraX3, worldY - cameraY3, 0);
    }
  }

  /**
   * The bar sits 49 px above y, 38 px wide inside a black outline. For example, 50 of 100 fills 19
   * px. A maxEnergy of 0 throws ArithmeticException from the integer division.
   */
  public static final void drawHealthBar(Graphics graphics, int energy, int maxEnergy, int x, int y) {
    graphics.setColor(0);
    graphics.drawRect(x - 19 - 1, y -= 49, 39, 3);
    int middleWidth = energy * 38 / maxEnergy;
    graphics.setColor(0xff0000);
    graphics.fillRect(x - 19, y + 1, middleWidth, 2);
  }

  public final void drawWrappedText(Graphics graphics, int x, int y, int i) {
    setTextFont(16);
    
    String s2 = null;
    int length = statusText.length();
    int lenTxt = length * 5;
    System.out.println(new StringBuffer().append("Lengt: ").append(lenTxt)
                                         .toString());
    if (lenTxt > screenWidth) {
      s2 = null;
      s2 = statusText.substring(0, 22);
      drawText(graphics, s2, x, y, i);
      System.out.println(new StringBuffer().append("String: ").append(s2)
                                           .toString());
      s2 = statusText.substring(22, length);
      drawText(graphics, s2, x, y + 10, i);
      System.out.println(new StringBuffer().append("String: ").append(s2)
                                           .toString());
    } else
      drawText(graphics, statusText, x, y, i);
  }

  /**
   * Converts elapsed units to seconds (i * 66 >> 16, so 60000 gives 60), then takes minutes with *
   * 1093 >> 16, which is close to dividing by 60. For example, 125 seconds gives 2 minutes and 5
   * seconds, shown with a leading zero. The text is rebuilt only when the second changes.
   */
  public final void updateClock(int i) {
    // fixed-point scaling to whole seconds, then to minutes
    int total = i * 66 >> 16;
    if (lastSecond != total) {
      int m = total * 1093 >> 16;
      int sec = total - m * 60;
      lastSecond = total;
      clearLog();
      if (sec < 10)
        clockText = textBuffer.append(m).append(getText(88)).append("0").append(sec).toString();
      else
        clockText = textBuffer.append(m).append(getText(88)).append(sec).toString();
    }
  }

  public final void paintPickups(Graphics graphics) {
    short worldX = 0;
    short worldY = 0;
    int shownX = 0;
    int shownY = 0;
    byte spriteId = 0;
    byte actionId = 0;
    Sprite[] spriteSet = null;
    // spriteSet is declared outside the loop, so a cellType other than 0, 1 or 2 reuses the
    // previous slot's sheet. If that happens on the first slot, the sheet is null.
    for (int i = cellCount - 1; i >= 0; i--) {
      switch (cellType[i]) {
        case 0:
          spriteSet = coinSprites;
          break;
        case 1:
          spriteSet = bossFrames;
          break;
        case 2:
          spriteSet = enemyFrames;
          break;
      }
      worldX = enemyX[i];
      worldY = posY[i];
      shownX = worldX - cameraX3;
      shownY = worldY - cameraY3;
      spriteId = cellSprite[i];
      actionId = cellKind[i];
      if (inHitArea(worldX, worldY)) {
        drawSprites(graphics, spriteSet, enemyIds[i], shownX, shownY, enemyState[i]);
        // Cells with an action kind from 2 to 6 get the raised marker from drawMarker.
        if (actionId >= 2 && actionId <= 6)
          drawMarker(graphics, worldX, worldY);
        if (spriteId == 17 || spriteId == 31 || spriteId == 47) {
          iconSprites[245].draw(graphics, shownX, shownY, 0);
        }
        // Sprite 40 shows an extra icon at offsets[1], offsets[2] only while isBlockTouching
        // reports contact.
        if (spriteId == 40 && isBlockTouching(i)) {
          iconSprites[267].draw(graphics, shownX + offsets[1], shownY + offsets[2], 0);
        }
        // Health bars are shown only on stage 17 and hidden while the alert is up.
        if (stage == 17 && !alertShown)
          drawHealthBar(graphics, cellHealth[i], cellMaxHealth[i], shownX, shownY);
      }
    }
  }

  public final void paintTraps(Graphics graphics) {
    Sprite[] spriteSet = null;
    short worldX = 0;
    short worldY = 0;
    // bulletVxs and bulletVys are used as the position, bulletXs as the frame, and bulletHits
    // picks transform 0 or 2.
    for (int i = enemyCount - 1; i >= 0; i--)
      if (inHitArea(bulletVxs[i], bulletVys[i])) {
        switch (bulletKinds[i]) {
          case 0:
            spriteSet = pickupSprites;
            break;
          case 1:
            spriteSet = pickupFrames;
            break;
        }
        worldX = bulletVxs[i];
        worldY = bulletVys[i];
        drawSprites(graphics, spriteSet, bulletXs[i], worldX - cameraX3, worldY - cameraY3,
          bulletHits[i] ? 0 : 2);
      }
  }

  public final void paintHints(Graphics graphics) {
    // Removes the vertical translation so the hints stay 15 px above the screen bottom whatever
    // the scroll. It is restored afterwards.
    int originY = graphics.getTranslateY();
    graphics.translate(0, -originY);
    setTextFont(16);
    if (bottomHintId >= 0)
      drawText(graphics, getText(bottomHintId), 4, screenHeight - 15, 20);
    if (commandPrimary >= 0)
      drawText(graphics, getText(commandPrimary), Hud.fontId, screenHeight - 15, 24);
    graphics.translate(0, originY);
  }

  /**
   * Paints black 36 px bands at the top and bottom with a coloured edge line on each. Stage 17
   * ends the lower band at viewHeight, otherwise at screenHeight. The translation is reset and not
   * restored, so drawing after this call uses screen coordinates.
   */
  public static final void paintHud(Graphics graphics) {
    boolean scrollLevel = stage == 17;
    int originX = graphics.getTranslateX();
    int originY = graphics.getTranslateY();
    graphics.translate(-originX, -originY);
    graphics.setColor(0);
    graphics.fillRect(0, 0, viewWidth, 36);
    graphics.fillRect(0, (scrollLevel ? viewHeight : screenHeight) - 36, viewWidth, 36);
    graphics.setColor(5465716);
    graphics.drawLine(0, 36, viewWidth, 36);
    graphics.drawLine(0, (scrollLevel ? viewHeight : screenHeight) - 36, viewWidth, (scrollLevel ? viewHeight : screenHeight)
      - 36);
  }
}
