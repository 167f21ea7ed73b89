/*
 * Simulates a two-paddle table game with a puck, one fixed cycle at a time. Callers set each
 * paddle's desired displacement and then call Update once per cycle. Update advances the cycle
 * counter and the countdown, and runs the puck's state machine (0 in play, 1 sinking after a goal,
 * 2 sliding to centre, 3 rising to serve). It then splits the frame's motion into small substeps,
 * so that border hits, goals and paddle hits are resolved before the results are written back.
 * Positions are {x, height, z} arrays, and the 2D points used in the physics carry z in their y
 * field.
 */
package talvovel;

import util.MyMath.Cartesian2D;
import util.MyMath.Point2D;

public final class PaddlePuckGameState {

    /**
     * At 50 cycles per second, a 5-minute match is 15000 cycles and the countdown is 500 cycles.
     */
    public final static int CyclesPerSecond = 50;
    /**
     * Negative during the pre-match countdown, then runs from 0 to totalMatchCycles - 1 during
     * play.
     */
    private int gamecycle = 0;

    private float paddlewidth = 20.0f; //x
    private float paddledepth = 5.0f; //z
    private float paddleheight = 5.0f; //y
    private float puckheight = 2.54F;
    private float puckradius = 3.81F; //R
    private float puckServeSpeedZ = 1.0F;
    /**
     * The puck is parked at -10, below the table surface, while it is not in play; rising at 0.25
     * per cycle, it takes 40 cycles to reach 0.
     */
    private float puckRiseHeight = -2.f * paddleheight;
    private float puckAscDescSpeed = 0.25F;
    private float tablewidth = 80.0f;
    private float tabledepth = 240.0f;
    private float homezonedepth = 30.0f;
    /**
     * These keep the whole paddle on the table: x stays within -30..30 for an 80-wide table and a
     * 20-wide paddle.
     */
    private float paddleXmin = (-tablewidth / 2) + paddlewidth / 2;
    private float paddleXmax = (tablewidth / 2) - paddlewidth / 2;
    /**
     * Per-player z range that keeps the paddle inside its home zone: -117.5..-92.5 for paddle 0
     * and 92.5..117.5 for paddle 1.
     */
    private float[] paddleZmin = {(-tabledepth / 2) + paddledepth / 2, (tabledepth / 2) - homezonedepth + paddledepth / 2};
    private float[] paddleZmax = {(-tabledepth / 2) + homezonedepth - paddledepth / 2, (tabledepth / 2) - paddledepth / 2};


    private float[][] paddleposition = new float[2][3];
    /**
     * Clamped target of each paddle from the previous Update, used to detect a paddle that is held
     * against its bounds.
     */
    private Point2D[] prevPaddleposition = new Point2D[2];
    private float[] puckposition = new float[3];
    private float[] puckspeed = new float[3];

    /**
     * Desired per-cycle displacement of each paddle; Update consumes it and then clears it.
     */
    private float[] pdx = new float[2];
    private float[] pdz = new float[2];
    private int[] score = new int[2];

    private final int totalMatchCycles = 5 * 60 * CyclesPerSecond;
    private final int preMatchCycles = 10 * CyclesPerSecond;
    /**
     * 0 serves toward negative z, 1 toward positive z; it toggles after every serve.
     */
    private int whoServesNext = 0;
    /**
     * When false, both collision tests report no collision, so a sinking or hidden puck cannot
     * score or be hit.
     */
    private boolean puckCollision = true;
    private int puckState = 0;

    public PaddlePuckGameState() {
        Reset();
    }

    /**
     * Centres each paddle in its home zone, at z = -105 and z = +105, and then starts a fresh
     * match.
     */
    public void Reset() {
        setPaddlePosition(0, 0.0F, 0.0F, (0.0F - 0.5F * tabledepth + 0.5F * homezonedepth));
        setPaddlePosition(1, 0.0F, 0.0F, (0.0F + 0.5F * tabledepth - 0.5F * homezonedepth));
        // Seeds the previous targets with the real start positions, so the first Update compares
        // against where the paddles actually are.
        prevPaddleposition[0] = Point2D.from3DmapXZtoXY(getPaddlePosition(0));
        prevPaddleposition[1] = Point2D.from3DmapXZtoXY(getPaddlePosition(1));
        setDesiredPaddleDisplacement(0, 0.0F, 0.0F);
        setDesiredPaddleDisplacement(1, 0.0F, 0.0F);

        resetMatch();
    }

