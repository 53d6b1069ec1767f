/*
 * Moves each enemy by one frame and lets it shoot. update picks a movement routine from the
 * actor's behavior code: idle, bounce, patrol, chase, random walk, straight or arcing shot, or a
 * one-off animation. Each routine ends by calling Actor.animate. Shooting draws on a shared pool
 * of six shot actors, whose behavior codes 8 and 9 are handled by the same switch. canMove, isFree
 * and isHazard read LevelMap.tileMap and tileFlags through LevelMap.tileIndex, so a level must be
 * loaded before any actor is updated.
 */
import java.util.Random;

public class EnemyBehavior {

    /**
     * Shot pool shared by all enemies. A slot is created the first time it is needed and reused
     * once inactive, so no more than six shots can exist at once.
     */
    public static Actor[] shots = new Actor[6];
    /** Vertical step per frame for arcing shots */
    public static byte[] stepTable = new byte[]{-5, -4, -3, -1, -1, 1, 1,
            3, 4, 5};

    /**
     * Seeded from the clock. LevelMap also uses it to place particles and choose background tiles.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Advances one actor by one frame according to its behavior code and, if value is
     * negative, lets it fire; returns the same actor it was given.
     */
    public static Actor update(Actor a) {
        // move the enemy
        switch (a.behavior) {
            case 0:
                idle(a);
                break;
            // Codes 1, 2 and 4 all use bounce. Code 1 also turns back 50 pixels from startX. Code
            // 4 passes hazards=true, which skips the isHazard check, so it can walk onto hazard
            // tiles.
            case 1:
                bounce(a, true, false);
                break;
            case 2:
                bounce(a, false, false);
                break;
            // Code 3 patrols vertically and code 5 horizontally; neither checks tiles.
            case 3:
                patrol(a, true);
                break;
            case 4:
                bounce(a, false, true);
                break;
            case 5:
                patrol(a, false);
                break;
            case 6:
                chase( a, false );
                break;
            // Random walk. On each axis a coin flip (0..99 split at 50) moves the actor 2 pixels
            // one way. At or beyond the map bound, the step goes the other way instead.
            case 10:
                // Se mueve al azar
                if ( Math.abs( random.nextInt() % 100) >= 50 ) {
                    // hacia la derecha
                    if ( a.posX < LevelMap.mapWidth )
                        a.posX += 2;
                    else
                        // hacia la izquierda
                        a.posX -= 2;
                }
                else {
                    // hacia la izquierda
                    if ( a.posX > 0 )
                        a.posX -= 2;
                    else
                        // hacia la derecha
                        a.posX += 2;
                }
                // se mueve en el eje Y
                if ( Math.abs( random.nextInt() % 100) >= 50 ) {
                    // hacia abajo
                    if ( a.posY < LevelMap.mapHeight )
                        a.posY += 2;
                    else
                        // hacia arriba
                        a.posY -= 2;
                }
                else {
                    // hacia arriba
                    if ( a.posY > 0 )
                        a.posY -= 2;
                    else
                        // hacia abajo
                        a.posY += 2;
                }
                // gestiona la animacion
                Actor.animate( a );
                break;
            // Straight shot. It moves facing*speed each frame. It becomes inactive when blocked,
            // when it leaves the map horizontally, or when it has travelled range pixels from
            // startX. With speed 8 and range 100, it stops on the 13th frame (13*8 = 104).
            case 8:
                if (canMove(a.posX, a.posY, a.width, a.height, a.speed, a.facing)) {
                    a.lastX = a.posX;
                    a.posX += a.facing * a.speed;

                    // Only X changes, so lastY is simply the current posY. The hitbox edges are
                    // refreshed from the new position.
                    a.boxLeft = a.posX + a.offsetX;
                    a.lastY = a.posY;
                    a.boxBottom = a.posY + a.offsetY;

                    if ((Math.abs(a.startX - a.posX) >= a.range) || !(a.posX >= 0 && a.posX <= LevelMap.mapWidth)) {
                        a.active = false;
                    }
                } else {
                    a.active = false;
                }

                Actor.animate(a);
                break;
            // Arcing shot. X advances at half speed. Y adds one stepTable entry per frame, scaled
            // by speed/4. With speed 8, X moves 4 per frame and Y moves -10, -8, -6, -2, -2, 2, 2,
            // 6, 8, 10, then keeps repeating 10.
            case 9:
                if (canMove(a.posX, a.posY, a.width, a.height, a.speed, a.facing)) {
                    a.lastX = a.posX;
                    a.posX += a.facing * (a.speed / 2);

                    a.boxLeft = a.posX + a.offsetX;
                    a.lastY = a.posY;
                    a.boxBottom = a.posY + a.offsetY;

                    // stepIndex must start at 0; firing resets it. Once the table is used up, the
                    // last entry repeats and the shot falls at a steady rate.
                    if (a.stepIndex < stepTable.length) {
                        a.posY += stepTable[a.stepIndex] * a.speed / 4;
                        a.stepIndex++;
                    } else {
                        // Reached only when stepIndex is at least stepTable.length, so stepIndex -
                        // 1 is a valid index.
                        a.posY += stepTable[a.stepIndex - 1] * a.speed / 4;
                    }

                    // Unlike code 8, this shot has no range limit; it ends only when blocked or
                    // when it leaves the map horizontally.
                    if (!(a.posX >= 0 && a.posX <= LevelMap.mapWidth)) {
                        a.active = false;
                    }
                } else {
                    a.active = false;
                }
                Actor.animate(a);
                break;
            // One-off effect: the actor becomes inactive on the frame Actor.animate returns true.
            case 100:
                if (Actor.animate(a)) {
                    a.active = false;
                }
                break;
            default:
                idle(a);
                break;
        }
        // Only actors with a negative value shoot; shotTimer counts down one per frame and
        // reloads to 35, so a shot is attempted every 36 frames.
        if (a.value < 0) {
            if (a.shotTimer <= 0) {
                a.shotTimer = 35;

                short id = 0;
                // Uses the first slot that is empty or inactive. If all six are active, nothing
                // fires, but the timer has already reloaded, so the next try comes 36 frames
                // later.
                while (id < shots.length) {
                    // An actor of group 4 whose frames cell is nonzero never fires; the same cell
                    // hides its hitbox in idle().
                    if (a.group == 4 && Actor.frames[a.group - 1][a.sequence][a.frameIndex] != 0) {
                        break;
                    }
                    if (shots[id] == null) {
                        // A new slot gets a 16x16 actor carrying the shooter's group and damage.
                        // It is left inactive so the check below claims it straight away.
                        shots[id] = new Actor( (byte) 20, (byte) 13, a.posX + a.width / 2, a.posY - a.height / 2, (byte) 16, (byte) 16, (byte) 8, a.group, (short) 0, (short) 0, a.damage);

                        Actor.setSequence(shots[id], ((byte) 0), true);
                        shots[id].active = false;
                    }
                    if (!shots[id].active) {
                        // Groups 5 and 6 fire arcing shots from above their head, aimed left or
                        // right at the player. All other groups fire straight in their own facing
                        // direction.
                        if ( a.group == 5 || a.group == 6 ) {
                            shots[id].behavior = 9;
                            shots[id].stepIndex = 0;
                            shots[id].moveTo( a.posX + a.width / 2, a.posY - a.height );
                            if ( a.posX < GameScreen.player.posX )
                                shots[id].facing = 1;
                            else
                                shots[id].facing = -1;
                        }
                        else {
                            shots[id].behavior = 8;
                            shots[id].moveTo( a.posX + a.width / 2, a.posY - a.height / 2 );
                            if (a.facing == 1) {
                                // Facing right, the muzzle is 3/4 of the width in (width 32 gives
                                // posX+24), matching canMove's right probe. Facing left, it is
                                // posX. startX is reset so that range counts from the muzzle.
                                shots[id].startX = shots[id].posX = a.posX + (a.width >> 1) + (a.width >> 2);
                            } else {
                                shots[id].startX = shots[id].posX = a.posX;
                            }
                            shots[id].startY = shots[id].posY = a.posY - (a.height >> 2);
                            shots[id].range = 100;
                            shots[id].facing = a.facing;
                        }
                        // Both kinds get speed 8, so an arcing shot moves 4 pixels horizontally
                        // per frame.
                        shots[id].speed = 8;
                        
                        shots[id].active = true;
                        // Only one shot is fired per reload.
                        break;
                    }
                    id++;
                }
            } else {
                a.shotTimer--;
            }
        }
        return a;
    }

