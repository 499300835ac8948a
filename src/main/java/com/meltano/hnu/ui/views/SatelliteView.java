/*
 * Draws four faint concentric rings and up to eight filled, white-outlined circles labelled with
 * tag names. onDraw places tag i on the ring chosen by circleRadius[i] at an angle taken from one
 * of two angle pools, gives it radius radiuTimes[i] and a colour drawn from a pool, then writes
 * the centre and radius back onto the Tag. The pools lose one entry per use and are refilled only
 * when empty, so angles and colours change from one redraw to the next. The velocity helpers wrap
 * obtaining and recycling a VelocityTracker.
 */
package com.meltano.hnu.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.meltano.hnu.entity.Tag;
import com.meltano.hnu.uitls.ChaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * 卫星图标
 */
@SuppressLint("NewApi")
public class SatelliteView extends View {

    /**
     * Callback that receives the Tag a touch lands on.
     */
    public static interface SatelliteTouchListener {
		public void onTouched(Tag tag);
	}
	
	public static enum RemoveDirection { RIGHT, LEFT};
	private static final int SNAP_VELOCITY = 600;
    private VelocityTracker velocityTracker;
    private int mTouchSlop;
    private Scroller scroller;
    private int downX;
    private int downY;
	
    private List<Tag> tags;
	private boolean isInited = false;
	/**
	 * Angle pools in degrees; four tag indices draw from each, so one full draw of eight tags uses
	 * every angle once when both pools start full.
	 */
	private List<Integer> highDegrees = new ArrayList<Integer>();
	private List<Integer> lowDegrees = new ArrayList<Integer>();
	private SatelliteTouchListener satelliteTouchListener;
	private boolean isSlide = false;
	private int screenWidth;
	private RemoveDirection removeDirection;
    private List<Integer> colors =  new ArrayList<Integer>();
    /**
     * Both arrays have eight entries indexed by tag position, which is why onDraw stops after
     * index 7.
     */
    private float[] radiuTimes = {0.15f,0.18f,0.2f,0.22f,0.15f,0.22f,0.15f,0.2f};
    private float[] circleRadius = {0.88f,0.6f,0.88f,0.88f,0.32f,0.88f,0.6f,0.6f};
    private Paint paint = new Paint();

	public SatelliteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SatelliteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SatelliteView(Context context) {
		super(context);
		init();
	}
	/**
	 * Fills the angle and colour pools and reads the scaled touch slop for this context.
	 */
	private void init(){
		lowDegrees.clear();
		highDegrees.clear();
		colors.clear();
		lowDegrees.addAll(Arrays.asList(90,135,270,315));
		highDegrees.addAll(Arrays.asList(0,45,180,225));
		colors.addAll(Arrays.asList(Color.parseColor("#E801BF"),Color.parseColor("#68d82c"),Color.parseColor("#9202ef"),Color.parseColor("#2a85ee"),Color.parseColor("#E841AF"),Color.parseColor("#ec9706"),Color.parseColor("#01ebe2"),Color.parseColor("#d93059")));
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        scroller = new Scroller(getContext());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		screenWidth = getWidth();
		int height = getHeight();
		int width = getWidth();
		// R is half the width; the rings sit at 0.32, 0.6, 0.88 and 1.16 times R around the view
		// centre.
		int R = width/2;
		float cx = width/2.0f;
		float cy = height/2.0f;
		
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(50);
		canvas.drawCircle(cx, cy, R * 0.32f, paint);
		canvas.drawCircle(cx, cy, R * 0.6f, paint);
		canvas.drawCircle(cx, cy, R * 0.88f, paint);
		canvas.drawCircle(cx, cy, R*1.16f, paint);
		
		if(tags!=null){
			for (int i = 0; i < tags.size(); i++) {
				Tag tag = tags.get(i);
				// x uses sin and y uses cos, so 0 degrees points straight down and 90 to the
				// right. With width 400 (R 200), tag 0 on ring 0.88 has r 176; angle 180 gives x =
				// cx, y = cy - 176.
				int degree = getRandomDegree(i);
				int color = getRandomColor();
				float r = R * circleRadius[i];
				float x = (float) (r * Math.sin(Math.toRadians(degree))+cx);
				float y = (float) (r * Math.cos(Math.toRadians(degree))+cy);
				paint.setColor(color);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawCircle(x, y, R * radiuTimes[i], paint);
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(5.0f);
				canvas.drawCircle(x, y, R * radiuTimes[i]+5.0f, paint);
				// Names of length 9 or more, as ChaUtil measures them, get smaller text: tag 0 at
				// R 200 has radius 30, giving 12 instead of about 15.8.
				int length = ChaUtil.getLengthString(tag.getName());
				float textSize = 15.0f;
				if(length>=9)
					textSize = R*radiuTimes[i]/2.5f;
				else
					textSize = R*radiuTimes[i]/1.9f;
				paint.setColor(Color.WHITE);
		        paint.setTextSize(textSize);
		        paint.setTextAlign(Paint.Align.CENTER);
		        paint.setStrokeWidth(0f);
		        // Up to 4 characters fit on one line, shifted down by textSize/2.4 to sit near the
		        // centre; longer names are split into two lines in parts of 4, or 6 above length
		        // 8. This expects ChaUtil.split to return at least two parts.
		        if(length<=4){
		        	float fontY = y + textSize / 2.4f;
			        canvas.drawText(tag.getName(), x, fontY, paint);
		        }else{
		        	float fontY = y - textSize / 2.4f;
		        	int splitLength = 4;
		        	if(length>8)
			        	splitLength = 6;
			        String[] splits = ChaUtil.split(tag.getName(),splitLength);
			        canvas.drawText(splits[0], x, fontY, paint);
			        fontY = y + 0.8f* textSize ;
			        canvas.drawText(splits[1], x, fontY, paint);
		        }
		        // Stores the drawn centre and radius on the tag so other code can read where it
		        // appears.
		        tag.setX(x);
		        tag.setY(y);
		        tag.setR(R * radiuTimes[i]);
		        // Stops after the eighth tag, so larger lists never index past the eight-entry
		        // arrays.
		        if(i>=7)
			        break;
			}
		}
		
	}

