/*
 * Runs a game loop on its own thread that draws to a SurfaceHolder. Each pass of run() checks
 * lives and score, moves the game between the START, PLAY, RUNNING, PAUSE and LOSE states, then
 * locks the canvas and draws either a title bitmap or the play field. While running, each frame
 * spawns objects up to a limit that rises with the score, tests the objects' line segments for
 * collisions, advances their paths and draws them by depth under a lives-and-score line. Level and
 * object definitions are parsed from two raw text resources with AGLib, and bitmaps and sounds are
 * cached by resource id. Events reach the UI as Handler messages that each carry one string key,
 * and calls from other threads lock on the surface holder.
 */
package com.valdalia.game.crazybitlees;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds every piece of game state: run() reads and writes it on this thread, while the UI thread
 * reaches the same fields through setGameState, setSurfaceSize and pause.
 */
class ObjectGameThread extends Thread {

    /**
     * doDraw maps the states to screens: STATE_START shows mTitleBG, STATE_RUNNING draws the play
     * field, and PLAY, LOSE and PAUSE all show mTitleBG2.
     */
    public static final int STATE_LOSE = 1;
    public static final int STATE_PAUSE = 2;
    public static final int STATE_PLAY = 0;
    public static final int STATE_RUNNING = 3;
    public static final int STATE_START = -1;

    public int gScore;
    /**
     * Lives left. setInitialGameState sets it to 5, each collision that sets an exBoom flag takes
     * one away, and run() switches to STATE_LOSE once it is zero or below.
     */
    public int gLive;
    public int gLiveP;
    /**
     * Index of the level section used from the raw level resource, counting from 0.
     */
    public int gSelectLeve;
    /**
     * Multiplies every coordinate and length read from the object and level files, and sets
     * inDensity in BitmapFac.
     */
    public float density;
    /**
     * Frame-lag factor from 1 to 4, set at the end of each animated frame and passed to
     * path.setSpeed during the next one.
     */
    public int gSpeed;
    /**
     * Master volume that scales both stereo channels in playSound.
     */
    public float gVolume;

    protected ConcurrentLinkedQueue<CrBtView.GameEvent> mEventQueue = new ConcurrentLinkedQueue<CrBtView.GameEvent>();
    /**
     * Reset to null when the game enters STATE_RUNNING, and passed to updateObject on each frame.
     */
    protected Object mKeyContext = null;

    /**
     * One of the STATE_ constants. It is written both by run() on this thread and by setGameState
     * under the surface holder lock.
     */
    public int mState;

    public SurfaceHolder mSurfaceHolder;

    private Bitmap mBackgroundImageFar;
    private Handler mHandler;
    private Bitmap mLiveCount;
    private boolean mRun;
    Resources mRes;
    private Bitmap mTitleBG;
    private Bitmap mTitleBG2;