    /**
     * Moves speed pixels per frame along one axis and reverses once 50 pixels from its start. With
     * speed 2, that happens every 25 frames. Vertical patrols pick sequence 1 or 0 by which side
     * the player is on; horizontal patrols pick it by the new facing.
     */
    private static void patrol(Actor a, boolean vertical) {
        if (vertical) {
            a.moveTo(a.posX, a.posY + a.facing * a.speed);

            if (Math.abs(a.posY - a.startY) >= 50) {
                a.facing = (byte) - a.facing;

                if ( GameScreen.player.posX < a.posX)
                    Actor.setSequence(a, (byte)1, true);
                else
                    Actor.setSequence(a, (byte)0, true);
            }
        } else {
            a.moveTo(a.posX + a.facing * a.speed, a.posY);

            if (Math.abs(a.posX - a.startX) >= 50) {
                a.facing = (byte) - a.facing;
                
                if (a.facing == -1)
                    Actor.setSequence(a, (byte)1, true);
                else if (a.facing == 1)
                    Actor.setSequence(a, (byte)0, true);
            }
        }

        Actor.animate(a);
    }

    /**
     * For group 4, a nonzero value in the current frames cell shrinks the hitbox to zero size;
     * zero restores full size. The same cell stops the actor firing in update.
     */
    private static void idle(Actor a) {
        Actor.animate(a);

        if (a.group == 4) {
            if (Actor.frames[a.group - 1][a.sequence][a.frameIndex] == 0) {
                a.setOffset(0, 0, a.width, a.height);
            } else {
                a.setOffset(0, 0, (byte) 0, (byte) 0);
            }
        }
    }

