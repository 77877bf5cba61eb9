package com.lb.meter.gauge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Holds a bitmap shown at natural size when idle and at 1.2x, with a label, while touched. The
 * optional pressed image swaps in when the pressed state is set.
 */
public class Sprite {
	private Bitmap normalSource=null;
	private Bitmap normalBitmap=null;
	private Bitmap pressedSource=null;
	private Bitmap pressedBitmap=null;
	
	//default to NOT using pressed image, it will use normal image.
	public int usePressed=0;  //if use pressed image? 0 means false, 1 means true
	
	//the element is currently been touched or not
	public int touched=0;  //0 means not, 1 means yes
	//the element need to be painted in BLINK mode or not
	private boolean blinkToggle=false;
	public int blinking=0;  //0 means darw normal, 1 means draw in blink mode
	//frames drawn while the element is touched
	private int frameCount=0;
	
	//the position of the element
	private int posX=0;
	private int posY=0;
	
	//the width and height of the element
	private int width=0;
	private int height=0;
	
	//the text displayed on the button.
	private String label=null;
	
	//the constructor
	public Sprite(Context ctx, String label, Bitmap bm)
	{		
		this.label=label;
		Matrix matrix=new Matrix();
		matrix.postScale(1.2f, 1.2f);
		this.normalSource=bm;
		// Pre-scaled once at 1.2x so draw() never scales per frame. A 100x50 source becomes
		// 120x60.
		this.normalBitmap=Bitmap.createBitmap(this.normalSource,0,0,this.normalSource.getWidth(),this.normalSource.getHeight(),matrix,true);
		
		// The hit box and text size use the scaled size, even though the idle image is drawn
		// unscaled.
		width=this.normalBitmap.getWidth();
		height=this.normalBitmap.getHeight();
	}
	
	//Determines if the sprite contains the given (x, y) point(touch)
	private boolean contains(int x, int y) {  
	    // Edges are inclusive, so a touch exactly on the right or bottom edge still counts.
	    return  x >= posX 
	             && x <= posX + width
	             && y >= posY 
	             && y <= posY + height;  
	}
	
	//draw the element
	public void draw(int x, int y, Canvas canvas, Paint painter) {
		// The last drawn position is kept so press() and release() can test against where the
		// sprite actually is on screen.
		this.posX=x;
		this.posY=y;
		
		//in blink mode, skip drawing every other frame
		if(blinking==1){
			// The toggle flips on every call, so only every second frame is drawn. This leaves the
			// sprite invisible on alternate frames.
			if(blinkToggle){
				blinkToggle=false;
				return;
			}else{
				blinkToggle=true;
			}
		}
		
		if(touched==0){
			//the param 'touched' is zero, means not touched. draw normally.
			frameCount=0;
			// Releasing ends blinking and restarts the frame count, so the next touch waits the
			// full 8 frames again.
			blinking=0;
			Bitmap bmToDraw=(usePressed==1)?this.pressedSource:this.normalSource;
			// The unscaled source is nudged by a tenth of the scaled size, about where the
			// enlarged image sits.
			canvas.drawBitmap(bmToDraw, x+width/10, y+height/10, painter);
		}else{
			//the param 'touched' is non-zero, means touched. draw enlarged with the label.
			frameCount++;
			// Blinking starts on the 8th frame of a continuous touch.
			if(frameCount>7){
				blinking=1;  //make it blink
			}
			
            painter.setTextSize(width/3);
            painter.setColor(Color.WHITE);
            canvas.drawText(this.label, this.posX-width/5, this.posY-10, painter);
			Bitmap bmToDraw=(usePressed==1)?this.pressedBitmap:this.normalBitmap;
			canvas.drawBitmap(bmToDraw, this.posX, this.posY, painter);
		}
	}
	
	//to respond touch/press event
	public boolean press(int X_Screen, int Y_Screen){
		if(contains(X_Screen, Y_Screen)){
			touched=1;
			return true; //the current element is been touched, so return true
		}else{
			return false; //the current element is not been touched, return false
		}
	}
	
	//to respond release event
	public boolean release(int X_Screen, int Y_Screen){
		if(contains(X_Screen, Y_Screen)){
			touched=0;
			return true; //the current element is been touched, so return true
		}else{
			return false; //the current element is not been touched, return false
		}
	}

	//set a pressed image
	public void setPressedImage(Bitmap bm){
		Matrix matrix=new Matrix();
		matrix.postScale(1.2f, 1.2f);
		this.pressedSource=bm;
		this.pressedBitmap=Bitmap.createBitmap(this.pressedSource,0,0,this.pressedSource.getWidth(),this.pressedSource.getHeight(),matrix,true);
	}
	
	//state: 0 means normal state, 1 means pressed state
	public void setPressedState(int state){
		if(state==1){
			//pressed state
			this.usePressed=1;
			// setPressedImage() must have been called first, otherwise pressedBitmap is null here.
			this.width=this.pressedBitmap.getWidth();
			this.height=this.pressedBitmap.getHeight();
		}else{
			//normal state
			this.usePressed=0;
			this.width=normalBitmap.getWidth();
			this.height=normalBitmap.getHeight();
		}
	}
}