    private void resetMatch() {
        // Hides the puck under the centre in state 3, so it rises and is served once the countdown
        // reaches zero.
        setPuckPosition(0.0F, puckRiseHeight, 0.0F);
        setPuckSpeed(0.0F, 0.0F, -puckServeSpeedZ);
        whoServesNext = 0;
        puckCollision = false;
        puckState = 3;

        score[0] = 0;
        score[1] = 0;

        // A fresh match begins with the 10 s countdown.
        gamecycle = -preMatchCycles;
    }

    /**
     * Moves the point by one step of the given speed, then clamps it into this paddle's box. For
     * example, x = 25 with an x speed of 10 gives 35, which clamps to 30.
     */
    private Point2D getSanitizedPaddleTargetXZPosition(int paddleNumber, Point2D xzPos, Point2D xzSpeed) {
        //return next desired position, according to the speed given by the controller
        Point2D stp = Cartesian2D.vectorSum(xzPos, xzSpeed);
        //ensure we are inside satisfactory bounds
        if (stp.x < paddleXmin) {
            stp.x = paddleXmin;
        }
        if (stp.x > paddleXmax) {
            stp.x = paddleXmax;
        }
        if (stp.y < paddleZmin[paddleNumber]) {
            stp.y = paddleZmin[paddleNumber];
        }
        if (stp.y > paddleZmax[paddleNumber]) {
            stp.y = paddleZmax[paddleNumber];
        }
        return stp;
    }

    /**
     * Clamps only x, keeping the puck's rim inside the side walls (|x| ≤ 36.19). z is left free so
     * that crossing an end line can be detected as a goal.
     */
    private Point2D getSanitizedPuckTargetXZPosition(Point2D xzPos, Point2D xzSpeed) {
        //return next desired position, according to the speed given by the controller
        Point2D stp = Cartesian2D.vectorSum(xzPos, xzSpeed);
        //ensure we are inside satisfactory bounds
        if (stp.x - puckradius < -tablewidth / 2) {
            stp.x = -tablewidth / 2 + puckradius;
        }
        if (stp.x + puckradius > tablewidth / 2) {
            stp.x = tablewidth / 2 - puckradius;
        }
        return stp;
    }

    /**
     * The test order decides the code when the puck touches two edges at a corner. The >=
     * comparisons also count a rim that exactly touches an edge.
     */
    public int puckBorderCollision(Point2D targetPuckXZ) {
        if (puckCollision == false) {
            return -1;
        } else {
            //0:transversal, 1:side.positive, 2:longitudinal, 3:side.negative
            if (targetPuckXZ.y - puckradius <= -tabledepth / 2) {
                return 0;
            } else if (targetPuckXZ.x + puckradius >= tablewidth / 2) {
                return 1;
            } else if (targetPuckXZ.y + puckradius >= tabledepth / 2) {
                return 2;
            } else if (targetPuckXZ.x - puckradius <= -tablewidth / 2) {
                return 3;
            } else {//no collision
                return -1;
            }
        }
    }

