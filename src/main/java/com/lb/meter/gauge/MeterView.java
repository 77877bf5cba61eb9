/*
 * Scales a set of drawables to fit the screen area held in PubParam, then draws a dashboard: a
 * background, six touch buttons, digit readouts, status and mode images, and a needle rotated
 * about a pivot. The constructor writes the fitted size and centering offset back into PubParam,
 * and onDraw reads them from there on every frame. Two loops drive the view once it is built. A
 * Handler task runs every 200 ms to send a frame through PubParam and add up trip distance. A
 * background thread calls updateValues about every millisecond to copy PubParam values and ease
 * the needle. release() must be called to stop both loops.
 */
package com.lb.meter.gauge;

import android.app.ActivityManager;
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
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import com.cydavia.app.R;

/**
 * Touches are handled in onTouchEvent, not in onTouch. The Runnable side is the animation loop
 * that the constructor starts on its own thread.
 */
public class MeterView extends View implements View.OnTouchListener, Runnable {
	/**
	 * These four fields are static, so every MeterView instance shares them. onDraw overwrites
	 * them from PubParam on each frame, according to orientation.
	 */
	private static int dialWidth;
	private static int dialHeight;
	private static int dialOffsetX;
	private static int dialOffsetY;
	
	/**
	 * Sets how far apart neighbouring digit places sit, as a multiple of digit width. With a
	 * 40-pixel digit, each higher place moves (int)(40*1.3) = 52 pixels further left.
	 */
	private static double digitSpacing = 1.3d; 
	/**
	 * The needle pivot on screen, set in onDraw for the current orientation.
	 */
	private int pointerX, pointerY;
	/**
	 * Where the needle bitmap's top-left corner sits relative to the pivot, before rotation.
	 */
	private int pointerDrawX, pointerDrawY;
	private Context context = null;
	private Paint paint = null;
	private Thread animationThread = null;
	/**
	 * Holds one uniform scale, taken from bg1 in the constructor and applied to every decoded
	 * asset, so all images share the background's scale.
	 */
	Matrix matrix = new Matrix();
	
	/**
	 * Reused as a temporary for each decode; only the scaled copies are kept in the fields below.
	 */
	private Bitmap sourceBitmap = null;
	private Bitmap portraitBackground = null;
	private Bitmap landscapeBackground = null;
	/**
	 * Indexed by the digit it shows, 0 to 9, because the constructor fills it from n0 to n9 in
	 * order.
	 */
	private Bitmap[] digitBitmaps = new Bitmap[10];
	/**
	 * drawLabel draws only entries 1 to 5, so a status of 0 shows no label.
	 */
	private Bitmap[] labelBitmaps = new Bitmap[6];
	private Bitmap needleBitmap = null;
	/**
	 * Indexed by the assist mode value, 0 to 8, through drawIndicator.
	 */
	private Bitmap[] indicatorBitmaps = new Bitmap[9];
	/**
	 * Index 0 opens LogActivity, 1 opens ParamActivity, 2 calls MainActivity.refreshView, 3 resets
	 * the trip, 4 shifts gear down and 5 shifts gear up (see onTouchEvent).
	 */
	private Sprite[]  buttons = new Sprite[6];
	private Bitmap[] buttonBitmaps= new Bitmap[6];
	private Bitmap selectedBitmap;

