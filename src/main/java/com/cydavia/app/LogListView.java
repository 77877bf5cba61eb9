/*
 * Makes a ListView stretch and spring back when dragged past either end. On press it records the Y
 * position. While dragging at the top or bottom of the list, it scrolls the whole view by half the
 * overscroll. On release it posts itself as a Runnable that eases mDistance back to zero in frames
 * 10 ms apart, with a growing step. A mLastDownY of 0 stands for "no drag in progress".
 */
package com.cydavia.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 回弹ListView效果
 *
 */
public class LogListView extends ListView implements Runnable{
    private float mLastDownY = 0;
    private int mDistance = 0;
    private int mStep = 10;
    private boolean mPositive = false;

    public LogListView(Context context){
        super(context);
    }

    public LogListView(Context context,AttributeSet attrs){
        super(context,attrs);
    }

    public LogListView(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){

        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when no bounce is running; this press is consumed and not
                // passed on to ListView.
                if(mLastDownY == 0 && mDistance == 0){
                    mLastDownY = ev.getY();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float curY = ev.getY();
                if(mLastDownY != 0){
                    // A negative distance is a downward pull while the first row is fully shown; a
                    // positive one is an upward push while the last row is visible.
                    if((mDistance = (int)(mLastDownY - curY)) < 0
                            && getFirstVisiblePosition() == 0
                            && (getChildCount() == 0 || getChildAt(0).getTop() == 0)
                            || mDistance > 0
                            && (getLastVisiblePosition() == getCount() -1)
                    ){

                        // Halving gives resistance: an 80 px pull shifts the view by 40 px.
                        scrollTo(0, mDistance /= 2);

                        return true;
                    }
                }
                mDistance = 0;
                break;
            case MotionEvent.ACTION_UP:
                if(mDistance != 0){
                    mStep = 1;
                    mPositive = mDistance >= 0;
                    post(this);
                    return true;
                }else{
                    mLastDownY = 0;
                    mDistance = 0;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void run() {

        // The step grows by one each frame. From -40 the view moves 1, 2, … 9 px and reaches +5 on
        // the ninth frame, which ends the animation.
        mDistance += (mDistance > 0 ? -mStep : mStep);

        scrollTo(0, mDistance);


        if((mPositive && mDistance <= 0)
                || (!mPositive && mDistance >= 0)){

            scrollTo(0, 0);

            mLastDownY = mDistance = 0;
        }else{
            mStep ++;
            postDelayed(this, 10);

        }
    }
}