    /**
     * Codes 0, 2, 4 and 6 mean paddle corner 0..3 lies inside the puck circle. Codes 1, 3, 5 and 7
     * mean the puck's +z, -x, -z or +x extreme point lies inside the paddle rectangle. Corners are
     * tested first, so a corner hit takes precedence.
     */
    public int puckPaddleCollision(Point2D targetPaddleXZ, Point2D targetPuckXZ) {
        //-1: no collision; even: paddle vertex inside puck; odd: puck extreme point inside paddle
        if (puckCollision == false) {
            return -1;
        }

        // Corners in order: (-x,-z), (+x,-z), (+x,+z), (-x,+z), so corner 0 is the rectangle's
        // minimum and corner 2 its maximum.
        Point2D[] paddleVertex = new Point2D[4];
        paddleVertex[0] = Cartesian2D.vectorSum(targetPaddleXZ, new Point2D(-paddlewidth / 2, -paddledepth / 2));
        paddleVertex[1] = Cartesian2D.vectorSum(targetPaddleXZ, new Point2D(+paddlewidth / 2, -paddledepth / 2));
        paddleVertex[2] = Cartesian2D.vectorSum(targetPaddleXZ, new Point2D(+paddlewidth / 2, paddledepth / 2));
        paddleVertex[3] = Cartesian2D.vectorSum(targetPaddleXZ, new Point2D(-paddlewidth / 2, paddledepth / 2));

        for (int i = 0; i < 4; i++) {
            if (Cartesian2D.vector(paddleVertex[i], targetPuckXZ).length() <= puckradius) {
                //return even vertex numbering
                return (i * 2);
            }
        }

        //If get here, vertices are out of circle; now let's check for paddle faces collision
        Point2D[] puckVertex = new Point2D[4];
        // Extreme points in order: +z, -x, -z, +x.
        puckVertex[0] = new Point2D(targetPuckXZ.x, targetPuckXZ.y + puckradius);
        puckVertex[1] = new Point2D(targetPuckXZ.x - puckradius, targetPuckXZ.y);
        puckVertex[2] = new Point2D(targetPuckXZ.x, targetPuckXZ.y - puckradius);
        puckVertex[3] = new Point2D(targetPuckXZ.x + puckradius, targetPuckXZ.y);

        for (int i = 0; i < 4; i++) {
            // Axis-aligned box test, with corner 0 giving the lower bounds and corners 1 and 2
            // giving the upper x and z bounds.
            if (puckVertex[i].x >= paddleVertex[0].x
                    && puckVertex[i].x <= paddleVertex[1].x
                    && puckVertex[i].y >= paddleVertex[0].y
                    && puckVertex[i].y <= paddleVertex[2].y) {
                //return odd vertex numbering
                return (i * 2 + 1);
            }
        }

        return -1;
    }