	private int statusValue = 0;
	private int rpmValue = 0;
	private int modeValue = 0;
	/**
	 * needleValue moves toward PubParam speed by needleStep on each updateValues call, and onDraw
	 * maps it to an angle.
	 */
	private float needleValue = 0, needleStep = 0;
	private int leftValue = 0;
	private int rightValue = 0;
	/**
	 * Accumulated trip units. Only the trip button resets it, and the display shows it in
	 * thousands.
	 */
	private long tripDistance = 0;
	private double tripFraction = 0;
	/**
	 * Kept between 0 and 5 by the gear buttons, and copied into commandBuffer[0] on each press.
	 */
	private byte gearIndex = 0;
	/**
	 * The two-byte payload sent on each refresh tick. Byte 0 carries gearIndex and byte 1 is only
	 * ever set to 0.
	 */
	private byte[] commandBuffer = new byte[2];
	
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that constructs
	 * the view, and refreshTask runs on that thread.
	 */
	private Handler handler = new Handler();
	private Runnable refreshTask = new Runnable()
	{
		@Override
		public void run()
		{
			// A frame is sent only while MainActivity or LogActivity of this package is the top
			// activity. The trip part below runs regardless.
			if(isMeterScreenOnTop(context))
			{
				// Both PubParam flags must be true for the frame to go out. tickTimeout is called
				// after each send.
				if (PubParam.busy && PubParam.readOk){					
					PubParam.getInstance().sendFrame((byte)0x42, commandBuffer, commandBuffer.length);					
					PubParam.getInstance().tickTimeout();
				}
			}
			// While dataReady is false, each tick calls startNewTrip instead of recording.
			// tripDistance is left unchanged in that case.
			if (PubParam.dataReady){
				PubParam.getInstance().recordSample();
				// Every 200 ms tick adds speed/1.8. A speed of 36 adds 20 per tick; the fraction
				// a tick leaves over is kept for the next one. The display shows tripDistance/1000
				// as two digits, so only values 0 to 99 show in full.
				tripFraction += PubParam.getInstance().speed/1.8;
				tripDistance += (long)tripFraction;
				// Subtracting the truncated part keeps tripFraction below 1 for non-negative
				// speed. For example, speed 25 adds 13.89: 13 moves into tripDistance and 0.89
				// stays for the next tick.
				tripFraction -= (long)tripFraction;
			}
			else
				PubParam.getInstance().startNewTrip();
			// The task reschedules itself every 200 ms until release(). The first run comes 500 ms
			// after construction.
			handler.postDelayed(this, 200);
		}
	};
	
