/*
 * Draws its own single-line label and scrolls it back and forth, using MarqueeMotion, when the
 * label is wider than the space between the compound paddings. restart clears the start time
 * whenever the text, size, window focus or visibility changes, and onDraw stamps a new start time
 * on the next frame. A frame schedules the next one only while scrolling is active.
 */
package com.veldario.buspassenger;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class MarqueeButton extends Button {
    private long started;
    private float lastWidth=-1f;
    public MarqueeButton(Context context){super(context);init();}
    public MarqueeButton(Context context, AttributeSet attrs){super(context,attrs);init();}
    public MarqueeButton(Context context, AttributeSet attrs, int defaultStyle){super(context,attrs,defaultStyle);init();}

    private void init(){
        setSingleLine(true);
        setHorizontallyScrolling(true);
        setEllipsize(null);
        setAllCaps(false);
    }

    /**
     * Keeps the TextView's own scroll at the origin, so horizontal movement comes only from the
     * drawing offset in onDraw.
     */
    @Override public void scrollTo(int x,int y){super.scrollTo(0,0);}

    void restart(){started=0;invalidate();}

    @Override protected void onTextChanged(CharSequence text,int start,int before,int count){
        super.onTextChanged(text,start,before,count); restart();
    }
    @Override protected void onSizeChanged(int w,int h,int oldw,int oldh){
        super.onSizeChanged(w,h,oldw,oldh); restart();
    }
    @Override public void onWindowFocusChanged(boolean hasWindowFocus){
        super.onWindowFocusChanged(hasWindowFocus); restart();
    }
    @Override protected void onVisibilityChanged(View changedView,int visibility){
        super.onVisibilityChanged(changedView,visibility); restart();
    }

    /**
     * super.onDraw is not called, so the label is drawn only by this method.
     */
    @Override protected void onDraw(Canvas canvas){
        String label=getText()==null?"":getText().toString();
        Paint paint=getPaint();
        paint.setColor(getCurrentTextColor());
        float textWidth=paint.measureText(label);
        float available=getWidth()-getCompoundPaddingLeft()-getCompoundPaddingRight();
        if(available<=0)return;
        // A new label width restarts the cycle from the hold at the start.
        if(textWidth!=lastWidth){started=0;lastWidth=textWidth;}
        if(started==0)started=SystemClock.uptimeMillis();
        float overflow=Math.max(0f,textWidth-available);
        boolean animating=overflow>1f&&isShown()&&hasWindowFocus()&&isEnabled()&&
                (Build.VERSION.SDK_INT<26||ValueAnimator.areAnimatorsEnabled());
        // Speed is 24 dp per second. At density 2 that is 48 px/s, so a 96 px overflow scrolls
        // across in 2000 ms. One cycle with two 1600 ms holds lasts 7200 ms, and at 2600 ms the
        // offset is 48 px.
        float offset=animating?MarqueeMotion.offset(
                SystemClock.uptimeMillis()-started,overflow,
                24*getResources().getDisplayMetrics().density):0f;
        // Text that fits is centred; overflowing text starts at the left edge and scrolls.
        float start=getCompoundPaddingLeft()+(overflow==0f?(available-textWidth)/2f:0f)-offset;
        Paint.FontMetrics metrics=paint.getFontMetrics();
        float baseline=getPaddingTop()+(getHeight()-getPaddingTop()-getPaddingBottom()-metrics.bottom-metrics.top)/2f;
        int saved=canvas.save();
        // Clipping hides scrolled text that would pass into the paddings.
        canvas.clipRect(getCompoundPaddingLeft(),0,getWidth()-getCompoundPaddingRight(),getHeight());
        canvas.drawText(label,start,baseline,paint);
        canvas.restoreToCount(saved);
        // Redraws about 30 times a second. Once scrolling stops, no frame is posted until
        // something invalidates the view again.
        if(animating)postInvalidateDelayed(32);
    }
}