    /**
     * Steps forward when canMove allows it, otherwise turns. Four checks in order can each reverse
     * the actor: blocked ahead, unsafe landing, 50-pixel range and map edge. Two reversals in the
     * same frame cancel out. Each reversal sets sequence 1 for left and 0 for right.
     */
    private static void bounce(Actor a, boolean horizontal, boolean hazards) {
        if (canMove(a.posX, a.posY, a.width, a.height, a.speed, a.facing)) {
            a.moveTo(a.posX + a.facing * a.speed, a.posY);
        } else {
            a.facing = (byte) - a.facing;

            if (a.facing == -1)
                Actor.setSequence(a, (byte)1, true);
            else if (a.facing == 1)
                Actor.setSequence(a, (byte)0, true);
        }

        // A step that lands off a platform or on a hazard is undone by restoring lastX/lastY, so
        // moveTo is expected to record the previous position.
        if (!isFree(a.posX, a.posY, a.width, a.height) || (!hazards && isHazard(a.posX, a.posY, a.width, a.height))) {
            a.moveTo(a.lastX, a.lastY);
            a.facing = (byte) - a.facing;

            if (a.facing == -1)
                Actor.setSequence(a, (byte)1, true);
            else if (a.facing == 1)
                Actor.setSequence(a, (byte)0, true);
        }

        if (horizontal) {
            if (Math.abs(a.posX - a.startX) >= 50) {
                a.facing = (byte) - a.facing;

                if (a.facing == -1)
                    Actor.setSequence(a, (byte)1, true);
                else if (a.facing == 1)
                    Actor.setSequence(a, (byte)0, true);
            }
        }

        // At the map edges the actor turns but is not moved back, so it steps inward on the next
        // frames.
        if ( a.posX <= 0 || a.posX > LevelMap.mapWidth) {
            a.facing = (byte) - a.facing;

            if (a.facing == -1)
                Actor.setSequence(a, (byte)1, true);
            else if (a.facing == 1)
                Actor.setSequence(a, (byte)0, true);
        }

        Actor.animate(a);
    }

    /**
     * Steps toward the player horizontally by speed. It holds X while between player.posX and
     * player.posX + width/2. Vertically it rises by speed/2 when below the player and sinks by
     * full speed otherwise; speed 4 means up 2 or down 4.
     */
    private static void chase(Actor a, boolean hazards) {
        short x2, y2;
        if (a.posX > GameScreen.player.posX + (GameScreen.player.width >> 1)) {
            x2 = (short) (a.posX - a.speed);
        } else {
            if (a.posX < GameScreen.player.posX) {
                x2 = (short) (a.posX + a.speed);
            } else {
                x2 = (short) a.posX;
            }
        }
        if (a.posY > GameScreen.player.posY) {
            y2 = (short) (a.posY - (a.speed / 2));
        } else {
            y2 = (short) (a.posY + a.speed);
        }

        // The sprite sequence is reset only when facing actually changes, so the animation keeps
        // playing while the chase continues.
        byte prevdir = a.facing;
        if (x2 != a.posX) {
            a.facing = (byte) ((x2 < a.posX) ? -1 : 1);
        }

        // graficos
        if( prevdir != a.facing ) {
            if (a.facing == -1)
                Actor.setSequence(a, (byte)1, true);
            else if (a.facing == 1)
                Actor.setSequence(a, (byte)0, true);
        } 
            
        // If the horizontal probe at the target is blocked, the actor does not move at all that
        // frame. It still animates.
        if (canMove(x2, y2, a.width, a.height, a.speed, a.facing)) {
            // Moving up uses probe 2, above the head at y - height - s. Moving down uses probe -2,
            // the row at y + s - 12.
            byte dir = (byte) ((y2 < a.posY) ? 2 : -2);
            // posY == y2 when there is no vertical step, for example speed 1 moving up, since 1/2
            // is 0. The vertical probe is then skipped.
            if (a.posY == y2 || canMove(x2, y2, a.width, a.height, a.speed, dir)) {
                // Puede moverse en horizontal y verticalmente.
                a.moveTo(x2, y2);
            } else {
                // Solo puede moverse en horizontal.
                a.moveTo(x2, a.posY);
            }
        }

        Actor.animate(a);
    }