	/**
	 * PubParam width and height must hold the available area before construction, because this
	 * constructor replaces them with the fitted size.
	 */
	public MeterView(Context context) {
		super(context);
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		setFocusable(true);

		dialWidth = PubParam.getInstance().width;
		dialHeight = PubParam.getInstance().height;

		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
		float scaleWidth = 1, scaleHeight = 1;
		// Both factors are computed so that the smaller one can be applied to both axes, which
		// keeps the aspect ratio and fits the image inside the area.
		scaleWidth = (float)dialWidth/sourceBitmap.getWidth();
		scaleHeight = (float)dialHeight/sourceBitmap.getHeight();
		// For example, an area of 1080x1920 with a 540x1000 bg1 gives scaleWidth 2.0 and
		// scaleHeight 1.92. Height limits the fit, so this branch runs. Only left is written here;
		// top keeps whatever PubParam held.
		if (scaleWidth > scaleHeight){
			// The unused width is split evenly on both sides. In the example, 540*1.92 = 1036, and
			// left becomes (1080-1036)/2 = 22, which onDraw uses as the horizontal offset.
			dialWidth = (int)(sourceBitmap.getWidth()*scaleHeight);
			PubParam.getInstance().left = (PubParam.getInstance().width - dialWidth)/2;
			// The matrix is still the identity here, so after this call it holds only this single
			// scale.
			matrix.postScale(scaleHeight, scaleHeight);
		}else{
			// The unused height is split the same way, and top holds the vertical offset
			// that onDraw reads.
			dialHeight = (int)(sourceBitmap.getHeight()*scaleWidth);
			PubParam.getInstance().top = (PubParam.getInstance().height - dialHeight)/2;
			matrix.postScale(scaleWidth, scaleWidth);
		}
		// The fitted size is written back into the shared fields. onDraw reads these values
		// instead of its own, and in landscape it swaps width with height and left with
		// top.
		PubParam.getInstance().width = dialWidth;
		PubParam.getInstance().height = dialHeight;

		// The last argument turns on bitmap filtering for the scaled copy.
		portraitBackground = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		
		// bg2 is scaled by the factor fitted for bg1, not fitted on its own. Landscape drawing
		// then relies on the swapped width, height, left and top.
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg2);
		landscapeBackground = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n0);
		digitBitmaps[0] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n1);
		digitBitmaps[1] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
	   	sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n2);
		digitBitmaps[2] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n3);
		digitBitmaps[3] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n4);
		digitBitmaps[4] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n5);
		digitBitmaps[5] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n6);
		digitBitmaps[6] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n7);
		digitBitmaps[7] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n8);
		digitBitmaps[8] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n9);
		digitBitmaps[9] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

		// Status labels 0 to 5, matched by index to PubParam status in drawLabel.
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_status0);
		labelBitmaps[0] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_status1);
		labelBitmaps[1] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_status2);
		labelBitmaps[2] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_status3);
		labelBitmaps[3] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_status4);
		labelBitmaps[4] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_status5);
		labelBitmaps[5] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		
		// The needle bitmap. onDraw draws it translated to the pivot and rotated.
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.point);
		needleBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;

		// Mode images 0 to 8, chosen by PubParam assist in drawIndicator.
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_mode0);
		indicatorBitmaps[0] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_mode1);;
		indicatorBitmaps[1] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_mode2);
		indicatorBitmaps[2] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_mode3);
		indicatorBitmaps[3] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_mode4);
		indicatorBitmaps[4] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_mode5);
		indicatorBitmaps[5] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_mode6);
		indicatorBitmaps[6] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_mode7);
		indicatorBitmaps[7] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_mode8);
		indicatorBitmaps[8] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
	
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bt11);
		buttonBitmaps[0] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		buttons[0] = new Sprite(this.context, "", buttonBitmaps[0]);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bt12);
		buttonBitmaps[1] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		buttons[1] = new Sprite(this.context, "", buttonBitmaps[1]);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bt13);
		buttonBitmaps[2] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		buttons[2] = new Sprite(this.context, "", buttonBitmaps[2]);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bt131);
		selectedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;	
		// Button 2 gets a second image. onDraw sets its pressed state from dataReady on every
		// frame.
		buttons[2].setPressedImage(selectedBitmap);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_trip);
		buttonBitmaps[3] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		buttons[3] = new Sprite(this.context, "", buttonBitmaps[3]);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_gear_down);
		buttonBitmaps[4] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);;
		buttons[4] = new Sprite(this.context, "", buttonBitmaps[4]);
		sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_gear_up);
		buttonBitmaps[5] = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		buttons[5] = new Sprite(this.context, "", buttonBitmaps[5]);

		// Both loops start here, so PubParam must already be usable when the view is constructed.
		handler.postDelayed(refreshTask, 500);		
		animationThread = new Thread(this);
		animationThread.start();
		commandBuffer[0] = 0;
		commandBuffer[1] = 0;
		Log.i("MyLog", "Start Meter View");
	}

	public void getViewMetrics(){
	}

	/**
	 * Stops the refresh task and the animation thread; the activity calls it when it is destroyed.
	 */
	public void release(){
		// Removing the callback stops refreshTask from rescheduling itself. Interrupting makes the
		// sleep in run throw, which ends the loop. If the interrupt arrives during updateValues,
		// the flag stays set and the next sleep throws at once.
		handler.removeCallbacks(refreshTask);
		animationThread.interrupt();
	}
	/**
	 * postInvalidate can be called from any thread, unlike invalidate.
	 */
	public void refreshView(){postInvalidate();}

	/**
	 * Reads the top activity of the most recent running task. The result is true only when its
	 * package equals this app's package and its class is one of the two listed activities.
	 */
	public boolean isMeterScreenOnTop(Context context)
	{
	    ActivityManager myActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);         
	    List<ActivityManager.RunningTaskInfo> runningTaskInfo = myActivityManager.getRunningTasks(1);
	    ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
	    String currentPackageName = componentInfo.getPackageName();
	    String className = componentInfo.getClassName();
	    if(!TextUtils.isEmpty(currentPackageName)) {
	        // Check we are in the package of our application
	        if (!currentPackageName.equals(context.getPackageName()))
	            return false;
	    } else {
	        return false;
	    }
	    // An empty class name counts as not on top.
	    if(TextUtils.isEmpty(className))
	        return false;
	    else if (componentInfo.getClassName().equals("com.lb.meter.gauge.MainActivity") ||		
	    		componentInfo.getClassName().equals("com.lb.meter.gauge.LogActivity"))
		   return true;
         return false;         
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (canvas != null) {
			canvas.drawColor(Color.BLACK);
			// Button 2's pressed state is 0 while dataReady holds and 1 otherwise, refreshed on
			// every frame.
			if (PubParam.dataReady)
				buttons[2].setPressedState(0);
			else
				buttons[2].setPressedState(1);
			// For any orientation other than portrait or landscape, only the black fill and the
			// needle are drawn, using the pivot left over from the last frame (0,0 before any
			// frame).
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				dialWidth = PubParam.getInstance().width;
				dialHeight = PubParam.getInstance().height;
				dialOffsetX = PubParam.getInstance().left;
				dialOffsetY = PubParam.getInstance().top;
				// Every position below is the offset plus a fraction of the dial in thousandths.
				// The multiplication comes before the integer division, since 825/1000 alone would
				// be 0. With width 1036 and offset 22, button 1 sits at x = 22 + 1036*825/1000 =
				// 876.
				canvas.drawBitmap(portraitBackground, dialOffsetX,dialOffsetY,paint);
				//draw button with scaling parameters
				buttons[0].draw(dialOffsetX + dialWidth*60/1000, dialOffsetY + dialHeight*40/1000, canvas, paint);				
				buttons[1].draw(dialOffsetX + dialWidth*825/1000, dialOffsetY + dialHeight*25/1000, canvas, paint);
				buttons[2].draw(dialOffsetX + dialWidth*60/1000, dialOffsetY + dialHeight*912/1000, canvas, paint);
				buttons[3].draw(dialOffsetX + dialWidth*240/1000, dialOffsetY + dialHeight*900/1000, canvas, paint);
				buttons[4].draw(dialOffsetX + dialWidth*486/1000, dialOffsetY + dialHeight*792/1000, canvas, paint);
				buttons[5].draw(dialOffsetX + dialWidth*788/1000, dialOffsetY + dialHeight*792/1000, canvas, paint);
				//draw indicators
				drawLabel(canvas, statusValue, dialOffsetX, dialOffsetY + dialHeight*558/1000);
				// Two-digit readouts are drawn as separate tens and units digits at fixed places.
				// A value of 100 or more gives a tens value of 10 or more, which drawDigits
				// spreads further left.
				drawDigits(canvas, leftValue/10, dialOffsetX + dialWidth*185/1000, dialOffsetY + dialHeight*585/1000);
				drawDigits(canvas, leftValue%10, dialOffsetX + dialWidth*255/1000, dialOffsetY + dialHeight*585/1000);						
				// rpm is drawn right-aligned, with its units digit at this x and higher places
				// extending left.
				drawDigits(canvas, rpmValue, dialOffsetX + dialWidth*300/1000, dialOffsetY + dialHeight*715/1000);
				drawDigits(canvas, rightValue/10, dialOffsetX + dialWidth*708/1000, dialOffsetY + dialHeight*715/1000);
				drawDigits(canvas, rightValue%10, dialOffsetX + dialWidth*783/1000, dialOffsetY + dialHeight*715/1000);
				// Only whole thousands of tripDistance are shown, split into tens and units.
				drawDigits(canvas, (int)(tripDistance/1000)/10, dialOffsetX + dialWidth*230/1000, dialOffsetY + dialHeight*828/1000);				
				drawDigits(canvas, (int)(tripDistance/1000)%10, dialOffsetX + dialWidth*300/1000, dialOffsetY + dialHeight*828/1000);
				drawDigits(canvas, gearIndex, dialOffsetX + dialWidth*708/1000, dialOffsetY + dialHeight*828/1000);
				// Mode 0 uses a different x fraction from the other modes.
				drawIndicator(canvas, modeValue, dialOffsetX + (modeValue == 0 ? dialWidth*385 : dialWidth*360)/1000, dialOffsetY + dialHeight*385/1000);
			
				pointerX = dialOffsetX + dialWidth*493/1000; //needle pivot point
				pointerY = dialOffsetY + dialHeight*279/1000; //needle pivot point
				// Half the needle width to the left, plus one, centers the needle on the pivot.
				// pointerDrawY is 1.8 times that offset. A 20-pixel needle gives -9 and -1620/100
				// = -16, so the bitmap starts 9 left of and 16 above the pivot.
				pointerDrawX = -needleBitmap.getWidth()/2+1;
				pointerDrawY = pointerDrawX*180/100;
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE){
				dialWidth = PubParam.getInstance().height;
				dialHeight = PubParam.getInstance().width;
				dialOffsetX = PubParam.getInstance().top;
				dialOffsetY = PubParam.getInstance().left;
				canvas.drawBitmap(landscapeBackground, dialOffsetX,dialOffsetY,paint);
				//draw button with scaling parameters
				buttons[0].draw(dialOffsetX + dialWidth*30/1000, dialOffsetY + dialHeight*70/1000, canvas, paint);
				buttons[1].draw(dialOffsetX + dialWidth*395/1000, dialOffsetY + dialHeight*45/1000, canvas, paint);				
				buttons[2].draw(dialOffsetX + dialWidth*492/1000, dialOffsetY + dialHeight*800/1000, canvas, paint);
				buttons[3].draw(dialOffsetX + dialWidth*600/1000, dialOffsetY + dialHeight*780/1000, canvas, paint);
				buttons[4].draw(dialOffsetX + dialWidth*728/1000, dialOffsetY + dialHeight*579/1000, canvas, paint);
				buttons[5].draw(dialOffsetX + dialWidth*898/1000, dialOffsetY + dialHeight*580/1000, canvas, paint);
				//draw indicators
				drawLabel(canvas, statusValue, dialOffsetX + dialWidth*455/1000, dialOffsetY + dialHeight*130/1000);
				drawDigits(canvas, leftValue/10, dialOffsetX + dialWidth*555/1000, dialOffsetY + dialHeight*170/1000);
				drawDigits(canvas, leftValue%10, dialOffsetX + dialWidth*600/1000, dialOffsetY + dialHeight*170/1000);						
				drawDigits(canvas, rpmValue, dialOffsetX + dialWidth*635/1000, dialOffsetY + dialHeight*425/1000);
				drawDigits(canvas, rightValue/10, dialOffsetX + dialWidth*853/1000, dialOffsetY + dialHeight*425/1000);
				drawDigits(canvas, rightValue%10, dialOffsetX + dialWidth*895/1000, dialOffsetY + dialHeight*425/1000);
				drawDigits(canvas, (int)(tripDistance/1000)/10, dialOffsetX + dialWidth*590/1000, dialOffsetY + dialHeight*645/1000);				
				drawDigits(canvas, (int)(tripDistance/1000)%10, dialOffsetX + dialWidth*635/1000, dialOffsetY + dialHeight*645/1000);
				drawDigits(canvas, gearIndex, dialOffsetX + dialWidth*853/1000, dialOffsetY + dialHeight*640/1000);
				drawIndicator(canvas, modeValue, dialOffsetX + (modeValue == 0 ? dialWidth*185 : dialWidth*170)/1000, dialOffsetY + dialHeight*750/1000);
	
				pointerX = dialOffsetX + dialWidth*245/1000; //needle pivot point
				pointerY = dialOffsetY + dialHeight*562/1000; //needle pivot point
				pointerDrawX = -needleBitmap.getWidth()/2+1;
				pointerDrawY = pointerDrawX*180/100;
			}

			//rotate the needle about the pivot point
			canvas.save();
			// canvas.save() and canvas.restore() around this block keep the translate and rotate
			// from affecting anything drawn later.
			canvas.translate(pointerX, pointerY);
			// Maps needleValue linearly as 13/4 per unit plus 50: 0 gives 50 degrees and 40 gives
			// 180. Values above 90 pin to 342 and values below -10 pin to 18, close to the line's
			// ends of 342.5 and 17.5.
			float deg = needleValue > 90 ? 342 : (needleValue < -10 ? 18 : needleValue*13/4 + 50);
			canvas.rotate(deg);
			canvas.drawBitmap(needleBitmap, pointerDrawX, pointerDrawY, paint);
			canvas.restore();
		}
	}

	/**
	 * Draws a number right-aligned, with units at x and each higher place one spacing further
	 * left. The value must not be negative, because a negative value%10 is not a valid index. Zero
	 * draws a single "0".
	 */
	private void drawDigits(Canvas canvas, int value, int x, int y)
	{
		canvas.drawBitmap(digitBitmaps[value%10], x, y, paint);
		if(value >= 10) canvas.drawBitmap(digitBitmaps[value/10%10], x - (int)(digitBitmaps[0].getWidth()*digitSpacing), y, paint);
		if(value >= 100) canvas.drawBitmap(digitBitmaps[value/100%10], x - (int)(digitBitmaps[0].getWidth()*digitSpacing*2), y, paint);		
		if(value >= 1000) canvas.drawBitmap(digitBitmaps[value/1000%10], x - (int)(digitBitmaps[0].getWidth()*digitSpacing*3), y, paint);
		// At most five places are drawn, so 123456 shows as 23456.
		if(value >= 10000) canvas.drawBitmap(digitBitmaps[value/10000%10], x - (int)(digitBitmaps[0].getWidth()*digitSpacing*4), y, paint);
	}
		
	private void drawLabel(Canvas canvas, int lblno, int x, int y)
	{
		// Out-of-range status values draw nothing, and so does 0.
		if (lblno <= 0 || lblno >= 6) return;
		canvas.drawBitmap(labelBitmaps[lblno], x, y, paint);
	}

	/**
	 * Draws nothing for modes outside 0 to 8 instead of indexing out of bounds.
	 */
	private void drawIndicator(Canvas canvas, int ind, int x, int y)
	{
		if (ind < 0 || ind >= 9) return;
		canvas.drawBitmap(indicatorBitmaps[ind], x, y, paint);
	}

	/**
	 * Runs on the animation thread. It copies PubParam readings into the fields that onDraw uses,
	 * then requests a redraw.
	 */
	private void updateValues()
	{
		//update values here
		statusValue = PubParam.getInstance().status;
		rpmValue = PubParam.getInstance().rpm;
		modeValue = PubParam.getInstance().assist;

		//ease the animation to the target angle
		float target = PubParam.getInstance().speed;
		// Each call covers 1/500 of the remaining gap, so after 500 calls about 37% of the
		// starting gap is left. Going from 0 toward 60, the first step is 0.12.
		needleStep = (target - needleValue)/500;
		// Once the gap falls below 1, the step is held at a magnitude of 0.002. The needle then
		// ends within about 0.002 of the target, stepping back and forth across it. A gap of
		// exactly 0 gives a step of 0 and no movement.
		if(needleStep>0 && needleStep < 0.002f) needleStep = 0.002f;
		if(needleStep<0 && needleStep > -0.002f) needleStep = -0.002f;
		needleValue += needleStep;
		leftValue   = PubParam.getInstance().torque;
		rightValue = PubParam.getInstance().current;
		
		// postInvalidate is used because this method runs off the UI thread.
		postInvalidate();//refresh view
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int i_mouseX = (int) event.getX();
		int i_mouseY = (int) event.getY();
	    int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_UP:
				// All touched flags are cleared before the release checks, so no button stays
				// marked after the finger lifts.
				buttons[0].touched = 0;
				buttons[1].touched = 0;
				buttons[2].touched = 0;
				buttons[3].touched = 0;
				buttons[4].touched = 0;
				buttons[5].touched = 0;
				// Buttons are checked in index order, and only the first one whose release returns
				// true acts.
				if (buttons[0].release(i_mouseX, i_mouseY)) {
					// Uses the static MainActivity instance. REORDER_TO_FRONT brings an existing
					// LogActivity forward instead of stacking a new one.
					final Intent intent = new Intent(MainActivity.instance,
							LogActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					MainActivity.instance.startActivity(intent);
					return true;
				}
				if (buttons[1].release(i_mouseX, i_mouseY)) {
					final Intent intent = new Intent(MainActivity.instance,
							ParamActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					MainActivity.instance.startActivity(intent);
					return true;
				}
				// The cast requires the view to have been created with a MainActivity context.
				if (buttons[2].release(i_mouseX, i_mouseY)) {
					((MainActivity) context).refreshView();
					return true;
				}
				if (buttons[3].release(i_mouseX, i_mouseY)) {
					// Resets the trip counter, so the trip digits return to 0 on the next
					// redraw.
					tripDistance = 0;
					return true;
				}
				if (buttons[4].release(i_mouseX, i_mouseY)) {
					// A gear of 0 stays 0. The buffer is still rewritten, and the next refresh
					// tick sends the current gear.
					if (gearIndex > 0) {
						gearIndex -= 1;
					}
					// The new gear reaches the device only when refreshTask next sends
					// commandBuffer, within 200 ms and only while the send conditions hold.
					commandBuffer[0] = gearIndex;
					return true;
				}
				if (buttons[5].release(i_mouseX, i_mouseY)) {
					if (gearIndex < 5) {
						gearIndex += 1;
					}
					commandBuffer[0] = gearIndex;
					return true;
				}				
				// A release outside every button consumes the event without a redraw.
				return true;
			case MotionEvent.ACTION_DOWN:
				// The first button whose press returns true breaks out of the switch to reach
				// postInvalidate. If none matches, the event is consumed without a redraw.
				if (buttons[0].press(i_mouseX, i_mouseY)) {						
					break;
				}				
				if (buttons[1].press(i_mouseX, i_mouseY)) {						
					break;
				}
				if (buttons[2].press(i_mouseX, i_mouseY)) {						
					break;
				}
				if (buttons[3].press(i_mouseX, i_mouseY)) {						
					break;
				}
				if (buttons[4].press(i_mouseX, i_mouseY)) 							
					break;
				if (buttons[5].press(i_mouseX, i_mouseY)) 							
					break;
				return true;
			case MotionEvent.ACTION_MOVE:
				// MOVE repeats the DOWN checks, so sliding onto a button presses it and triggers a
				// redraw.
				if (buttons[0].press(i_mouseX, i_mouseY)) {						
					break;
				}				

				if (buttons[1].press(i_mouseX, i_mouseY)) {						
					break;
				}
				if (buttons[2].press(i_mouseX, i_mouseY)) {						
					break;
				}
				if (buttons[3].press(i_mouseX, i_mouseY)) {						
					break;
				}

				if (buttons[4].press(i_mouseX, i_mouseY)) 							
					break;
				if (buttons[5].press(i_mouseX, i_mouseY)) 							
					break;
				return true;
			default:
				// Any other action, including multi-pointer actions reported by the unmasked
				// getAction, is consumed with no state change.
				return true;
		}
		// Reached only through a break from DOWN or MOVE.
		postInvalidate();
		return true;
	}

	/**
	 * Runs on its own thread and calls updateValues about once per millisecond, until release()
	 * interrupts the thread.
	 */
	@Override
	public void run() {
		while(true)
		{
			updateValues();
			try
			{
				// The 1 ms sleep sets the update pace and is also where an interrupt from
				// release() is picked up.
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
