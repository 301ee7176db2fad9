/*
 * Lets several fingers each drag a path for a game object at the same time. A down event claims
 * one of 50 slots for the pointer id and records the object found under the scaled touch point. A
 * move appends the scaled point to that object's path and starts it, and an up or cancel marks the
 * path finished and frees the slot. pointerToObject maps each slot to a pointer id and
 * touchedObjects holds the object for each slot, so the two arrays have to change together.
 */
package com.valdalia.game.crazybitlees;

import android.view.MotionEvent;
import android.view.View;

public  class GameTouch implements View.OnTouchListener {
	ObjectGameThread mGameThread=null;
	float scale=0;
	
	ObjectOne touchedObjects[] =null;
	int [] pointerToObject=null;
	/**
	 * Java fills new int arrays with 0, so the first down resets every slot to -1 (free) before
	 * any slot is claimed.
	 */
	boolean first=true;
	
	GameTouch(ObjectGameThread m,float k){
		touchedObjects =new ObjectOne[50];
		pointerToObject=new int[50];
		mGameThread =m;
		scale=k;
	}
	
	/**
	 * Returns the slot that holds pointer id, or -1 if no slot does.
	 */
	int findObjectIndex(int id){
		for(int i=0;i<50;i++){
			if(pointerToObject[i]==id){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Claims the first free slot for id and returns it, or returns -1 when all 50 are taken.
	 */
	int setOoForId(int id){
		if(first){
			for(int i=0;i<50;i++){
				pointerToObject[i]=-1;
			}
			first=false;
		}
			for(int i=0;i<50;i++){
				if(pointerToObject[i]==-1){
					pointerToObject[i]=id;
					return i;
				}
		   }
		return -1;		
	}
	
	void deleteOoForId( int slot){
		pointerToObject[slot]=-1;
	}
	
	/**
	 * Handles every pointer in the event, not only idn, because a move event carries the positions
	 * of all active fingers. Pointers whose slot holds no object are ignored.
	 */
	void actMove(int idn,MotionEvent event){
		 
		int slot=-1;
		
		 for (int index = 0; index < event.getPointerCount(); index++) {
			 slot=findObjectIndex(event.getPointerId(index));
			 
			 if (slot >= 0){
				 if(touchedObjects[slot]!=null){
					 touchedObjects[slot].path.addPoint(scale*event.getX(index), scale*event.getY(index));
					 if(!touchedObjects[slot].path.isplay)touchedObjects[slot].path.play();
				 }
			 }
		   }
	}
	
	/**
	 * The slot is claimed even when no object is grabbed, so the matching up event still finds and
	 * frees it.
	 */
	void actDown(int idn,MotionEvent event){
		int slot=setOoForId(idn);
		int index=event.findPointerIndex(idn);
		if(index>= 0){
			touchedObjects[slot]=mGameThread.retIndex(scale*event.getX(index), scale*event.getY(index));
			// An object is grabbed only if it accepts paths and is not already being drawn (state
			// 1), which keeps two fingers from drawing one object. The old path is then cleared
			// and restarted at the touch point.
			if(touchedObjects[slot]!=null && touchedObjects[slot].pathState && touchedObjects[slot].path.paintPathState!=1){
				touchedObjects[slot].path.stop();
				touchedObjects[slot].path.deletePath();
				touchedObjects[slot].path.addPoint(scale*event.getX(index), scale*event.getY(index));
				touchedObjects[slot].path.paintPathState=1;
			}else{
				touchedObjects[slot]=null;
			}
		}
	}
	
	void actUp(int id,MotionEvent event){
		int slot=findObjectIndex(id);
		// Starts the path if no move already did, then marks it finished (state 2) and releases
		// the object.
		if(slot>=0 && touchedObjects[slot]!=null){
			if(!touchedObjects[slot].path.isplay)touchedObjects[slot].path.play();
			touchedObjects[slot].path.paintPathState=2;
			touchedObjects[slot]=null;
		}
		deleteOoForId( slot);
		
	}
	
	/**
	 * Returning true consumes the event, so later move and up events for the same gesture keep
	 * arriving.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		
		// Extract the action code from the event
        int action = event.getAction();
        
		// Extract the index of the pointer that triggered the event
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);
        
		// Masking drops the pointer index bits, so down and up events from secondary fingers reach
		// the same cases.
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			   pointerId = event.getPointerId(index);
			   actDown(pointerId,event);  
			  break;
		  
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				pointerId = event.getPointerId(index);
				actUp(pointerId,event);
			  break;
			case MotionEvent.ACTION_CANCEL:
				// the whole gesture ends, so every finger's slot is freed
				for (int i = 0; i < event.getPointerCount(); i++) {
					actUp(event.getPointerId(i),event);
				}
			  break;
			case MotionEvent.ACTION_MOVE:
				actMove(pointerId,event);
			  break;
		}        
		return true;
	}

}