	public void setSatelliteTouchListener(SatelliteTouchListener satelliteTouchListener) {
		this.satelliteTouchListener = satelliteTouchListener;
	}

	/**
	 * Only stores the list; nothing here triggers a redraw.
	 */
	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}
	
	/**
	 * Removes a random colour from the pool, so colours do not repeat until all eight have been
	 * used. The pool persists across draws and is refilled only once it is empty.
	 */
	private int getRandomColor(){
		if(colors.size()==0)
			colors.addAll(Arrays.asList(Color.parseColor("#E801BF"),Color.parseColor("#68d82c"),Color.parseColor("#9202ef"),Color.parseColor("#2a85ee"),Color.parseColor("#E841AF"),Color.parseColor("#ec9706"),Color.parseColor("#01ebe2"),Color.parseColor("#d93059")));
		return colors.remove(new Random().nextInt(colors.size()));
	}
	
	/**
	 * The chosen angle is lowered by a jitter of 0 to 4: pool angle 180 with jitter 3 gives 177.
	 */
	private int getRandomDegree(int index){
		if(lowDegrees.size()==0)
			lowDegrees.addAll(Arrays.asList(90,135,270,315));
		if(highDegrees.size()==0)
			highDegrees.addAll(Arrays.asList(0,45,180,225));
		int degree = -1;
		try{
			// Indices 0, 2, 3 and 5 take angles from highDegrees, the others from lowDegrees. The
			// random bound is the chosen list's own size; any exception is swallowed and -1 is
			// returned.
			if(index==0||index==2||index==3||index==5)
				degree = highDegrees.remove(new Random().nextInt(highDegrees.size())) - new Random().nextInt(5);  
			else
				degree = lowDegrees.remove(new Random().nextInt(lowDegrees.size())) - new Random().nextInt(5);  
		}catch (Exception ex){}
		return degree;
	}
	
	/**
	 * Maps index 0 and 1 to 0.3, indices 2 to 4 to 0.6, and higher ones to 0.9.
	 */
	private float  getRadius(int index){
		if(index<=1)
			return 0.3f;
		else
			if(index<=4)
				return 0.6f;
			else
				return 0.9f;
	}
	
	/**
	 * Obtains a tracker lazily on first use, then records each event.
	 */
	private void addVelocityTracker(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * Nulls the field after recycling so the next addVelocityTracker obtains a fresh one.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