    /**
     * The order matters: the clock and puck state are settled first, then the speeds are built,
     * then the substep motion runs, and finally the results are written back.
     */
    public void Update(boolean CPUmovePaddle1) {//next frame computation

        gamecycle++;
        // After 15000 cycles the clock wraps back into a fresh 10-second countdown.
        if (gamecycle == totalMatchCycles) {
            gamecycle = -preMatchCycles;
        }
        // Throughout the countdown, the puck is pinned under the centre with collisions off.
        if (gamecycle < 0) {
            setPuckPosition(0.0F, puckRiseHeight, 0.0F);
            puckCollision = false;
            puckState = 3;
        } else if (gamecycle == 0) {
            resetMatch();
            // resetMatch sets the clock back to -500, so the clock is restored to 0 here; at this
            // point resetMatch has cleared the scores and re-armed the serve.
            gamecycle = 0;
        }

        // The computer paddle aims its full x offset at the puck, and the clamp later limits the
        // step. Its z displacement is left as given.
        if (CPUmovePaddle1) {
            Point2D p1ToPuck = Cartesian2D.vector(Point2D.from3DmapXZtoXY(paddleposition[1]), Point2D.from3DmapXZtoXY(puckposition));
            pdx[1] = p1ToPuck.x;
        }

        // While the puck is out of play, its speed is forced to zero and only the animation below
        // moves it.
        if (puckState != 0) {
            setPuckSpeed(0.0F, 0.0F, 0.0F);
            if (puckState == 1) {
                puckposition[1] -= puckAscDescSpeed;
                if (puckposition[1] <= puckRiseHeight) {
                    puckposition[1] = puckRiseHeight;
                    puckState = 2;
                }
            } else if (puckState == 2) {
                // Each cycle this step moves the puck half a radius (about 1.9) toward the centre,
                // and snaps it to the centre once it is within one radius.
                Point2D puPosNow = Point2D.from3DmapXZtoXY(puckposition);
                Point2D toCenter = Cartesian2D.vector(puPosNow, Cartesian2D.nullVector2D());
                toCenter = Cartesian2D.unitVector(toCenter);
                toCenter.x *= puckradius / 2;
                toCenter.y *= puckradius / 2;
                puPosNow = Cartesian2D.vectorSum(puPosNow, toCenter);
                setPuckPosition(Point2D.to3DmapXYtoXZ(puPosNow, puckposition[1]));
                if (puPosNow.length() <= puckradius) {
                    setPuckPosition(0.0F, puckposition[1], 0.0F);
                    puckState = 3;
                }
            } else if (puckState == 3) {
                // Waits for the countdown to end. Then, when the puck reaches the surface, it
                // serves at speed 1 along z toward the side chosen by whoServesNext.
                if (gamecycle >= 0) {
                    puckposition[1] += puckAscDescSpeed;
                    if (puckposition[1] >= 0.0F) {
                        setPuckPosition(0.0F, 0.0F, 0.0F);
                        float m = (whoServesNext == 0) ? (-1.0F) : (+1.0F);
                        setPuckSpeed(0.0F, 0.0F, m * puckServeSpeedZ);
                        whoServesNext = (whoServesNext + 1) % 2;
                        puckState = 0;
                        puckCollision = true;
                    }
                }
            }
        }
        final int paddle0Index = 0;
        final int paddle1Index = 1;
        final int puckIndex = 2;
        // Indices 0 and 1 are the paddles and 2 is the puck, and the same indexing is used in the
        // speed array.
        Point2D[] pos = new Point2D[]{Point2D.from3DmapXZtoXY(paddleposition[0]),
            Point2D.from3DmapXZtoXY(paddleposition[1]),
            Point2D.from3DmapXZtoXY(puckposition)
        };

        Point2D[] speed = new Point2D[]{new Point2D(pdx[0], pdz[0]),
            new Point2D(pdx[1], pdz[1]),
            new Point2D(puckspeed[0], puckspeed[2])
        };

        Point2D[] prjTPos = new Point2D[2];//next projected position of paddles
        prjTPos[0] = getSanitizedPaddleTargetXZPosition(paddle0Index, pos[paddle0Index], speed[paddle0Index]);
        prjTPos[1] = getSanitizedPaddleTargetXZPosition(paddle1Index, pos[paddle1Index], speed[paddle1Index]);
        // If the clamped target has not changed since the last Update, the paddle is held against
        // a bound. That component of its speed is zeroed, so it is treated as stationary when it
        // hits the puck.
        for (int i = 0; i < 2; i++) {
            if (prjTPos[i].x == prevPaddleposition[i].x) {
                speed[i].x = 0.0F;
            }
            if (prjTPos[i].y == prevPaddleposition[i].y) {
                speed[i].y = 0.0F;
            }
            prevPaddleposition[i] = prjTPos[i];
        }

        // The fastest of the three movers decides how many substeps are needed.
        float sRef = 0.0F;
        for (int i = 0; i < speed.length; i++) {
            float s = speed[i].length();
            if (s > sRef) {
                sRef = s;
            }

        }
        // With nothing moving, positions and speeds are left exactly as they were.
        if (sRef == 0.0F) {
            return;
        }
        // Each substep moves any body at most 0.5. For example, a top speed of 1.2 gives ceil(2.4)
        // = 3 substeps of 0.4.
        int ts = (int) Math.ceil(sRef / 0.5f);//split the move into smaller steps so collisions are handled correctly

        //each step is small enough that nothing passes through borders or other components
        for (int t = 0; t < ts; t++) {
            Point2D relPKspeed = new Point2D(speed[puckIndex].x / ts, speed[puckIndex].y / ts);
            Point2D tPKpos = getSanitizedPuckTargetXZPosition(pos[puckIndex], relPKspeed);

            int puckBorderColl = puckBorderCollision(tPKpos);
            //puckBorderColl: 0:transversal, 1:side.positive, 2:longitudinal, 3:side.negative
            if (puckBorderColl == 3 || puckBorderColl == 1) {
                // A side wall reflects the x speed and removes 10%: 2 becomes -1.8.
                speed[puckIndex].x = -0.90f * speed[puckIndex].x;
            }
            // The puck crossing the negative-z end scores for player 1. break skips both the
            // paddle moves and the puck move for this and all remaining substeps.
            if (puckBorderColl == 0) {
                this.score[1]++;
                puckState = 1;
                puckCollision = false;
                break;
            }
            if (puckBorderColl == 2) {
                this.score[0]++;
                puckState = 1;
                puckCollision = false;
                break;
            }
            // Paddles are handled in turn, and a hit on paddle 0 changes the puck's speed and
            // target before paddle 1 is tested.
            for (int i = 0; i < 2; i++) {
                Point2D relSpeed = new Point2D(speed[i].x / ts, speed[i].y / ts);
                Point2D tPos = getSanitizedPaddleTargetXZPosition(i, pos[i], relSpeed);
                int puckPaddleColl = puckPaddleCollision(tPos, tPKpos);
                //puckPaddleColl: -1 => no collision; even values relate to paddle vertices, odd values to puck extreme points

                float reversez = +1.0f;
                float reversex = +1.0f;
                float dampenz = 1.0f;
                float dampenx = 1.0f;
                float strongdampen = 0.2f;
                float weakdampen = 0.5f;
                float newsz = speed[puckIndex].y;
                float newsx = speed[puckIndex].x;
                // Codes 0, 1 and 2 involve the paddle's -z face. For example, a puck moving at z
                // speed 2 into a still paddle leaves at -1, while a paddle moving toward -z hands
                // its own z speed to the puck.
                if (puckPaddleColl == 0 || puckPaddleColl == 1 || puckPaddleColl == 2) {
                    if (speed[puckIndex].y > 0) {
                        if (speed[i].y == 0) {
                            reversez = -1.0f;
                            dampenz = weakdampen;
                        }
                        if (speed[i].y > 0) {
                            reversez = -1.0f;
                            dampenz = strongdampen;
                        }
                        if (speed[i].y < 0) {
                            newsz = speed[i].y;
                        }
                    }
                    if (speed[puckIndex].y <= 0) {
                        if (speed[i].y < 0) {
                            newsz = speed[i].y;
                        }
                    }
                    // A hit on the face itself mixes in the paddle's sideways motion: puck x speed
                    // 1 and paddle x speed 3 give 2.
                    if (puckPaddleColl == 1) {
                        newsx = (speed[puckIndex].x + speed[i].x) / 2;
                    }
                }
                // Codes 4, 5 and 6 involve the paddle's +z face, with the z rules mirrored.
                if (puckPaddleColl == 4 || puckPaddleColl == 5 || puckPaddleColl == 6) {
                    if (speed[puckIndex].y >= 0) {
                        if (speed[i].y > 0) {
                            newsz = speed[i].y;
                        }
                    }
                    if (speed[puckIndex].y < 0) {
                        if (speed[i].y == 0) {
                            dampenz = weakdampen;
                            reversez = -1.0f;
                        }
                        if (speed[i].y > 0) {
                            newsz = speed[i].y;
                        }
                        if (speed[i].y < 0) {
                            dampenz = strongdampen;
                            reversez = -1.0f;
                        }
                    }
                    if (puckPaddleColl == 5) {
                        newsx = (speed[puckIndex].x + speed[i].x) / 2;
                    }
                }
                // Codes 6, 7 and 0 involve the paddle's -x side, so corner codes get both an x and
                // a z response.
                if (puckPaddleColl == 6 || puckPaddleColl == 7 || puckPaddleColl == 0) {
                    if (speed[puckIndex].x > 0) {

                        if (speed[i].x == 0) {
                            reversex = -1.0f;
                            dampenx = weakdampen;
                        }
                        if (speed[i].x > 0) {
                            reversex = -1.0f;
                            dampenx = strongdampen;
                        }
                        if (speed[i].x < 0) {
                            newsx = speed[i].x;
                        }
                    }
                    if (speed[puckIndex].x <= 0) {
                        if (speed[i].x < 0) {
                            newsx = speed[i].x;
                        }
                    }
                }
                // Codes 4, 3 and 2 involve the paddle's +x side, with the x rules mirrored.
                if (puckPaddleColl == 4 || puckPaddleColl == 3 || puckPaddleColl == 2) {
                    if (speed[puckIndex].x >= 0) {
                        if (speed[i].x > 0) {
                            newsx = speed[i].x;
                        }
                    }
                    if (speed[puckIndex].x < 0) {
                        if (speed[i].x == 0) {
                            dampenx = weakdampen;
                            reversex = -1.0f;
                        }
                        if (speed[i].x > 0) {
                            newsx = speed[i].x;
                        }
                        if (speed[i].x < 0) {
                            dampenx = strongdampen;
                            reversex = -1.0f;
                        }
                    }
                }
                speed[puckIndex].y = newsz * dampenz * reversez;
                speed[puckIndex].x = newsx * dampenx * reversex;

                // After a hit, the puck's target is advanced one more substep from its already
                // moved target, using the new speed, to carry it away from the paddle.
                if (puckPaddleColl != -1) {
                    relPKspeed = new Point2D(speed[puckIndex].x / ts, speed[puckIndex].y / ts);
                    tPKpos = getSanitizedPuckTargetXZPosition(tPKpos, relPKspeed);
                }

                Point2D refCorner = null;
                if (puckBorderColl == 3 || puckPaddleColl == 0 || puckPaddleColl == 6) {
                    if (puckPaddleColl == 7) {
                        // A paddle pinning the puck against the negative side wall is moved to
                        // leave room for the puck's diameter: -40 + 7.62 + 10 = -22.38.
                        tPos.x = -tablewidth / 2 + puckradius * 2 + paddlewidth / 2;
                        speed[i].x = 0.0F;
                    }
                    if (puckPaddleColl == 0) {
                        // Codes 0 and 6 record the paddle's -x corner that is inside the puck.
                        refCorner = new Point2D(tPos.x - paddlewidth / 2, tPos.y - paddledepth / 2);
                    }
                    if (puckPaddleColl == 6) {
                        refCorner = new Point2D(tPos.x - paddlewidth / 2, tPos.y + paddledepth / 2);
                    }
                }
                if (puckBorderColl == 1 || puckPaddleColl == 2 || puckPaddleColl == 4) {
                    if (puckPaddleColl == 3) {
                        // Mirror of the pin case on the positive wall: 40 - 7.62 - 10 = 22.38.
                        tPos.x = +tablewidth / 2 - puckradius * 2 - paddlewidth / 2;
                        speed[i].x = 0.0F;
                    }
                    if (puckPaddleColl == 2) {
                        refCorner = new Point2D(tPos.x + paddlewidth / 2, tPos.y - paddledepth / 2);
                    }
                    if (puckPaddleColl == 4) {
                        refCorner = new Point2D(tPos.x + paddlewidth / 2, tPos.y + paddledepth / 2);
                    }
                }
                // A corner inside the circle pushes the paddle along the line from the puck toward
                // that corner, by the overlap times 1.0001, so the corner ends just outside. For
                // example, a corner 3.0 from the centre is pushed out by about 0.81.
                if (refCorner != null) {
                    Point2D pkToPaddle = Cartesian2D.vector(tPKpos, refCorner);
                    float distToPuckCircle = puckradius - pkToPaddle.length();
                    if (distToPuckCircle >= 0) {
                        speed[i].x = 0.0F;
                        pkToPaddle = Cartesian2D.unitVector(pkToPaddle);
                        pkToPaddle.x *= distToPuckCircle * 1.0001;
                        pkToPaddle.y *= distToPuckCircle * 1.0001;
                        tPos = Cartesian2D.vectorSum(tPos, pkToPaddle);
                    }

                }

                // The paddle's substep position is committed even without a hit, so the next
                // substep starts from it.
                pos[i] = tPos;
            }
            pos[puckIndex] = tPKpos;

        }

        // Only x and z come from the simulation; the puck's height is kept from its state
        // animation.
        puckposition = Point2D.to3DmapXYtoXZ(pos[puckIndex], puckposition[1]);
        paddleposition[0] = Point2D.to3DmapXYtoXZ(pos[paddle0Index]);
        paddleposition[1] = Point2D.to3DmapXYtoXZ(pos[paddle1Index]);
        puckspeed = Point2D.to3DmapXYtoXZ(speed[puckIndex]);

        // Clearing the displacements means a paddle moves only when a new displacement is set
        // before the next Update.
        setDesiredPaddleDisplacement(paddle0Index, 0.0F, 0.0F);
        setDesiredPaddleDisplacement(paddle1Index, 0.0F, 0.0F);

    }
    //Getters and Setters

