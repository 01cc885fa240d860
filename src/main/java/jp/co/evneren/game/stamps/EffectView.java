/*
 * Fades a coloured bar. flash sets a countdown of eight frames, each update lowers it by one and
 * redraws, and onDraw turns the frames left into the alpha of dispColor.
 */
package jp.co.evneren.game.stamps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A light bar beside the sheets. flash lights it up, and each frame's update fades it out again.
 */
public class EffectView extends View {
	
	private static final int flashFrames = 8;
	
	private int dispColor = 0xffffffff;
	private int flashCount = 0;
	
	
	public EffectView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}
	
	
	void set_disp_col(int color) {
		
		dispColor = color;
		invalidate();
	}
	
	
	void flash() {
		
		flashCount = flashFrames;
	}
	
	
	/**
	 * Called once per frame with the frame counter.
	 */
	void update(int level) {
		
		if (flashCount > 0) {
			flashCount--;
			invalidate();
		}
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// Example: with 4 frames left the alpha is 255 * 4 / 8 = 127, and at 0 the bar is fully
		// transparent.
		int alpha = 0xff * flashCount / flashFrames;
		// Only the RGB part of dispColor is kept, and its own alpha is replaced by the fade value.
		canvas.drawColor((alpha << 24) | (dispColor & 0x00ffffff));
	}
	
}