    private Context mContext;
    /**
     * mObject, mSoundId and arrIdBitmap are parallel arrays with one shared counter
     * (mObjectCount), so bitmaps and sounds together fill at most 100 cache slots, and each slot
     * is used by only one of the two kinds.
     */
    private Bitmap[] mObject = new Bitmap[100];
    private int[] mSoundId = new int[100];
    private int[] arrIdBitmap = new int[100];
    private int mObjectCount = 0;
    /**
     * Starts at 1, not 0: createScaledBitmap rejects zero sizes, and the start title is scaled
     * before the surface reports its size, then again at each size.
     */
    private int mCanvasHeight = 1;
    private int mCanvasWidth = 1;
    private Vector<ObjectOne> mObjectOne;
    /**
     * Plays up to 10 streams at once on the system stream. Sound ids from load() are stored in
     * mSoundId.
     */
    private SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM,
            0);
    /**
     * True from setInitialGameState until run() reports a loss. It tells run() and setSurfaceSize
     * whether a level still needs loading.
     */
    public boolean mInitialized = false;
    /**
     * Lazily filled by retObjectData: the object blocks of the object resource, with
     * gNameObjectString holding each block's name at the same index.
     */
    private String[] gObjectString = null;
    private String[] gNameObjectString = null;
    /**
     * Names of the objects the level allows to spawn at random. There are 30 slots, and
     * doCreateCount counts the used ones.
     */
    private String[] gDoCreateObject = new String[30];
    private int doCreateCount = 0;
    private int lastGScore;
    /**
     * Number of randomly spawned objects allowed on screen at once. It starts at 1 and run()
     * raises it at fixed scores.
     */
    private int gMaxActiveObject;
    private long mLastBeatTime;
    /**
     * Number of objects the level file itself placed, so that the spawn limit counts only objects
     * added later.
     */
    private int gInitObject;

    long mLaserFireTime = 0;

    public ObjectGameThread(SurfaceHolder surfaceHolder, Context context,
                            Handler handler) {
        // get handles to some important objects
        gScore = 0;
        lastGScore = 0;
        gLive = 0;
        gLiveP = 0;
        gSelectLeve = 0;
        density = 1f;
        gSpeed = 1;
        gVolume = 1;
        mSurfaceHolder = surfaceHolder;
        mHandler = handler;
        mRun = false;
        mContext = context;
        mRes = context.getResources();
        mState = STATE_START;
        // The title is scaled to the 1x1 starting size here and scaled again to the real size in
        // setSurfaceSize.
        mTitleBG = Bitmap.createScaledBitmap(BitmapFac(R.drawable.title_menu),
                mCanvasWidth, mCanvasHeight, true);
        // The lives icon is a fixed 24x24, and the HUD text starts just to its right at x = 28.
        mLiveCount = Bitmap.createScaledBitmap(BitmapFac(R.drawable.live_count),
                24, 24, true);
    }

    public void setContext(SurfaceHolder surfaceHolder, Context context,
                           Handler handler) {
        // Only the handles are swapped. Score, state and objects stay in this thread.
        mSurfaceHolder = surfaceHolder;
        mHandler = handler;
        mContext = context;
        mRes = context.getResources();
    }

    // do methods
    private void doDraw(Canvas canvas) {
        // lockCanvas gives null when the surface is not available, so the loop waits half a second
        // instead of spinning.
        if (canvas == null) {
            SystemClock.sleep(500);
        } else if (mState == STATE_RUNNING) {

            this.doDrawRunning(canvas);
        } else if (mState == STATE_START) {
            this.doDrawReady(canvas);
        } else if (mState == STATE_PLAY || mState == STATE_LOSE
                || mState == STATE_PAUSE) {
            // mTitleBG2 is built once, at whatever canvas size holds on the first paused, played
            // or lost frame, and later size changes do not rescale it.
            if (mTitleBG2 == null) {
                mTitleBG2 = Bitmap.createScaledBitmap(
                        BitmapFac(R.drawable.title_menu), mCanvasWidth,
                        mCanvasHeight, true);
            }
            doDrawPlay(canvas);
        }
    }

    private void doDrawRunning(Canvas canvas) {

        // draw the background image
        if (mBackgroundImageFar != null)
            canvas.drawBitmap(mBackgroundImageFar, 0, 0, null);
        this.doObjectAnimation(canvas);

    }

    /**
     * Resets score and lives and loads the level. mObjectOne must be a new empty Vector before
     * firstObjectUnit, because loadObject appends to it and reads it while placing objects on the
     * screen edge.
     */
    public void setInitialGameState(int level) {
        gSelectLeve = level;
        mObjectOne = new Vector<ObjectOne>();
        mInitialized = true;
        gScore = 0;
        lastGScore = 0;
        gLive = 5;
        gMaxActiveObject = 1;

        this.firstObjectUnit(level);
        // The level's background is decoded at its own size, so it is scaled to the current canvas
        // once per level start.
        if (mBackgroundImageFar != null) {
            mBackgroundImageFar = Bitmap.createScaledBitmap(
                    mBackgroundImageFar, mCanvasWidth, mCanvasHeight, true);
        }

        // Taken after the level file is loaded, so the count covers only the objects the level
        // placed.
        this.gInitObject = this.mObjectOne.size();
        // Sends a message whose bundle key is "SHOW_REKLAMA" and whose value is empty.
        this.sendMessage("SHOW_REKLAMA", "");
    }

    /**
     * Runs one frame: spawn, collision and movement through updateObject, the HUD, the objects in
     * depth order, and finally frame pacing, which sets gSpeed for the next frame.
     */
    private void doObjectAnimation(Canvas canvas) {
        // Вычисляем время
        long frameTime = System.currentTimeMillis();
        int z = 0;
        // рисуем все активные объекты
        // then check for hits and remove as we go
        if (mObjectOne.size() - this.gInitObject < this.gMaxActiveObject) {
            this.doCreateObject();
        }
        this.updateObject(mKeyContext);
        // Drawn at y = height - 25, so the bottom of the 24-pixel icon sits one pixel above the
        // bottom edge.
        canvas.drawBitmap(this.mLiveCount, 1, mCanvasHeight - 25, null);
        Paint pT = new Paint();
        pT.setTextSize(14);
        pT.setTypeface(Typeface.SERIF);
        pT.setAlpha(150);
        canvas.drawText(" x " + gLive + "  score: " + gScore, 28,
                mCanvasHeight - 8, pT);
        Paint p = new Paint();
        p.setAlpha(150);
        // Layers 0, 1 and 2 are drawn in turn, so lower zLevel values end up underneath. An object
        // whose zLevel is outside 0 to 2 is never drawn.
        for (z = 0; z < 3; z++)
            for (int i = mObjectOne.size() - 1; i >= 0; i--) {
                ObjectOne obj = mObjectOne.elementAt(i);
                if (obj.zLevel == z) {
                    if (obj.path.ispath) {
                        // A path speed of zero or below falls back to 1. gSpeed still holds the
                        // value computed at the end of the previous frame.
                        if (obj.objectSpeed > 0) {
                            obj.path.setSpeed(obj.objectSpeed,
                                    this.gSpeed);
                        } else {
                            obj.path.setSpeed(1, this.gSpeed);
                        }
                        // Sends "NO_REKLAMA" when the object's centre is inside the top-left 310
                        // by 60 area.
                        if (obj.mDrawY <= 60 && obj.mDrawX <= 310) {
                            this.sendMessage("NO_REKLAMA", "");
                        }
                    }
                    // A trail is drawn only for paths with at least two points.
                    if (obj.path.paintPathState > 0
                            && obj.path.count > 1) {
                        Path path = new Path();
                        p.setStyle(Paint.Style.STROKE);
                        DashPathEffect dashPath = new DashPathEffect(new float[] {
                                20, 10 }, 1);
                        p.setPathEffect(dashPath);
                        // State 1 draws the whole path in solid white, 3 pixels wide, with
                        // 20-pixel dashes and 10-pixel gaps.
                        if (obj.path.paintPathState == 1) {
                            p.setARGB(255, 255, 255, 255);
                            p.setStrokeWidth(3);
                            path.moveTo(obj.path.retX(0),
                                    obj.path.retY(0));
                            for (int j = 1; j < obj.path.count; j++) {
                                path.lineTo(obj.path.retX(j),
                                        obj.path.retY(j));
                            }
                        }
                        // State 2 draws only the part still ahead, from the last point back to
                        // playIndex + 1, in thin grey.
                        if (obj.path.paintPathState == 2) {
                            p.setARGB(150, 150, 150, 150);
                            p.setStrokeWidth(1);
                            path.moveTo(
                                    obj.path.retX(obj.path.count - 1),
                                    obj.path.retY(obj.path.count - 1));
                            for (int j = obj.path.count - 2; j >= (obj.path.playIndex + 1); j--) {
                                path.lineTo(obj.path.retX(j),
                                        obj.path.retY(j));
                            }
                        }
                        path.moveTo(-5, -5);
                        path.lineTo(-3, -3);
                        path.close();
                        canvas.drawPath(path, p);
                    }
                    // Bitmaps are drawn centred on (mDrawX, mDrawY) by taking off the half sizes.
                    canvas.drawBitmap(obj.retDrawNow(), obj.mDrawX
                            - obj.halfX, obj.mDrawY - obj.halfY,
                            null);
                }
            }
        // Frame pacing: a frame shorter than 15 ms is padded to 15 ms, so the rate stays at about
        // 66 frames per second or less. A slow frame raises gSpeed instead, so paths can make up
        // for the lag: 100 ms gives 2, 200 ms gives 3, and 300 ms gives 4.
        long delta = frameTime - mLastBeatTime;
        this.gSpeed = 1;
        if (delta < 15) {
            SystemClock.sleep(15 - delta);
        }
        if (delta > 80) {
            this.gSpeed = 2;
        }
        if (delta > 160) {
            this.gSpeed = 3;
        }
        if (delta > 240) {
            this.gSpeed = 4;
        }
        // Records when this frame started, so the next delta covers both drawing and any sleep.
        mLastBeatTime = frameTime;
    }

    private void doDrawReady(Canvas canvas) {
        canvas.drawBitmap(mTitleBG, 0, 0, null);
    }

    private void doDrawPlay(Canvas canvas) {
        canvas.drawBitmap(mTitleBG2, 0, 0, null);
    }

    // structure methods
    public void sendMessage(String head, String mess) {
        // Each message carries a Bundle with exactly one string entry, and the handler tells
        // events apart by the key.
        Message msg = mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString(head, mess);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    // run methods
    @Override
    public void run() {
        // Loops until setRunning(false). Each pass handles state changes and then draws exactly
        // one frame.
        while (mRun) {
            Canvas canvas = null;
            if (mState == STATE_RUNNING) {
                this.showAlert();
                if (gLive <= 0)
                    mState = STATE_LOSE;
                // gScoreP holds the score from the previous pass, so each threshold (3, 15, 35,
                // 80, 110, 170) raises the spawn limit only on the pass where the score first
                // reaches it.
                if (gScore == 3 && gScoreP != gScore) {
                    gMaxActiveObject++;
                }
                if (gScore == 15 && gScoreP != gScore) {
                    gMaxActiveObject++;
                }
                if (gScore == 35 && gScoreP != gScore) {
                    gMaxActiveObject++;
                }
                if (gScore == 80 && gScoreP != gScore) {
                    gMaxActiveObject++;
                }
                if (gScore == 110 && gScoreP != gScore) {
                    gMaxActiveObject++;
                }
                if (gScore == 170 && gScoreP != gScore) {
                    gMaxActiveObject++;
                }

                // The score string is sent only when the score changes, not on every frame.
                if (gScoreP != gScore)
                    this.sendMessage("SCORE", mRes.getString(R.string.score) + ": " + gScore);
                gScoreP = gScore;
                gLiveP = gLive;
            } else if (mState == STATE_PLAY && mInitialized != true) {
                setInitialGameState(gSelectLeve);
            } else if (mState == STATE_LOSE && mInitialized) {
                mInitialized = false;
                this.sendMessage("STATE_LOSE", "1");
            }
            // Вычисление новых координат если игра идет
            try {
                // unlockCanvasAndPost sits in finally, so a locked canvas is always released, even
                // if drawing throws.
                canvas = mSurfaceHolder.lockCanvas(null);
                doDraw(canvas);
            } finally {
                if (canvas != null) {
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Checks every pair of line segments that belong to different objects. On the first crossing
     * it applies each interaction whose passive flag on one object matches the active flag on the
     * other: explode, rotate, push, reflect or score.
     */
    public void testCrossing() {
        int i, j;
        int sum = 0;
        // One flat buffer of world-space segments for all objects together, limited to 1000
        // segments. owners[k] gives the index in mObjectOne of the object that segment k belongs
        // to.
        float[] x1s = new float[1000];
        float[] y1s = new float[1000];
        float[] x2s = new float[1000];
        float[] y2s = new float[1000];
        int[] owners = new int[1000];
        for (i = mObjectOne.size() - 1; i >= 0; i--) {
            ObjectOne obj = mObjectOne.elementAt(i);
            for (j = 0; j < obj.dim.count; j++) {
                // rotationAngle turns segment j to the path's current angle and leaves the offsets
                // in dX1 to dY2, which are then moved to the object's position.
                obj.dim.rotationAngle(obj.path.retAngle(), j);

                x1s[sum] = obj.mDrawX + obj.dim.dX1;
                y1s[sum] = obj.mDrawY + obj.dim.dY1;
                x2s[sum] = obj.mDrawX + obj.dim.dX2;
                y2s[sum] = obj.mDrawY + obj.dim.dY2;
                owners[sum] = i;
                sum++;
            }
        }

        Cross cross = null;
        int ind2 = -1;
        int ind1 = -1;
        for (i = 0; i < sum - 1; i++) {
            for (j = i + 1; j < sum; j++) {
                // An owner of -1 marks an object already handled in this pass, and segments of the
                // same object are never tested against each other.
                if (owners[i] >= 0 && owners[j] >= 0 && owners[i] != owners[j]) {
                    cross = Dimensions.crossLine(x1s[i], y1s[i], x2s[i], y2s[i],
                            x1s[j], y1s[j], x2s[j], y2s[j]);
                    if (cross.crosed == true) {

                        ind1 = owners[i];
                        ind2 = owners[j];
                        ObjectOne obj1 = mObjectOne.elementAt(ind1);
                        ObjectOne obj2 = mObjectOne.elementAt(ind2);

                        // если прозошло пересечение, нужно:
                        // 1 посмотреть есть ли у них взрывающиеся активности ,
                        // взрываем или блоютим строки если дошло до нулевых
                        if ((obj1.expP && obj2.expA)) {
                            obj1.exBoom = true;
                        }
                        if ((obj2.expP && obj1.expA)) {
                            obj2.exBoom = true;
                        }
                        // -----------
                        // 2 посмотреть есть ли у них вращательные активности
                        // задаем поворот, через угол их разницы и расстояние от
                        // центра до точки пересечения
                        if ((obj1.rotateP && obj2.rotateA)) {
                            // Rotation impulse grows with how far from the centre the hit lands.
                            // For example, a hit 20 px from the centre with momentMax 40 and
                            // kRotation 3 gives 3 * 2 * (20 / 40) = 3.
                            float xr = cross.X - obj1.mDrawX;
                            float yr = cross.Y - obj1.mDrawY;
                            float ir = (float) Math.sqrt(xr * xr + yr * yr);
                            float ugol = obj1.path.retAnglXY(cross.X, cross.Y,
                                    obj1.mDrawX, obj1.mDrawY)
                                    - obj2.path.retAngle();
                            obj1.path.setImpulseR(ugol, obj1.kRotation * 2
                                    * (ir / obj1.momentMax));
                            this.playSound(ind1, obj1.sound[1], obj1.mDrawX,
                                    obj1.mDrawY);
                        }
                        if ((obj2.rotateP && obj1.rotateA)) {
                            float xr = cross.X - obj2.mDrawX;
                            float yr = cross.Y - obj2.mDrawY;
                            float ir = (float) Math.sqrt(xr * xr + yr * yr);
                            float ugol = obj1.path.retAnglXY(cross.X, cross.Y,
                                    obj2.mDrawX, obj2.mDrawY)
                                    - obj1.path.retAngle();
                            obj2.path.setImpulseR(ugol, obj2.kRotation * 2
                                    * (ir / obj2.momentMax));
                            this.playSound(ind2, obj2.sound[1], obj2.mDrawX,
                                    obj2.mDrawY);
                        }
                        // -----------
                        // 3 двигаем объект
                        if ((obj1.moveP && obj2.moveA)) {
                            // ug is the angle, in degrees, from the object's centre to the
                            // crossing point. The push is scaled by cos(ug), so ug = 60 gives half
                            // of kMassa.
                            float ug = obj1.path.retAnglXY(cross.X, cross.Y,
                                    obj1.mDrawX, obj1.mDrawY);
                            // Only objects with rotateObj get the cosine factor; the others take
                            // the full kMassa.
                            float k = (float) Math.cos(Math.PI / 180 * ug);
                            if (obj1.path.rotateObj == false)
                                k = 1f;
                            obj1.path.setImpulseM(ug, obj1.kMassa * k);
                            this.playSound(ind1, obj1.sound[2], obj1.mDrawX,
                                    obj1.mDrawY);
                        }
                        if ((obj2.moveP && obj1.moveA)) {
                            float ug = obj1.path.retAnglXY(cross.X, cross.Y,
                                    obj2.mDrawX, obj2.mDrawY);
                            float k = (float) Math.cos(Math.PI / 180 * ug);
                            if (obj2.path.rotateObj == false)
                                k = 1f;
                            obj2.path.setImpulseM(ug, obj2.kMassa * k);
                            this.playSound(ind2, obj2.sound[2], obj2.mDrawX,
                                    obj2.mDrawY);
                        }
                        // -----------
                        // 4 отражение от препятствия
                        if ((obj1.reflectP && obj2.reflectA)) {
                            obj1.path.reflect();
                            this.playSound(ind1, obj1.sound[3], obj1.mDrawX,
                                    obj1.mDrawY);
                        }
                        if ((obj2.reflectP && obj1.reflectA)) {
                            obj2.path.reflect();
                            this.playSound(ind2, obj2.sound[3], obj2.mDrawX,
                                    obj2.mDrawY);
                        }
                        // -----------
                        // 5 если собираемый объект - то добавляем +1 , убираем
                        // этот объект, a если 2 собираемых, то
                        // добавляем причитающиеся и убираем 2 объекта, воспроизводим
                        // звук собирания
                        // (updateObject removes them after the pass, so ind1, ind2 and owners
                        // keep pointing at the same objects)
                        if ((obj1.scoreP && obj2.scoreA)) {
                            // A scoring object is only flagged here. It stays in mObjectOne until
                            // updateObject's loop, so the indices in owners remain valid for the
                            // rest of this pass.
                            this.gScore++;
                            obj1.destroyThis = true;
                            // Spawns a "plusone" object at the collected object's position, with a
                            // zero angle.
                            this.doCreationPosObject("plusone", obj1.mDrawX,
                                    obj1.mDrawY, 0);
                            this.playSound(ind1, obj1.sound[4], obj1.mDrawX,
                                    obj1.mDrawY);
                        }
                        if ((obj2.scoreP && obj1.scoreA)) {
                            this.gScore++;
                            obj2.destroyThis = true;
                            this.doCreationPosObject("plusone", obj2.mDrawX,
                                    obj2.mDrawY, 0);
                            this.playSound(ind2, obj2.sound[4], obj2.mDrawX,
                                    obj2.mDrawY);
                        }
                        // -----------
                        if ((obj1.exBoom || obj2.exBoom) == true) {
                            gLive--;
                        }
                        // both objects take no further part in this pass
                        for (int k = 0; k < sum; k++) {
                            if ((owners[k] == ind1) || (owners[k] == ind2))
                                owners[k] = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the object whose centre is closest to (X, Y) and strictly within 52 px, or null if
     * none is that close. Because of the strict comparison, a tie goes to the higher index.
     */
    public ObjectOne retIndex(float X, float Y) {
        float xr, yr, ir;
        ObjectOne retObj = null;
        float min = 52f;
        for (int i = this.mObjectOne.size() - 1; i >= 0; i--) {
            ObjectOne obj = mObjectOne.elementAt(i);
            xr = X - obj.mDrawX;
            yr = Y - obj.mDrawY;
            ir = (float) Math.sqrt(xr * xr + yr * yr);
            if (ir < min) {
                min = ir;
                retObj = obj;
            }
        }
        return retObj;
    }

    /**
     * testCrossing runs first, so the flags it sets (destroyThis, exBoom) are acted on in the same
     * frame before the positions move.
     */
    protected void updateObject(Object inputContext) {
        int i = 0;
        int k = 0;
        this.testCrossing();
        if (this.mObjectOne == null || this.mObjectOne.size() == 0)
            return;
        // Walks backwards, so removing element i does not shift the elements still to be visited.
        for (i = this.mObjectOne.size() - 1; i >= 0; i--) {
            ObjectOne obj = this.mObjectOne.elementAt(i);
            if (obj.destroyThis) {
                this.mObjectOne.removeElementAt(i);
            }
            // Вычисление новых координат
            if (obj.path.ispath && obj.path.isplay) {
                obj.path.nextPlay();
            }
            if (obj.exBoom == true) {
                Random rand = new Random();
                // Picks one of explode1, explode2 or explode3 at random.
                k = rand.nextInt(3) + 1;
                this.doCreationPosObject("explode" + k, obj.mDrawX,
                        obj.mDrawY, 0);
                this.playSound(i, obj.sound[0], obj.mDrawX, obj.mDrawY);
                mObjectOne.removeElementAt(i);
            }
            // The drawing position is copied from the path after every impulse update, and
            // collision tests use these mDraw coordinates.
            obj.path.updateImpulse();
            obj.mDrawX = obj.path.retPlayX();
            obj.mDrawY = obj.path.retPlayY();
        }
    }

    /**
     * Plays a sound panned by the x position. The same sound from the same object is held back if
     * it played less than 250 ms ago.
     */
    private void playSound(int index, int id, float x, float y) {
        float halfWidth = 0;
        if (index >= 0) {
            ObjectOne objectOne = this.mObjectOne.elementAt(index);
            if (System.currentTimeMillis() - objectOne.soundLast[id] < 250)
                return;
            else {
                objectOne.soundLast[id] = System.currentTimeMillis();
            }
        }

        // Example: on a 480-px canvas, halfWidth is 240, so x = 360 gives a balance of 0.5, a left
        // volume of 0.25 and a right volume of 0.75. x = 0 gives left 1 and right 0. At exactly
        // the centre both stay at 1.
        halfWidth = this.mCanvasWidth / 2;
        float Lvolume = 1;
        float Rvolume = 1;
        float balans = (x - halfWidth) / halfWidth;
        if (balans < 0) {
            Lvolume = (float) (0.5 + Math.abs(balans / 2));
            Rvolume = (float) (0.5 - Math.abs(balans / 2));
        }
        if (balans > 0) {
            Lvolume = (float) (0.5 - Math.abs(balans / 2));
            Rvolume = (float) (0.5 + Math.abs(balans / 2));
        }
        // An id of 0 means no sound: loadObject stores 0 for sound names of two characters or
        // fewer.
        if (id > 0)
            soundPool.play(id, gVolume * Lvolume, gVolume * Rvolume, 1, 0, 0);
    }

    /**
     * Reads the level resource. Sections are split on "***" and picked by level index. In the
     * chosen section, each comma-separated line is a command: loadObject (name, x, y, angle),
     * mBackgroundImageFar (a drawable name or "none"), or doCreateObject (a spawnable name).
     */
    private void firstObjectUnit(int level) {
        byte[] byteArray;
        String buf = "";
        String[] result;
        int i;
        this.doCreateCount = 0;
        byteArray = AGLib.readFile(this.mContext.getResources().openRawResource(
                R.raw.level));
        try {
            if (byteArray != null) {
                // A resource of 100 bytes or fewer is left undecoded, so buf stays empty and no
                // level line is processed.
                if (byteArray.length > 100) {
                    buf = new String(byteArray, "UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {

        }
        if (buf.length() > 0) {
            result = AGLib.explode("***", buf);
            buf = result[level];
            result = AGLib.explode("\n", buf);
            for (i = 0; i < result.length; i++) {
                String[] testDate = AGLib.explode(",", result[i]);
                if (testDate[0].equals("loadObject")) {
                    this.loadObject(testDate[1], AGLib.rf(testDate[2]),AGLib.rf(testDate[3]), AGLib.rf(testDate[4]));
                }
                if (testDate[0].equals("mBackgroundImageFar")) {
                    if(testDate[1].equals("none"))
                    {
                    	this.mBackgroundImageFar=null;
                    }else{
                    	// The drawable is looked up by its name from the file, in this package.
                    	int id = this.mContext.getResources().getIdentifier(
                            testDate[1], "drawable", this.mContext.getPackageName());
                    	this.mBackgroundImageFar=BitmapFac(id);
                    }
                }
                if (testDate[0].equals("doCreateObject")) {
                    // Appends to the 30-slot spawn list. doCreateCount is reset at the top of this
                    // method.
                    gDoCreateObject[doCreateCount] = testDate[1];
                    doCreateCount++;
                }
            }

        }
    }

    /**
     * Picks a spawn name by rounding a random value in [0, doCreateCount - 1). With 3 names, index
     * 1 is twice as likely as 0 or 2. The 0, 0, 0 arguments make loadObject use the position from
     * the object file.
     */
    private void doCreateObject() {
        int now = (int) Math.round(Math.random() * (doCreateCount - 1));
        this.loadObject(gDoCreateObject[now], 0, 0, 0);
    }

    private void doCreationPosObject(String name, float x, float y, float angle) {
        this.loadObject(name, x, y, angle);
    }
    /**
     * Returns the text block for an object name. On first use it splits the object resource on a
     * run of 18 asterisks and stores each block's name, which is the second comma field of its
     * first part. If nothing matches, index stays 0 and the first block is returned; with
     * duplicate names the last one wins.
     */
    private String retObjectData(String name){
    	byte[] byteArray;
        String buf = "";
        String[] result;
        String[] result2;
        int i;
        if (gObjectString == null) {
            byteArray = AGLib.readFile(this.mContext.getResources()
                    .openRawResource(R.raw.object));
            try {
                if (byteArray != null) {
                    if (byteArray.length > 100) {
                        buf = new String(byteArray, "UTF-8");
                    }
                }
                gObjectString = AGLib.explode("******************", buf);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            gNameObjectString = new String[gObjectString.length];
            for (i = 0; i < gObjectString.length; i++) {
                result = AGLib.explode(gObjectString[i]);
                result2 = AGLib.explode(",", result[0]);
                gNameObjectString[i] = result2[1];
            }
        }
        int index=0;
        for (i = 0; i < gNameObjectString.length; i++) {
        	if(gNameObjectString[i].equals(name)){
        		index=i;
        	}
        }
        return gObjectString[index];
    }

    /**
     * Builds an ObjectOne from its block and appends it to mObjectOne. The parts are: 1 type flags
     * and speed, 2 drawable names, 3 sound names, 4 path and position settings, 5 collision lines,
     * 6 physics values.
     */
    private void loadObject(String name, float x, float y, float angle) {
        String buf;
        String[] result;
        String[] testDate;
        buf=this.retObjectData(name);
        if (buf.length() > 0) {
            result = AGLib.explode(buf);
            testDate = AGLib.explode(",", result[1]);
            ObjectOne newObj = new ObjectOne();
            // Part 1: z level, ten boolean type flags, the path-drawing flag, the speed, and an
            // optional step as the 14th field.
            newObj.setZLevel(AGLib.ri(testDate[0]));
            newObj.setType(AGLib.rb(testDate[1]),
                    AGLib.rb(testDate[2]),
                    AGLib.rb(testDate[3]),
                    AGLib.rb(testDate[4]),
                    AGLib.rb(testDate[5]),
                    AGLib.rb(testDate[6]),
                    AGLib.rb(testDate[7]),
                    AGLib.rb(testDate[8]),
                    AGLib.rb(testDate[9]),
                    AGLib.rb(testDate[10]));
            newObj.setPathState(AGLib.rb(testDate[11]));
            newObj.objectSpeed = AGLib.rf(testDate[12]);
            if(testDate.length>13){
            	newObj.objectStep = AGLib.rf(testDate[13]);
            }
            testDate = AGLib.explode(",", result[2]);
            int i = 0,id;
            // Each drawable is decoded only the first time its resource id is seen. Later objects
            // share the cached Bitmap.
            for (i = 0; i < testDate.length; i++) {
            	id = this.mContext.getResources().getIdentifier(testDate[i],
                         "drawable", this.mContext.getPackageName());
                if(this.retIfid(id)<0){
                	this.mObject[this.addIfid(id)] = this.BitmapFac(id);	
                }
                newObj.addBitmap(this.mObject[this.retIfid(id)]);
            }
            testDate = AGLib.explode(",", result[3]);
            for (i = 0; i < testDate.length; i++) {
                try {
                    // Names of two characters or fewer mean "no sound" for that slot. A sound that
                    // fails to load is skipped by the empty catch and leaves its slot unchanged.
                    if (testDate[i].length() > 2) {
                    	id = this.mContext.getResources().getIdentifier(testDate[i], "raw",
                                this.mContext.getPackageName());
                        if(this.retIfid(id)<0){
                        	// The sound is loaded from a file descriptor, which is closed after
                        	// load() is called.
                        	AssetFileDescriptor afd = this.mContext.getResources().openRawResourceFd(id);
                        	this.mSoundId[addIfid(id)]= soundPool.load(afd, 1);
                        	afd.close();
                        }
                        newObj.sound[i] = this.mSoundId[this.retIfid(id)];
                    } else {
                        newObj.sound[i] = 0;
                    }
                } catch (Exception e) {

                }
            }
            // Part 5 is read before part 4 because edge placement below tests the new object's
            // collision lines against existing objects. Lines are separated by ";" and each holds
            // x1, y1, x2, y2, scaled by density.
            testDate = AGLib.explode(";", result[5]);
            for (i = 0; i < testDate.length; i++) {
                String[] line = AGLib.explode(",", testDate[i]);
                newObj.dim.addLine(density * AGLib.rf(line[0]), density
                        * AGLib.rf(line[1]), density
                        * AGLib.rf(line[2]), density
                        * AGLib.rf(line[3]));
            }
            testDate = AGLib.explode(",", result[4]);
            newObj.path.setType(AGLib.rb(testDate[0]),
                    AGLib.rb(testDate[1]));
            newObj.setDesAni(AGLib.rb(testDate[2]));
            // The fourth field of part 4 chooses a random start on the screen edge. Otherwise the
            // start is a fixed or given position.
            if (AGLib.rb(testDate[3]) == true) {
                // pick a start point on the screen edge away from other objects
                float tX = 0, tY = 0;
                // Tries up to 15 edge points and keeps the first one that is more than 60 px from
                // every other object's corner, whose placed lines cross none of the others, and
                // whose line to some other object's centre crosses that object's outline. If no
                // try passes, the last candidate is used.
                for (int k = 0; k < 15; k++) {
                    if (Math.round(Math.random()) == 1) {
                        tX = (float) (Math.random() * mCanvasWidth);
                    } else {
                        tY = (float) (Math.random() * mCanvasHeight);
                    }

                    if (tX > 0) {
                        if (Math.round(Math.random()) == 1) {
                            tY = mCanvasHeight;
                        } else {
                            tY = 0;

                        }
                    } else {
                        if (Math.round(Math.random()) == 1) {
                            tX = mCanvasWidth;
                        } else {
                            tX = 0;
                        }
                    }
                    double lmin = 10000;
                    boolean cros = false;
                    boolean cros_two = false;
                    for (int j = mObjectOne.size() - 1; j >= 0; j--) {
                        ObjectOne other = mObjectOne.elementAt(j);
                        double distance = Math.sqrt(Math.pow((other.mDrawX
                                - other.halfX - tX), 2)
                                + Math.pow(
                                (other.mDrawY - other.halfY - tY),
                                2));
                        int n=0, m=0;
                        Cross cr;
                        
                        for (n = 0; n < other.dim.count; n++) {
                            other.dim.rotationAngle(other.path.retAngle(), n);
                        	cr = Dimensions.crossLine(
                                    other.mDrawX
                                            + other.dim.dX1,
                                    other.mDrawY
                                            + other.dim.dY1,
                                   other.mDrawX
                                            + other.dim.dX2,
                                    other.mDrawY
                                            + other.dim.dY2, tX,
                                    tY, other.mDrawX,
                                    other.mDrawY);
                            if (cr.crosed == true) {
                                cros_two = true;
                            }
                            for (m = 0; m < newObj.dim.count; m++) {
                                other.dim.rotationAngle(
                                        other.path.retAngle(), n);
                                newObj.dim.rotationAngle(
                                        newObj.path.retAngle(), m);
                                cr = Dimensions
                                        .crossLine(
                                                other.mDrawX
                                                        + other.dim.dX1,
                                                other.mDrawY
                                                        + other.dim.dY1,
                                                other.mDrawX
                                                        + other.dim.dX2,
                                                other.mDrawY
                                                        + other.dim.dY2,
                                                tX + newObj.dim.dX1, tY
                                                        + newObj.dim.dY1,
                                                tX + newObj.dim.dX2, tY
                                                        + newObj.dim.dY2);
                                if (cr.crosed == true) {
                                    cros = true;
                                }
                            }
                        }
                        if (distance < lmin)
                            lmin = distance;
                    }
                    if (lmin > 60 && cros == false && cros_two == true) {
                        break;
                    }
                }
                // The path runs from the edge point to a random point on the canvas, scaled by
                // density.
                newObj.path.addPoint(tX, tY);
                newObj.path.addPoint(density * (float) (Math.random() * mCanvasWidth),
                        density * (float) (Math.random() * mCanvasHeight));
            } else {
                float dx = 0, dy = 0;
                // The optional eighth field moves the position by half the canvas, so its
                // coordinates become relative to the screen centre.
                if (testDate.length > 7) {
                    if (AGLib.rb(testDate[7])) {
                        dx = mCanvasWidth / 2;
                        dy = mCanvasHeight / 2;
                    }
                }
                // Callers that pass a real position (explosions, "plusone") place the object
                // there. The 0, 0 used for spawns and for level lines with zero coordinates falls
                // back to the file's x, y and angle.
                if (Math.abs(x + y) > 0) {
                    newObj.path.setXY(x + dx, y + dy);
                    newObj.path.setAngle(angle);
                } else {
                    newObj.path.setXY(density * AGLib.rf(testDate[4]) + dx, density
                            * AGLib.rf(testDate[5]) + dy);
                    newObj.path.setAngle(AGLib.rf(testDate[6]));

                }
            }

            newObj.path.visiblePath = false;
            testDate = AGLib.explode(",", result[6]);
            // The starting draw position is the path's first point, so a new object is drawn in
            // place before its path has been advanced.
            newObj.mDrawY = newObj.path.retY(0);
            newObj.mDrawX = newObj.path.retX(0);
            // Part 6: centre of gravity (scaled), momentMax (scaled), then kMassa and kRotation,
            // used by testCrossing for push and spin, and a flag that starts the path playing at
            // once.
            newObj.cGrX = density * AGLib.rf(testDate[0]);
            newObj.cGrY = density * AGLib.rf(testDate[1]);
            newObj.momentMax = density * AGLib.rf(testDate[2]);
            newObj.kMassa = AGLib.rf(testDate[3]);
            newObj.kRotation = AGLib.rf(testDate[4]);
            newObj.mStartTime = System.currentTimeMillis();
            if (AGLib.rb(testDate[5])) {
                newObj.path.play();
            }
            mObjectOne.add(newObj);
        }
    }

    /**
     * Decodes a drawable with inScaled off, so the bitmap keeps its pixel size instead of being
     * scaled to the screen density.
     */
    private Bitmap BitmapFac(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = (int) (DisplayMetrics.DENSITY_DEFAULT * density);
        options.inScaled = false;
        return BitmapFactory.decodeResource(mRes, id, options);
    }

    /**
     * Reserves the next shared cache slot for a resource id and returns its index. There is no
     * bound check against the 100-slot arrays.
     */
    private int addIfid(int id) {
        arrIdBitmap[mObjectCount] = id;
        mObjectCount++;
        return mObjectCount - 1;
    }

    /**
     * Linear search of the shared cache. It returns the slot index for the id, or -1 if the id is
     * not cached.
     */
    private int retIfid(int id) {
        for (int i = 0; i < mObjectCount; i++) {
            if (arrIdBitmap[i] == id)
                return i;
        }
        return -1;
    }

    // data and structure methods
	public void setRunning(boolean b) {
        // Controls run()'s loop. Setting false ends the loop after the current frame.
        mRun = b;
    }

    /*
     * getGameState() Returns the current game state (integer), useful for
     * determining the kind of onKeyDown or onKeyUp we need to handle.
     */
    public int getGameState() {
        synchronized (mSurfaceHolder) {
            return mState;
        }
    }

    public void setGameState(int mode) {
        // The lock is re-entrant, so calling the two-argument form while holding it is allowed.
        synchronized (mSurfaceHolder) {
            setGameState(mode, null);
        }
    }

    public void setGameState(int state, CharSequence message) {
        synchronized (mSurfaceHolder) {
            if (mState != state) {
                mState = state;
            }

            // Every call that leaves the state at STATE_RUNNING clears queued events and the key
            // context, even when the state did not change.
            if (mState == STATE_RUNNING) {
                // Initialize the key context
                mEventQueue.clear();
                mKeyContext = null;

            }

        }
    }

    /*
     * setSurfaceSize Sets the surface size and, if needed, initializes the
     * game state for the new size.
     */
    public void setSurfaceSize(int width, int height) {
        synchronized (mSurfaceHolder) {
            // synchronized to make sure these all change atomically
            mCanvasWidth = width;
            mCanvasHeight = height;
            mTitleBG = Bitmap.createScaledBitmap(BitmapFac(R.drawable.title_menu),
                    mCanvasWidth, mCanvasHeight, true);

            // The first size report loads the level at the real canvas size, so edge spawns and
            // background scaling use the right dimensions.
            if (!mInitialized)
                setInitialGameState(gSelectLeve);
        }
    }

    /*
     * pause() If the game is running, pauses the game, otherwise does nothing.
     */
    public void pause() {
        synchronized (mSurfaceHolder) {
            // Only a running game changes state. Every other state is left as it is.
            if (mState == STATE_RUNNING)
                setGameState(STATE_PAUSE);
        }
    }

    /**
     * Score seen on the previous pass of run(), used to fire each threshold and each score message
     * once.
     */
    private int gScoreP;

    /**
     * Sends "ALERT" once when the score reaches 50, 100 or 150. lastGScore keeps the message from
     * repeating while the score stays at that value.
     */
    public void showAlert() {
        if (gScore != lastGScore) {
            if (gScore == 50) {
                this.sendMessage("ALERT", "");
            }
            if (gScore == 100) {
                this.sendMessage("ALERT", "");
            }
            if (gScore == 150) {
                this.sendMessage("ALERT", "");
            }
        }
        this.lastGScore = gScore;
    }
}