    public int getGamecycle() {
        return gamecycle;
    }

    public int getTotalMatchCycles() {
        return totalMatchCycles;
    }

    public int getPreMatchCycles() {
        return preMatchCycles;
    }

    /**
     * Integer division truncates toward zero, so -500 gives -10 and -499 gives -9. During play,
     * cycle 0 gives 300.
     */
    public synchronized int getSecondsLeft() {
        if (gamecycle < 0) {
            return gamecycle / PaddlePuckGameState.CyclesPerSecond;
        } else {
            return (totalMatchCycles - gamecycle) / PaddlePuckGameState.CyclesPerSecond;
        }
    }

    public float getPaddlewidth() {
        return paddlewidth;
    }

    public float getPaddledepth() {
        return paddledepth;
    }

    public float getPaddleheight() {
        return paddleheight;
    }

    public float getPuckheight() {
        return puckheight;
    }

    public float getPuckradius() {
        return puckradius;
    }

    /**
     * The getters return copies, so callers cannot change the internal arrays through them.
     */
    public float[] getPuckPosition() {
        return puckposition.clone();
    }

    /**
     * Stores the caller's array itself and ignores arrays whose length is not 3.
     */
    public void setPuckPosition(float[] newPos) {
        if (newPos.length == 3) {
            this.puckposition = newPos;
        }
    }

