/*
 * Shows a live vehicle meter: speed on a rotating needle and in text, gear, battery level,
 * voltage, current, rpm, motor and controller temperatures, and fault text. The constructor fits
 * the background to the screen, writes the fitted size and offset back into PubParam, and
 * prescales every other bitmap by the same factor. A background thread keeps copying PubParam
 * values into this view's fields and asking for a redraw. Meanwhile pollTask runs on the handler's
 * thread to request BLE data or reset the meter, write the log and add to the trip. Touches on the
 * buttons open other screens or call SetView, and release() must be called to stop both loops.
 */
package com.cydavia.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.cydavia.app.ble.BleOrderBiz;

import java.util.List;
import java.util.Locale;

/**
 * The Runnable body is the refresh loop run by refreshThread. The View.OnTouchListener callback
 * returns false, so touch handling happens in onTouchEvent.
 */
public class MeterView extends View implements View.OnTouchListener, Runnable {
	/**
	 * Static, so every instance shares it. setData overwrites it from PubParam, and it is compared
	 * with "mile/h" to choose the speed conversion.
	 */
	private static String iSpeedUnits = "km/h";
	private Context mContext = null;
	private Paint paint = null;
	private Thread refreshThread = null;
	private Paint txtPaint = null;
	private Paint speedPaint = null;
	private Paint speedUnitPaint = null;
	private Paint blePaint = null;
	private Paint statePaint = null;
	/**
	 * Holds one uniform scale set in the constructor. Every bitmap is created through it, so all
	 * artwork keeps its proportions to the background.
	 */
	Matrix matrix = new Matrix();
	private Bitmap bmp = null;
	private Bitmap bmpBG1 = null;
	private Bitmap bmpBG2 = null;
	/**
	 * The index equals the digit shown, because the constructor loads n0 to n9 into slots 0 to 9.
	 */
	private Bitmap[] bmpNum = new Bitmap[10];
	/**
	 * drawBat draws only indexes 1 to 6.
	 */
	private Bitmap[] bmpPower = new Bitmap[7];
	private Bitmap bmpPT = null;
	/**
	 * drawTxt draws indexes 0 to 8 and ignores any other value.
	 */
	private Bitmap[] bmpText = new Bitmap[9];
	/**
	 * Only indexes 0 to 2 are drawn in onDraw and hit-tested in onTouchEvent.
	 */
	private ImageButton[] button = new ImageButton[4];
	private Bitmap[] bmpBT = new Bitmap[6];
	private Bitmap bmpBT2A = null;

	private int iBatt = 0;
	private int iRpm = 0;
	private int iState = 0;
	private float fSpeed = 0;
	private float fSpeedDiff = 0;
	private int iVol = 0;
	private int iCurr = 0;
	private long iTrip = 0;
	private String sState = "SPORT";
	private int iController = 0;
	private int iMotor = 0;
	
	private byte[] bMeter = new byte[2];
	/**
	 * Both fault tables are indexed by iState and hold 15 entries in the same order. Entry 0 is
	 * empty because state 0 draws no fault text. An iState outside 0 to 14 throws
	 * ArrayIndexOutOfBoundsException in onDraw.
	 */
	private String[] iStateCn = {"", "MOSFET故障","驱动故障","过流故障","过压故障",
			"过温故障","电机缺相故障","电机霍尔故障","电机过温故障","欠压故障",
			"电机堵转故障","转把故障","转把上电未归位","EBS状态","安全手绳故障故障"};
	private String[] iStateEn = {"", "MOSFET failure","Controller failure","Motor Overcurrent","Controller Overvoltage",
			"Controller Over-temperature","Motor Phase loss fault","Motor Hall fault","Motor Over temperature fault","Controller Undervoltage fault",
			"Motor stall fault","Twist throttle fault","Twist throttle not in \"N\"","EBS status","Safety Key fault"};

	/**
	 * Set by onDraw to the baseline origin of the "← To Connect" text. Touch handling uses them as
	 * the corner of the connect hit box, so they stay 0 until the first frame.
	 */
	private int mPosX = 0, mPosY = 0;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the view, so pollTask
	 * runs on that thread.
	 */
	private final Handler pollHandler = new Handler();
	
