/*
 * A FrameLayout button that draws a menu image with centered bold text over it and plays a click
 * sound from its own SoundPool. A click shows the pressed image and white text. mUpdateTimeTask
 * then restores the normal look after 100 ms and forwards the click to the listener set by
 * setOnCrazyClickListener another 100 ms later, so the press stays visible before the action runs.
 */
package com.valdalia.game.crazybitlees;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

public class ImageButton extends FrameLayout implements  View.OnClickListener{
	
	/**
	 * Sound id returned by soundPool.load; onClick plays the sound only when this is at least 0.
	 */
	private int index=-1;
	private ImageView iv;
	private View.OnClickListener gCl=null;
	private TextView tv;
	/**
	 * Phase flag for mUpdateTimeTask: 100 means the normal look still has to be restored, and 0
	 * means the click is delivered on the next run.
	 */
	private int  gAlpha=100;
	private Context gContext;
	
	/**
	 * Each button owns a pool of up to 10 streams, loads the click sound once in the
	 * constructor and releases the pool when it leaves the screen.
	 */
	private SoundPool soundPool=new SoundPool(10,AudioManager.STREAM_SYSTEM,0);	
	
    public ImageButton(Context context, AttributeSet attrs,String text) {
    	super(context, attrs);
    	gContext=context;
		iv=new ImageView(context);
		iv.setImageResource(R.drawable.menu);
		iv.setClickable(false);
		addView(iv);
		tv=new TextView(context);
		tv.setText(text);
		tv.setTextSize(20.0f);
    	// Longer labels get a smaller font: 20 for up to 10 characters, 18 for 11 to 20 characters
    	// and 14 beyond that, so a 15-character label gets 18.
    	if(text.length()>10){
    		tv.setTextSize(18.0f);
    	}
		if(text.length()>20){
    		tv.setTextSize(14.0f);
    	}
		tv.setTextColor(Color.BLACK);
		tv.setTypeface(Typeface.MONOSPACE ,Typeface.BOLD);
		tv.setGravity(Gravity.CENTER );
		tv.setClickable(false);
		// The descriptor is needed only for the load call and is closed right after it; a failure
		// to close is ignored.
		AssetFileDescriptor afd=context.getResources().openRawResourceFd(R.raw.button);
		index=soundPool.load(afd, 1);
		try {
			afd.close();
		} catch (IOException e) {
		}
		addView(tv);
		setFocusable(true);
		setOnClickListener(this);
    }
    
    // the screen that held the button is gone, and its sounds with it
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	soundPool.release();
    }

    /**
     * The listener has to be set before a click completes, because the second run of
     * mUpdateTimeTask calls it without a null check.
     */
    public void setOnCrazyClickListener(View.OnClickListener cl){
    	gCl=cl;
    }

	public void onClick(View arg0) {
		iv.setImageResource(R.drawable.menu_press);
		tv.setTextColor(Color.WHITE);
		gAlpha=100;
		if(index>=0){
		AudioManager mAudioManager = (AudioManager)gContext.getSystemService(Context.AUDIO_SERVICE);
		// The volume is the music stream's current level divided by its maximum, so level 5 of 15
		// plays at about 0.33 on both channels.
		float vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		soundPool.play(index, vol/volMax, vol/volMax, 1, 0, 0);
		}
		new Handler().postDelayed(mUpdateTimeTask, 100);
	}
	/**
	 * Inside the anonymous Runnable, this refers to the Runnable, so the button is kept here for
	 * the listener call.
	 */
	private ImageButton main=this;
	
	// First run restores the normal look, the next one delivers the click
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if(gAlpha !=0){
				tv.setTextColor(Color.BLACK);
				iv.setImageResource(R.drawable.menu);
			    new Handler().postDelayed(mUpdateTimeTask, 100);
			}else{
				gCl.onClick(main);
			}
			gAlpha =0;
		}
	};



}