    public void setPuckPosition(float x, float y, float z) {
        this.puckposition[0] = x;
        this.puckposition[1] = y;
        this.puckposition[2] = z;
    }

    public float[] getPuckSpeed() {
        return puckspeed.clone();
    }

    public void setPuckSpeed(float[] newSpeed) {
        if (newSpeed.length == 3) {
            this.puckspeed = newSpeed;
        }
    }

    public void setPuckSpeed(float sx, float sy, float sz) {
        this.puckspeed[0] = sx;
        this.puckspeed[1] = sy;
        this.puckspeed[2] = sz;
    }

    /**
     * An out-of-range player gets a fresh all-zero array instead of an exception.
     */
    public float[] getPaddlePosition(int player) {
        if (player >= 0 && player < 2) {
            return paddleposition[player].clone();
        }
        return new float[]{0.0F, 0.0F, 0.0F};
    }

    /**
     * Keeps the caller's array itself, so later changes to that array move the paddle.
     */
    public void setPaddlePosition(int player, float[] newPos) {
        if (player >= 0 && player < 2) {
            if (newPos.length == 3) {
                this.paddleposition[player] = newPos;
            }
        }
    }

    public void setPaddlePosition(int player, float x, float y, float z) {
        if (player >= 0 && player < 2) {
            this.paddleposition[player][0] = x;
            this.paddleposition[player][1] = y;
            this.paddleposition[player][2] = z;
        }
    }

    /**
     * Displacement for the next Update only, which clears it after use; the clamp limits how far
     * it can actually move the paddle.
     */
    public void setDesiredPaddleDisplacement(int player, float dx, float dz) {
        if (player >= 0 && player < 2) {
            this.pdx[player] = dx;
            this.pdz[player] = dz;
        }
    }

    /**
     * An invalid player index reads as a score of 0.
     */
    public int getScore(int player) {
        if (player >= 0 && player < 2) {
            return score[player];
        }
        return 0;
    }

    public void setScore(int player, int newScore) {
        if (player >= 0 && player < 2) {
            score[player] = newScore;
        }
    }

    public float getTablewidth() {
        return tablewidth;
    }

    public float getTabledepth() {
        return tabledepth;
    }

    public float getHomezonedepth() {
        return homezonedepth;
    }

    public int getPuckState() {
        return puckState;
    }

    /**
     * Accepts any value; Update acts only on 0 through 3.
     */
    public void setPuckState(int puckState) {
        this.puckState = puckState;
    }

}