	@SuppressWarnings("deprecation")
	public MeterView(Context context) {
		super(context);
		mContext = context;

		paint = new Paint();
		paint.setAntiAlias(true);
		setFocusable(true);

		txtPaint = new Paint();
		txtPaint.setTextSize(getResources().getDimension(R.dimen.meter_txt_size20));
		txtPaint.setColor(Color.RED);
		txtPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		speedPaint = new Paint();
		speedPaint.setTextSize(getResources().getDimension(R.dimen.meter_txt_size20));
		speedPaint.setTypeface(Typeface.DEFAULT_BOLD);
		speedPaint.setColor(Color.WHITE);
		speedUnitPaint = new Paint();
		speedUnitPaint.setTextSize(getResources().getDimension(R.dimen.meter_txt_size14));
		speedUnitPaint.setColor(Color.WHITE);
		blePaint = new Paint();
		blePaint.setTextSize(getResources().getDimension(R.dimen.meter_txt_size14));
		blePaint.setColor(Color.BLUE);
		statePaint = new Paint();
		statePaint.setTextSize(getResources().getDimension(R.dimen.meter_txt_size8));
		statePaint.setColor(Color.RED);

		// Picks the smaller of the two ratios so the whole background fits. For a 1080x2160 screen
		// and a 720x1280 background, scaleWidth is 1.5 and scaleHeight is 1.6875. The else branch
		// then gives sHeight = 1920 and iTop = (2160 - 1920) / 2 = 120.
		sWidth = PubParam.getInstance().iWidth;
		sHeight = PubParam.getInstance().iHeight;
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
		float scaleWidth = ((float) sWidth) / bmp.getWidth();
		float scaleHeight = ((float) sHeight) / bmp.getHeight();
		// Height is the tighter side here, so width shrinks and the image is centred horizontally.
		// Only one of iLeft and iTop is written, and the other keeps its earlier value.
		if (scaleWidth > scaleHeight) {
			sWidth = (int) (bmp.getWidth() * scaleHeight);
			PubParam.getInstance().iLeft = (PubParam.getInstance().iWidth - sWidth) /2;
			matrix.postScale(scaleHeight, scaleHeight);
		}
		else {
			sHeight = (int) (bmp.getHeight() * scaleWidth);
			PubParam.getInstance().iTop = (PubParam.getInstance().iHeight - sHeight) /2;
			matrix.postScale(scaleWidth, scaleWidth);
		}
		// After this, PubParam holds the fitted background size, not the screen size, and onDraw
		// reads these values for every layout.
		PubParam.getInstance().iWidth = sWidth;
		PubParam.getInstance().iHeight = sHeight;

		// bmp is only a scratch holder for each decoded resource. The kept copy is the
		// matrix-scaled bitmap.
		bmpBG1 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg2);
		bmpBG2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.n0);
		bmpNum[0] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.n1);
		bmpNum[1] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.n2);
		bmpNum[2] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.n3);
		bmpNum[3] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.n4);
		bmpNum[4] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.n5);
		bmpNum[5] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.n6);
		bmpNum[6] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.n7);
		bmpNum[7] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.n8);
		bmpNum[8] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.n9);
		bmpNum[9] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.p0);
		bmpPower[0] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.p1);
		bmpPower[1] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.p2);
		bmpPower[2] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.p3);
		bmpPower[3] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.p4);
		bmpPower[4] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.p5);
		bmpPower[5] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.p6);
		bmpPower[6] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.point);
		bmpPT = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.t0);
		bmpText[0] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.t1);
		bmpText[1] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.t2);
		bmpText[2] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.t3);
		bmpText[3] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.t4);
		bmpText[4] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.t5);
		bmpText[5] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.t6);
		bmpText[6] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.t7);
		bmpText[7] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.t8);
		bmpText[8] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bt11);
		bmpBT[0] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		// Each button takes the already scaled image. Button 2 also gets an alternate image
		// through SetImageA, and onDraw picks between the two with SetIndex based on
		// PubParam.bComm.
		button[0] = new ImageButton(mContext, "", bmpBT[0]);

		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bt12);
		bmpBT[1] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		button[1] = new ImageButton(mContext, "", bmpBT[1]);

		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bt13);
		bmpBT[2] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		button[2] = new ImageButton(mContext, "", bmpBT[2]);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bt131);
		bmpBT2A = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		button[2].SetImageA(bmpBT2A);

		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bt14);
		bmpBT[3] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		button[3] = new ImageButton(mContext, "", bmpBT[3]);

		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bt15);

		// The first poll runs after 2.5 s. pollTask then re-posts itself every 250 ms on the UI
		// thread, independent of the refresh thread started next, until release().
		pollHandler.postDelayed(pollTask, 2500);
		// The refresh thread starts with the view and runs until release() interrupts it.
		refreshThread = new Thread(this);
		refreshThread.start();
		bMeter[0] = 0;
		bMeter[1] = 0;
		LogUtils.i("Cydavia", "Start Meter View");
	}                   


	/**
	 * Uses postInvalidate rather than invalidate, so it can be called from threads other than the
	 * UI thread.
	 */
	public void flushView() {
		postInvalidate();
	}
		
	/**
	 * Level 0 and any value outside 1 to 6 draw nothing.
	 */
	private void drawBat(Canvas canvas, int i, int x, int y) {
		if (i>0 && i<7) {
			canvas.drawBitmap(bmpPower[i], x, y, paint);
		}
	}

	/**
	 * Right-aligned. x is the position of the ones digit, and each higher digit sits a further 1.3
	 * digit widths to the left. With digit width 20, the value 345 puts 5 at x, 4 at x-26 and 3 at
	 * x-52. Up to five digits are drawn, and i must be non-negative or the array index goes
	 * negative.
	 */
	private void drawInt(Canvas canvas, int i, int x, int y) {
		canvas.drawBitmap(bmpNum[i%10], x, y, paint);
		if (i>=10)
			canvas.drawBitmap(bmpNum[i/10%10], x-(int)(bmpNum[0].getWidth()*intval), y, paint);
		if (i>=100)
			canvas.drawBitmap(bmpNum[i/100%10], x-(int)(bmpNum[0].getWidth()*intval*2.0), y, paint);
		if (i>=1000)
			canvas.drawBitmap(bmpNum[i/1000%10], x-(int)(bmpNum[0].getWidth()*intval*3.0), y, paint);
		if (i>=10000)
			canvas.drawBitmap(bmpNum[i/10000%10], x-(int)(bmpNum[0].getWidth()*intval*4.0), y, paint);
	}
	/**
	 * Spacing between digit origins, as a multiple of one digit bitmap's width.
	 */
	private static double intval = 1.3;

	/**
	 * Left-aligned for one or two digits. Three digits are shifted left by 0.8 digit widths. With
	 * width 20, 105 puts 1 at x-16, 0 at x+10 and 5 at x+36. i must be 0 to 999, because i/100 and
	 * single-digit i index bmpNum directly.
	 */
	private void drawIntLeft(Canvas canvas, int i, int x, int y) {
		if (i<10)
			canvas.drawBitmap(bmpNum[i], x, y, paint);
		if (i>=10 && i<100) {
			canvas.drawBitmap(bmpNum[i/10], x, y, paint);
			canvas.drawBitmap(bmpNum[i%10], x+(int)(bmpNum[0].getWidth()*intval), y, paint);
		}
		if (i>=100) {
			canvas.drawBitmap(bmpNum[i/100], x-(int)(bmpNum[0].getWidth()*0.8), y, paint);
			canvas.drawBitmap(bmpNum[i%100/10], x+(int)(bmpNum[0].getWidth()*intval)-(int)(bmpNum[0].getWidth()*0.8), y, paint);
			canvas.drawBitmap(bmpNum[i%100%10], x+(int)(bmpNum[0].getWidth()*intval*2.0)-(int)(bmpNum[0].getWidth()*0.8), y, paint);
		}
	}

	private void drawTxt(Canvas canvas, int i, int x, int y) {
		if (i>=0 && i<9)
			canvas.drawBitmap(bmpText[i], x, y, paint);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (canvas == null) {
			return;
		}
		canvas.drawColor(Color.BLACK);
		if (PubParam.bComm)
			button[2].SetIndex(0);
		else
			button[2].SetIndex(1);

		// Portrait reads the PubParam metrics as stored. Landscape swaps them, taking the stored
		// height as the width and the stored top as the left.
		int o = this.getResources().getConfiguration().orientation;
		if (o == Configuration.ORIENTATION_PORTRAIT) {
			sWidth = PubParam.getInstance().iWidth;
			sHeight = PubParam.getInstance().iHeight;
			sLeft = PubParam.getInstance().iLeft;
			sTop = PubParam.getInstance().iTop;
			canvas.drawBitmap(bmpBG1, sLeft, sTop, paint);
			// Every position is a thousandth of the fitted background, added to its offset, with
			// integer division. For example, width 1080 times 60/1000 gives 64 px.
			button[0].DrawImageButton(sLeft+sWidth*60/1000, sTop+sHeight*40/1000, canvas, paint);
			button[1].DrawImageButton(sLeft+sWidth*825/1000, sTop+sHeight*25/1000, canvas, paint);
			button[2].DrawImageButton(sLeft+sWidth*60/1000, sTop+sHeight*912/1000, canvas, paint);
			drawBat(canvas, iBatt, sLeft, sTop+sHeight*558/1000);
			// Voltage is drawn as two numbers at separate spots: iVol/10 and its last digit. For
			// example, 523 draws 52 and 3. Current is split the same way below.
			drawInt(canvas, iVol/10, sLeft+sWidth*185/1000, sTop+sHeight*585/1000);
			drawInt(canvas, iVol%10, sLeft+sWidth*255/1000, sTop+sHeight*585/1000);
			drawInt(canvas, iRpm, sLeft+sWidth*300/1000, sTop+sHeight*715/1000);
			drawInt(canvas, iCurr/10, sLeft+sWidth*708/1000, sTop+sHeight*715/1000);
			drawInt(canvas, iCurr%10, sLeft+sWidth*783/1000, sTop+sHeight*715/1000);
			drawIntLeft(canvas, iMotor, sLeft+sWidth*150/1000, sTop+sHeight*828/1000);
			drawIntLeft(canvas, iController, sLeft+sWidth*338/1000, sTop+sHeight*828/1000);
			// Centres the gear text on its anchor by subtracting half its measured width.
			float textCenter = this.txtPaint.measureText(sState);
			canvas.drawText(sState, sLeft+sWidth*728/1000-textCenter/2.0f, sTop+sHeight*848/1000, txtPaint);
			// Language 0 selects the first table and any other value selects the second. The text
			// is centred like the gear.
			if (iState != 0) {
				String sState1;
				if (PubParam.iLanguage == 0)	// 中文
					sState1 = iStateCn[iState];
				else
					sState1 = iStateEn[iState];
				float textCenter1 = this.statePaint.measureText(sState1);
				canvas.drawText(sState1, sLeft+sWidth*500/1000-textCenter1/2.0f, sTop+sHeight*410/1000, statePaint);
			}
			// Formats with one decimal in the default locale, so the separator can be a comma. It
			// is right-aligned by its width measured with txtPaint, which shares speedPaint's text
			// size, while the units start just right of it.
			String sInfo = String.format(Locale.getDefault(), "%.1f", fSpeed);
			float textCenter1 = this.txtPaint.measureText(sInfo);
			canvas.drawText(sInfo, sLeft+sWidth*506/1000-textCenter1, sTop+sHeight*380/1000, speedPaint);
			canvas.drawText(iSpeedUnits, sLeft+sWidth*520/1000, sTop+sHeight*380/1000, speedUnitPaint);
			// The assignments inside the call record where the connect label is drawn, for
			// hit-testing in onTouchEvent.
			canvas.drawText("← To Connect", mPosX = sLeft+sWidth*200/1000, mPosY = sTop+sHeight*930/1000, blePaint);
			canvas.drawText("Bluetooth Device", sLeft+sWidth*200/1000, sTop+sHeight*950/1000, blePaint);

			// Rotation centre of the needle on the dial.
			needleX=sLeft+sWidth*493/1000;
			needleY=sTop+sHeight*279/1000;
			// Offset of the needle bitmap from the rotation centre, using integer division. For a
			// 40 px bitmap, pivotX is -19 and pivotY is -3420/100 = -34.
			pivotX=-bmpPT.getWidth()/2 +1;
			pivotY=pivotX*180/100;
		}
		else if (o == Configuration.ORIENTATION_LANDSCAPE) {
			sWidth = PubParam.getInstance().iHeight;
			sHeight = PubParam.getInstance().iWidth;
			sLeft = PubParam.getInstance().iTop;
			sTop = PubParam.getInstance().iLeft;
			canvas.drawBitmap(bmpBG2, sLeft, sTop, paint);
			button[0].DrawImageButton(sLeft+sWidth*30/1000, sTop+sHeight*70/1000, canvas, paint);
			button[1].DrawImageButton(sLeft+sWidth*395/1000, sTop+sHeight*45/1000, canvas, paint);
			button[2].DrawImageButton(sLeft+sWidth*492/1000, sTop+sHeight*800/1000, canvas, paint);
			drawBat(canvas, iBatt, sLeft+sWidth*455/1000, sTop+sHeight*130/1000);
			drawInt(canvas, iVol/10, sLeft+sWidth*555/1000, sTop+sHeight*170/1000);
			drawInt(canvas, iVol%10, sLeft+sWidth*600/1000, sTop+sHeight*170/1000);
			drawInt(canvas, iRpm, sLeft+sWidth*635/1000, sTop+sHeight*425/1000);
			drawInt(canvas, iCurr/10, sLeft+sWidth*853/1000, sTop+sHeight*425/1000);
			drawInt(canvas, iCurr%10, sLeft+sWidth*895/1000, sTop+sHeight*425/1000);
			drawIntLeft(canvas, iMotor, sLeft+sWidth*550/1000, sTop+sHeight*645/1000);
			drawIntLeft(canvas, iController, sLeft+sWidth*656/1000, sTop+sHeight*645/1000);
			float textCenter = this.txtPaint.measureText(sState);
			canvas.drawText(sState, sLeft+sWidth*870/1000-textCenter/2.0f, sTop+sHeight*680/1000, txtPaint);
			if (iState != 0) {
				String sState1;
				if (PubParam.iLanguage == 0)	// 中文
					sState1 = iStateCn[iState];
				else
					sState1 = iStateEn[iState];
				float textCenter1 = this.statePaint.measureText(sState1);
				canvas.drawText(sState1, sLeft+sWidth*245/1000-textCenter1/2.0f, sTop+sHeight*780/1000, statePaint);
			}
			String sInfo = String.format(Locale.getDefault(), "%.1f", fSpeed);
			float textCenter1 = this.txtPaint.measureText(sInfo);
			canvas.drawText(sInfo, sLeft+sWidth*245/1000-textCenter1, sTop+sHeight*738/1000, speedPaint);
			canvas.drawText(iSpeedUnits, sLeft+sWidth*255/1000, sTop+sHeight*738/1000, speedUnitPaint);
			canvas.drawText("← To Connect", mPosX = sLeft+sWidth*568/1000, mPosY = sTop+sHeight*834/1000, blePaint);
			canvas.drawText("Bluetooth Device", sLeft+sWidth*568/1000, sTop+sHeight*870/1000, blePaint);

			needleX=sLeft+sWidth*245/1000;
			needleY=sTop+sHeight*562/1000;
			pivotX=-bmpPT.getWidth()/2 +1;
			pivotY=pivotX*180/100;
		}
		// save and restore confine the translate and rotate to the needle. Speed maps linearly, so
		// 90 gives 90*4/3+60 = 180 degrees. Speeds above 180 pin at 300 degrees and negative
		// speeds at 30.
		canvas.save();
		canvas.translate(needleX, needleY);
		// 0~180 => 60~300 度
		if (fSpeed>180)
			canvas.rotate(300);
		else if (fSpeed<0)
			canvas.rotate(30);
		else {
			canvas.rotate(fSpeed*4.0f/3.0f+60.0f);
		}
		canvas.drawBitmap(bmpPT, pivotX, pivotY, paint);
		canvas.restore();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The || stops at the first button that reports a hit. Outside all buttons, only
			// touches inside the connect box (x from mPosX to mPosX+320, y from mPosY-20 to
			// mPosY+24) trigger a redraw. Every other touch returns true with no redraw.
			if (button[0].IsDown(x, y) || button[1].IsDown(x, y) || button[2].IsDown(x, y)) {
				postInvalidate();
			}
			else {
				if (x<mPosX)		return true;
				if (x>mPosX+320)	return true;
				if (y<mPosY-20)		return true;
				if (y>mPosY+24)		return true;
				postInvalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (button[0].IsDown(x, y) || button[1].IsDown(x, y) || button[2].IsDown(x, y)) {
				postInvalidate();
			}
			else {
				if (x<mPosX)		return true;
				if (x>mPosX+320)	return true;
				if (y<mPosY-20)		return true;
				if (y>mPosY+24)		return true;
				postInvalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Clears mState on all three buttons before the release hit tests, whatever the
			// outcome.
			button[0].mState = 0;
			button[1].mState = 0;
			button[2].mState = 0;

			if (button[0].IsUp(x, y)) {		// 显示日志文件清单
				// Uses the static MainActivity.instance as the launching context.
				// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing LogListActivity forward
				// instead of stacking a new one.
				Intent intent = new Intent(MainActivity.instance, LogListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				MainActivity.instance.startActivity(intent);
			}
			else if (button[1].IsUp(x, y)) {	// 参数显示
				// The parameter screen opens only while this app's meter screens are on top and a
				// valid device is connected. Otherwise break leaves the switch and the event is
				// still consumed.
				if (!isForeground(mContext) || !PubParam.bValidDev || !PubParam.bConnect)
					break;

				Intent intent = new Intent(MainActivity.instance, ParamActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				MainActivity.instance.startActivity(intent);
			}
			else if (button[2].IsUp(x, y)) {	// 切换界面
				((MainActivity)mContext).SetView();
			}
			else {
				// The release box is larger than the press box (width 328, y from mPosY-24 to
				// mPosY+34), so a release slightly outside the pressed label still switches views.
				if (x<mPosX || x>mPosX+328)	 break;
				if (y<mPosY-24 || y>mPosY+34)	 break;
				((MainActivity)mContext).SetView();
			}
			break;
		}
		// Returning true claims every event, which is why this view keeps receiving MOVE and UP
		// after DOWN.
		return true;
	}

	/**
	 从 PubParam 读取当前测量参数
	 */
	private synchronized void setData() {
		iSpeedUnits = PubParam.getInstance().iSpeedUnits;
		iRpm = PubParam.getInstance().iRpm;
		iState = PubParam.getInstance().iState;
		switch (PubParam.getInstance().gear) {
		case 0: sState = "None"; 
				txtPaint.setColor(Color.RED);
				break;
		case 1: sState = "R"; 
				txtPaint.setColor(Color.RED);				
				break;
		case 2: sState = "N"; 
				txtPaint.setColor(Color.WHITE);				
				break;
		case 3: sState = "D1"; 
				txtPaint.setColor(Color.GREEN);				
				break;
		case 4: sState = "D2"; 
				txtPaint.setColor(Color.GREEN);				
				break;
		case 5: sState = "D3"; 
				txtPaint.setColor(Color.GREEN);				
				break;
		case 6: sState = "S"; 
				txtPaint.setColor(Color.YELLOW);				
				break;
		case 7: sState = "P";
				txtPaint.setColor(Color.RED);				
				break;
		}
		// Reads the raw speed into a float so the mile conversion keeps its decimals.
		fSpeed = PubParam.getInstance().iSpeed;
		// Speed is stored in km/h and converted only for display. For example, 100 km/h shows as
		// 62.1 mile/h.
		if ("mile/h".equals(iSpeedUnits))
			fSpeed *= 0.62137;
		iVol = PubParam.getInstance().iVol;
		iCurr = PubParam.getInstance().iCurr;
		iBatt = PubParam.getInstance().iBatt;
		iController = PubParam.getInstance().controllerTempture;
		iMotor = PubParam.getInstance().motorTempture;
		this.postInvalidate();
	}

	/**
	 更新图片
	 */
	public void run() {
		// An interrupt during sleep throws and breaks the loop. An interrupt that arrives between
		// sleeps is caught by the loop condition.
		while (!Thread.currentThread().isInterrupted()) {
			setData();
			try {
				Thread.sleep(1);
			}
			catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * Stops the poll and the refresh thread; the activity calls it when it is destroyed.
	 */
	public void release() {
		// Removing the callback stops the pollTask chain, because pollTask re-posts itself only
		// when it runs.
		pollHandler.removeCallbacks(pollTask);
		refreshThread.interrupt();
	}

	/**
	 * Runs on the handler's thread. In the foreground and connected, it requests BLE data for a
	 * valid device and resets the meter otherwise. In the foreground and disconnected, it resets
	 * the meter. When not in the foreground, it leaves the meter data alone. Logging and trip
	 * counting depend only on PubParam.bComm.
	 */
	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			if (isForeground(mContext) && PubParam.bConnect) {
				if (PubParam.bValidDev)
					BleOrderBiz.getBleData();
				else 
					PubParam.getInstance().resetMeter();
			}
			else if (isForeground(mContext))
				PubParam.getInstance().resetMeter();
			// 记录日志
			if (PubParam.bComm) {
				PubParam.getInstance().UpdateLog();
				// Called every 250 ms, so km/h divided by 1.44 is the trip in 0.1 m steps; each
				// tick's fractional part is dropped.
				iTrip += (int)(PubParam.getInstance().fSpeedNew/1.44);
			}
			else
				PubParam.getInstance().CloseLog();
			// Re-posts at the end of each run, so the next poll starts 250 ms after this one
			// finishes.
			pollHandler.postDelayed(this, 250);
		}
	};
	
    /**
     * Reads the top activity of the most recent task. Returns true only when its package is this
     * app's and its class is MainActivity or LogActivity. get(0) expects at least one task in the
     * returned list.
     */
    public boolean isForeground(Context context) { 
        ActivityManager activityManager = (ActivityManager) context 
               .getSystemService(Context.ACTIVITY_SERVICE); 
 
        List<RunningTaskInfo> forGroundActivity = activityManager.getRunningTasks(1);   
 
        RunningTaskInfo currentActivity; 
	     
        currentActivity = forGroundActivity.get(0);       
        ComponentName componentName = currentActivity.topActivity;
        String pkg = componentName.getPackageName();
        String cls = componentName.getClassName();
        if(TextUtils.isEmpty(pkg)){
            return false;
        }
        if(!pkg.equals(context.getPackageName())) {
            return false;
        }
        if(TextUtils.isEmpty(cls)){
            return false;
        }
        if (cls.equals("com.cydavia.app.MainActivity"))
        	return true;
        if (cls.equals("com.cydavia.app.LogActivity"))
           	return true;
 
        return false;
    } 


	/**
	 * 根据手机的分辩率从 sp 的单位 转成为 px(像素)
	 */
	private int sp2px(float spVal) {
		// Converts sp to pixels and rounds to nearest by adding 0.5 before truncating. For
		// example, 14 sp at scaledDensity 2.625 gives 36.75 + 0.5, which becomes 37.
		return (int) (spVal * getContext().getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	/**
	 * These static layout fields are shared by all instances. The constructor sets the size, and
	 * onDraw rewrites all four every frame from PubParam for the current orientation.
	 */
	private static int sLeft, sTop;
	private static int sWidth;
	private static int sHeight;
	/**
	 * Set in onDraw for portrait or landscape. In any other orientation, the needle reuses the
	 * last values and no background is drawn.
	 */
	private int needleX=0;
	private int needleY=0;
	private int pivotX=0;
	private int pivotY=0;

	public void getViewMetrics() {
	}
}
