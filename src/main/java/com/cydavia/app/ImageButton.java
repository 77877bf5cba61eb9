/*
 * Draws a bitmap button that grows and shows a text label while pressed. It keeps a normal bitmap
 * plus a copy scaled by 1.2, and optionally a second such pair chosen by mIndex. DrawImageButton
 * records where the button was drawn. IsDown and IsUp then hit-test touches against that position
 * and the current scaled size, setting mState, which picks the normal or pressed look on the next
 * draw. A press held for more than seven draws turns on flashing, so every other draw is skipped.
 */
package com.cydavia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;

public class ImageButton {
    private Bitmap mBmp = null;
    private Bitmap mBmpDown = null;
    private Bitmap mBmpA = null;
    private Bitmap mBmpDownA = null;
    public int mIndex = 0;
    public int mState = 0;
    private boolean bFlash = false;
    public int mFlash = 0;
    private int iFlashTime = 0;
    private int mPosX=0,mPosY=0;
    private int mWidth=0,mHeight=0;
    private String mText= null;
	public ImageButton(Context context, String pText,Bitmap pBmp) {
		mText = pText;
		// For a 100x100 bitmap the pressed copy is 120x120, and mWidth and mHeight hold the scaled
		// size.
		final float SCALE = 1.2f;
		Matrix mt = new Matrix();
		mt.postScale(SCALE, SCALE); 
		
		mBmp = pBmp;
		mBmpDown = Bitmap.createBitmap(mBmp, 0, 0, 
				mBmp.getWidth(), mBmp.getHeight(), mt, true);
        mWidth  = mBmpDown.getWidth();
        mHeight = mBmpDown.getHeight();
	}
    /**
     * Must run before SetIndex selects index 1, because that branch reads the size of mBmpDownA.
     */
    public void SetImageA(Bitmap pBmp){
    	final float SCALE = 1.2f;
    	Matrix mt = new Matrix();
		mt.postScale(SCALE, SCALE); 
       	
    	mBmpA = pBmp;
		mBmpDownA= Bitmap.createBitmap(mBmpA, 0, 0, 
				mBmpA.getWidth(), mBmpA.getHeight(), mt, true);
    }
	/**
	 * Toggles between the two image pairs and resets the hit box to the chosen pair's scaled size.
	 */
	public void SetIndex(){
		if(mIndex==1){
			mIndex=0;
		      mWidth  = mBmpDown.getWidth();
		      mHeight = mBmpDown.getHeight();
		}
		else{
			mIndex=1;
		      mWidth  = mBmpDownA.getWidth();
		      mHeight = mBmpDownA.getHeight();
		}
	}
	public void SetIndex(int pIndex){
		if(pIndex==1){
			mIndex=1;
		      mWidth  = mBmpDownA.getWidth();
		      mHeight = mBmpDownA.getHeight();
		}
		else{
			mIndex=0;
		      mWidth  = mBmpDown.getWidth();
		      mHeight = mBmpDown.getHeight();
		}
	}
	
	public void DrawImageButton(int pX,int pY,Canvas pCanvas, Paint pPaint){
	     mPosX=pX;
	     mPosY=pY;
		 // With flashing on, each drawn frame sets bFlash so that the following call returns
		 // without drawing, which makes the button blink.
		 if(mFlash==1){
		 	if(bFlash){
		 		bFlash=false;
		 		return;
		 	}	
		 	bFlash=true;
		 }
		 // When released, the normal bitmap is drawn offset by a tenth of the scaled size, so it
		 // sits near the centre of the pressed area: 12 pixels in for a 120-pixel box.
		 if(mState==0){
			 iFlashTime=0;
			 mFlash=0;
			 if(mIndex==1)
				 pCanvas.drawBitmap(mBmpA, mPosX+mWidth/10, mPosY+mHeight/10, pPaint);
			 else
			     pCanvas.drawBitmap(mBmp, mPosX+mWidth/10, mPosY+mHeight/10, pPaint);			 
		 }else{
			 iFlashTime++;
			 if(iFlashTime>7)
				 mFlash=1;
			    // The label is sized to a third of the width and drawn above and left of the
			    // button, at 40 and 24 pixels for a 120-pixel width.
			    pPaint.setTextSize(mWidth/3);
			    pPaint.setColor(0xFFFFFFFF);
			    pCanvas.drawText(mText,mPosX-mWidth/5,mPosY-10,pPaint);

			    if(mIndex==1)
			    	pCanvas.drawBitmap(mBmpDownA, mPosX, mPosY, pPaint);
				else
		            pCanvas.drawBitmap(mBmpDown, mPosX, mPosY, pPaint);
		 }
	}
	/**
	 * Bounds are inclusive on both edges and use the position from the last draw.
	 */
	private boolean IsPoint(int pX,int pY){
		if(pX<mPosX||pX>(mPosX+mWidth))
			return false;
		if(pY<mPosY||pY>(mPosY+mHeight))
			return false;
		return true;
	}
	public boolean IsDown(int pX,int pY){
		if(IsPoint(pX,pY)){
			mState=1;
			return true;
		}
		return false;
	}
	public boolean IsUp(int pX,int pY){
		if(IsPoint(pX,pY)){
			mState=0;
			return true;
		}
		return false;
	}
	public int GetWidth() {
		return mWidth;
	}
	/**
	 * Decodes a raw resource as RGB_565 and closes the stream in finally. A failed close is only
	 * printed, and the decoded bitmap is still returned.
	 */
	public Bitmap ReadBitMap(Context context, int resId) 
	{  
		BitmapFactory.Options opt = new BitmapFactory.Options();  
		opt.inPreferredConfig = Bitmap.Config.RGB_565;   
		opt.inPurgeable = true;  
		opt.inInputShareable = true;  
		InputStream is = context.getResources().openRawResource(resId); 
		try {
			return BitmapFactory.decodeStream(is,null,opt); 
		} finally {
			try { is.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	public int GetSize() {
		return mWidth;
	}

}