    /**
     * Checks whether the actor can move forward to the given
     * direction.
     */
    private static boolean canMove(int x, int y, byte width, byte height, byte s, byte dir) {
        boolean flag = true;
        try {
            int x3 = 0, y3 = 0, x4 = 0, y4 = 0;
            switch (dir) {
                case -2:
                    x3 = x;
                    y3 = y + s - 12;
                    x4 = x + width;
                    y4 = y3;
                    break;
                case -1:
                    x3 = x - s;      //left
                    y3 = y - 12;
                    x4 = x3;
                    y4 = y - (height >> 1);
                    break;
                case 1:
                    x3 = x + (width >> 1) + (width >> 2) + s; //right
                    y3 = y - 12;
                    x4 = x3;
                    y4 = y - (height >> 1);
                    break;
                case 2:
                    x3 = x;
                    y3 = y - height - s;
                    x4 = x + width;
                    y4 = y3;
                    break;
                default:
                    break;
            }

            int t1 = LevelMap.tileIndex(x3, y3);
            int t2 = LevelMap.tileIndex(x4, y4);
            byte tile1 = LevelMap.tileMap[t1];
            byte tile2 = LevelMap.tileMap[t2];
            if (tile1 == 0 && tile2 == 0) {
                return true;
            }

            // A tile value n > 0 uses tileFlags[n-1]. Negative tile values skip this check and
            // never block.
            if (tile1 > 0 && (LevelMap.tileFlags[tile1 - 1] == 0 || LevelMap.tileFlags[tile1 - 1] == 2)) {
                flag = false;
            }
            if (tile2 > 0 && (LevelMap.tileFlags[tile2 - 1] == 0 || LevelMap.tileFlags[tile2 - 1] == 2)) {
                flag = false;
            }

        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Checks whether the area ahead of the actor is free (e.g.
     * platform) or not.
     */
    public static boolean isFree(int x, int y, byte width, byte height) {
        int newCol = (x + (width >> 1) + (width >> 2));
        int t1 = LevelMap.tileIndex(newCol, y);
        int t2 = LevelMap.tileIndex(x, y);
        byte tileAhead = LevelMap.tileMap[t1];
        byte tileHere = LevelMap.tileMap[t2];
        if (tileAhead == 0 || tileHere == 0) {
            return false;
        }
        boolean flag1 = false;
        if (tileAhead > 0 && LevelMap.tileFlags[tileAhead - 1] != 3) {
            flag1 = true;
        }
        boolean flag2 = false;
        if (tileHere > 0 && LevelMap.tileFlags[tileHere - 1] != 3) {
            flag2 = true;
        }
        return flag1 && flag2;
    }

    /**
     * Checks whether the area ahead of the actor is dangerous.
     */
    public static boolean isHazard(int x, int y, byte width, byte height) {
        int newCol = (x + (width >> 1) + (width >> 2));
        int t1 = LevelMap.tileIndex(newCol, y);
        int t2 = LevelMap.tileIndex(x, y);
        byte tileAhead = LevelMap.tileMap[t1];
        byte tileHere = LevelMap.tileMap[t2];
        if (tileAhead == 0 || tileHere == 0) {
            return false;
        }
        return (tileAhead > 0 && LevelMap.tileFlags[tileAhead - 1] == 2)
                || (tileHere > 0 && LevelMap.tileFlags[tileHere - 1] == 2);
    }
}
