/*
 * Single-finger form of path drawing. A down event grabs the object under the scaled point and
 * restarts its path, a move extends the path and starts playback, and an up marks it finished.
 * currentObject tracks only one object at a time.
 */
package com.valdalia.game.crazybitlees;

import android.view.MotionEvent;
import android.view.View;

public class GameTouchOld implements View.OnTouchListener {
	ObjectGameThread mGameThread=null;
	ObjectOne currentObject=null;
	float scale=0;
	GameTouchOld(ObjectGameThread m,float k){
		mGameThread =m;
		scale=k;
	}
	public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();
			// The raw action is compared, so events from secondary pointers, whose action carries
			// index bits, match no case and are ignored.
			switch (action) {
			case MotionEvent.ACTION_UP:
				if(currentObject!=null){
					if(!currentObject.path.isplay)
					  currentObject.path.play();
					currentObject.path.paintPathState=2;
					currentObject=null;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(currentObject!=null){
					currentObject.path.addPoint(scale*event.getX(), scale*event.getY());
					if(!currentObject.path.isplay)currentObject.path.play();
				}
				break;
			case MotionEvent.ACTION_DOWN:
				currentObject=mGameThread.retIndex(scale*event.getX(), scale*event.getY());
				if(currentObject!=null && currentObject.pathState && currentObject.path.paintPathState!=1){
					currentObject.path.stop();
					currentObject.path.deletePath();
					currentObject.path.addPoint(scale*event.getX(), scale*event.getY());
					currentObject.path.paintPathState=1;
				}else{
					currentObject=null;
				}
				break;

			}
			return true;
		}
}
