package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import unnamed.StringDecoder;

public class NumbSwipeRefreshLayout extends MultiSwipeRefreshLayout{
    public static final String tag = StringDecoder.decode("", "");

    // Minimum vertical to horizontal ratio of a swipe that refreshes
    public float slopeThreshold = 1;

    // Positions of the first two move events
    public float[][] position = {{-1, -1}, {-1, -1}};

    // Move events still to sample: two at the start of a swipe
    public int movesToSample = 2;

    // Vertical to horizontal ratio of the swipe, -1 while not measured
    public float ratio = -1f;

    public NumbSwipeRefreshLayout(Context context) {
        super(context);
    }

    public NumbSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        final int action = MotionEventCompat.getActionMasked(motionEvent);
        int historySize = motionEvent.getHistorySize();

        boolean intercepted = super.onInterceptTouchEvent(motionEvent);

        switch (action){
            // Measure the swipe direction from the first two move events
            case MotionEvent.ACTION_MOVE:
                if (movesToSample != 0){
                    movesToSample--;
                    if (movesToSample == 1){
                        if (historySize == 0){
                            position[0][0] = motionEvent.getX();
                            position[0][1] = motionEvent.getY();
                        }
                        else{
                            position[0][0] = motionEvent.getHistoricalX(0,0);
                            position[0][1] = motionEvent.getHistoricalY(0,0);
                        }
                    }
                    else if (movesToSample == 0){
                        position[1][0] = motionEvent.getX();
                        position[1][1] = motionEvent.getY();
                        ratio = Math.abs(position[0][1] - position[1][1]) /  Math.abs( position[0][0] - position[1][0]);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:{
                ratio = -1f;
                movesToSample = 2;
                break;
            }
        }
        // Intercept only when the swipe is steeper than the threshold
        return intercepted && ratio > slopeThreshold;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        final int act = MotionEventCompat.getActionMasked(motionEvent);
        if (act == MotionEvent.ACTION_CANCEL || act == MotionEvent.ACTION_UP){
            // When up, reset the sampling, in case the swipe is a failure order
            ratio = -1;
            movesToSample = 2;
        }
        return super.onTouchEvent(motionEvent);
    }
}
