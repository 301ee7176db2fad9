/*
 * A game object that follows a PathCB and is drawn as a cycle of up to 14 bitmap frames rotated to
 * the path's direction. rotate advances a fractional frame counter, faster when the path reports
 * more speed, picks a frame and returns a rotated copy of it. It also updates halfX and halfY so
 * callers can center the copy. When thisAni is set, the frames play once at a fixed rate and
 * destroyThis is raised when the counter wraps around.
 */
package com.valdalia.game.crazybitlees;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ObjectOne {
	 public int mAniIndex = 0;
	public float mDrawY = 0;
	public float mDrawX = 0;
	public float cGrX= 0;
	public float cGrY= 0;
    public boolean mExploding = false;
    public boolean mMissed = false;
    public long mStartTime = 0;
	
	public PathCB path=null;
	public Dimensions dim=null;
	public boolean exBoom=false;
	public Bitmap draw=null;
	/**
	 * Frame copies added by addBitmap; the first countBmp entries are valid, at most 14.
	 */
	private Bitmap[] frames = new Bitmap[14];
	private int countBmp=0;
	private float playNow=0;
	public float playStep=0.5f;
	public float objectSpeed=0;
	public float objectStep=1;
	public float halfX=0;
	public float halfY=0;
	public float momentMax=0;
    public float kMassa=0;
    public float kRotation=0;
    public boolean expA=false;
    public boolean expP=false;
    public boolean rotateA=false;
    public boolean rotateP=false;
    public boolean reflectA=false;
    public boolean reflectP=false;
    public boolean moveA=false;
    public boolean moveP=false;
    public boolean scoreA=false;
    public boolean scoreP=false;
    public boolean pathState=false;
    public boolean thisAni=false;
    public boolean destroyThis=false;
    public int zLevel=0;
    
    public int []sound=new int[100];
	public long []soundLast=new long[100];
    
    ObjectOne(){
		path=new PathCB();
		dim=new Dimensions();
    }
	
	public void setType(boolean e,boolean e1,
                        boolean r,boolean r1,
                        boolean ref,boolean ref1,
                        boolean m,boolean m1,
                        boolean s,boolean s1){
		expA=e;
		expP=e1;
		rotateA=r;
		rotateP=r1;
		reflectA=ref;
		reflectP=ref1;
		moveA=m;
		moveP=m1;
		scoreA=s;
		scoreP=s1;
	}
    public void setDesAni(boolean b){
        thisAni=b;
    }

	public void setZLevel(int z){
		zLevel=z;
	}
    public void setPathState(boolean z){
        pathState=z;
    }
	 
	/**
	 * Appends a copy of source as the next frame. At most 14 frames fit, and rotate needs at least
	 * one frame before it is called.
	 */
	public void addBitmap(Bitmap source){
		frames[countBmp]=Bitmap.createBitmap(source);
		countBmp++;
	}
	
	/**
	 * Returns the current frame rotated by degree. Example with thisAni set and playStep 0.5: the
	 * counter goes 0.5, 1.0, 1.5 and Math.round picks frames 1, 1, 2. At 13.5 it rounds to 14,
	 * which wraps to frame 0 and sets destroyThis for a 14-frame object.
	 */
	public Bitmap rotate(float degree){
        if(!thisAni){
            playNow+=(playStep*0.8f*objectStep*path.getCorSpeed());
        }else{
            playNow+=playStep;
        }
		int index=Math.round(playNow);
		if(index>=countBmp){
			playNow=0;
			index=0;
            if(thisAni){
                destroyThis=true;
            }
		}
		// An object whose path is neither playing nor moving shows frame 0, while the counter
		// keeps advancing.
		if(!path.isplay && !thisAni && !path.ismove){
			index=0;
		}
		 Matrix matrix = new Matrix();
	    matrix.postRotate(degree);
	    Bitmap ret=Bitmap.createBitmap(frames[index], 0, 0, 
	    		frames[index].getWidth(), frames[index].getHeight(),
	    		matrix, true);
	    // Rotation enlarges the bounding box, so the half sizes are taken from the rotated bitmap
	    // rather than the source frame.
	    halfX=ret.getWidth()/2;
	    halfY=ret.getHeight()/2;
	    return ret;
	}
    /**
     * The bitmap is rotated by the path angle with its sign reversed.
     */
    public Bitmap retDrawNow(){
        return rotate(-1*path.retAngle());
    }
	 
}
