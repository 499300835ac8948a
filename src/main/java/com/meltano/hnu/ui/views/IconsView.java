/*
 * Shows up to four images as one grouped avatar. setImageIcons splits a comma-separated string,
 * chooses a two-, three- or four-image arrangement by entry count, adds MaskCircularImage children
 * and loads each entry through BitmapUtils, leaving unfilled slots transparent. onLayout then
 * places the children by child count, with sizes and offsets as fractions of getWidth() in 44ths.
 * Because of that, the view needs a measured width before images are set; at width 0 every child
 * gets zero size.
 */
package com.meltano.hnu.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.extend.MaskCircularImage;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;

/**
 * 功能：头像显示（最大显示4个）
 */
public class IconsView extends ViewGroup {

	private BitmapUtils bitmapUtils;
	private Adapter mAdapter;
	public IconsView(Context context) {
		super(context);
		bitmapUtils =  BitmapUtils.getInstance(getContext());
	}

	public IconsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bitmapUtils =  BitmapUtils.getInstance(getContext());
	}

	public IconsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bitmapUtils =  BitmapUtils.getInstance(getContext());
	}
	
	/**
	 * Clears earlier children so each call replaces the group. Entry counts up to 2 use the
	 * two-image layout, exactly 3 the three-image one, and 4 or more the four-image one, where
	 * entries past the fourth are ignored: "a,b,c,d,e" gives five entries and draws a to d. A null
	 * string throws NullPointerException at split.
	 */
	public void setImageIcons(String imageIcons){
		removeAllViews();
		setBackgroundResource(android.R.color.transparent);
		String[] icons  = imageIcons.split(",");
		if(icons.length<=2)
			create2Icons(icons);
		else if(icons.length==3)
			create3Icons(icons);
		else
			create4Icons(icons);
	}
	
	/**
	 * Always adds two children whatever the count; for a single entry the second slot gets a
	 * transparent resource.
	 */
	private void create2Icons(String[] icons) {
		ImageView ivIcon1 = createChildView(4);
		addView(ivIcon1);
		ImageView ivIcon2 = createChildView(-1);
		addView(ivIcon2);
		if(icons.length>0)
			BitmapUtils.getInstance(getContext()).loadImage(icons[0] , ivIcon1);
		else
			ivIcon1.setImageResource(R.color.transparent);
		if(icons.length>1)
			BitmapUtils.getInstance(getContext()).loadImage(icons[1] , ivIcon2);
		else
			ivIcon2.setImageResource(R.color.transparent);
	}

	/**
	 * Children are added in the order onLayout expects for three: top centre, bottom left, bottom
	 * right, filled from icons[0] to icons[2].
	 */
	private void create3Icons(String[] icons) {
		ImageView ivIcon1 = createChildView(6);
		addView(ivIcon1);
		ImageView ivIcon2 = createChildView(2);
		addView(ivIcon2);
		ImageView ivIcon3 = createChildView(5);
		addView(ivIcon3);
		if(icons.length>0)
			BitmapUtils.getInstance(getContext()).loadImage(icons[0] , ivIcon1);
		else
			ivIcon1.setImageResource(R.color.transparent);
		if(icons.length>1)
			BitmapUtils.getInstance(getContext()).loadImage(icons[1] , ivIcon2);
		else
			ivIcon2.setImageResource(R.color.transparent);
		if(icons.length>2)
			BitmapUtils.getInstance(getContext()).loadImage(icons[2] , ivIcon3);
		else
			ivIcon3.setImageResource(R.color.transparent);
	}

	/**
	 * Insertion order fixes the position: index 0 top left, 1 top right, 2 bottom left, 3 bottom
	 * right, filled from icons[0] onward.
	 */
	private void create4Icons(String[] icons) {
		ImageView ivIcon1 = createChildView(3);
		addView(ivIcon1);
		ImageView ivIcon2 = createChildView(1);
		addView(ivIcon2);
		ImageView ivIcon3 = createChildView(2);
		addView(ivIcon3);
		ImageView ivIcon4 = createChildView(0);
		addView(ivIcon4);
		if(icons.length>0)
			BitmapUtils.getInstance(getContext()).loadImage(icons[0] , ivIcon1);
		else
			ivIcon1.setImageResource(R.color.transparent);
		if(icons.length>1)
			BitmapUtils.getInstance(getContext()).loadImage(icons[1] , ivIcon2);
		else
			ivIcon2.setImageResource(R.color.transparent);
		if(icons.length>2)
			BitmapUtils.getInstance(getContext()).loadImage(icons[2] , ivIcon3);
		else
			ivIcon3.setImageResource(R.color.transparent);
		if(icons.length>3)
			BitmapUtils.getInstance(getContext()).loadImage(icons[3] , ivIcon4);
		else
			ivIcon4.setImageResource(R.color.transparent);
	}
	
	/**
	 * The 19/44 square size is only the LayoutParams; onLayout sets the real bounds from its own
	 * fractions. With width 88 the params are 38x38.
	 */
	private ImageView createChildView(int degree) {
		int width = getWidth()*19/44;
		int height = width;
		LayoutParams layoutParams = new LayoutParams(width, height);
		MaskCircularImage imageView = new MaskCircularImage(getContext(),degree);
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return imageView;
	}


	/**
	 * Branches on child count, not on the string. Four children at width 88: side 42, margin 4, so
	 * bounds start at (4,4), (42,4), (4,42) and (42,42).
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cCount = getChildCount();
		int cWidth = 0;
		int cHeight = 0;
		if(cCount>3){
			for (int i = 0; i < cCount; i++) {
				View childView = getChildAt(i);
				cWidth = getWidth()*21/44;
				cHeight = cWidth;
				int margin = getWidth()*2/44;
				int cl = 0,ct = 0;
				switch (i) {
					// top_left
					case 0:
						cl = margin;
						ct = margin;
						break;
					// top_right
					case 1:
						cl = cWidth;
						ct = margin;
						break;
					// bottom_left
					case 2:
						cl = margin;
						ct = cWidth;
						break;
					// bottom_right
					case 3:
						cl = cWidth;
						ct = cl;
						break;
				}
				int cr = cl + cWidth;
				int cb = ct + cHeight;
				childView.layout(cl, ct, cr, cb);
			}
		}else if(cCount==3){
			for (int i = 0; i < cCount; i++) {
				View childView = getChildAt(i);
				cWidth = getWidth()*21/44;
				cHeight = cWidth;
				int margin = getWidth()*3/44;
				int cl = 0,ct = 0;
				switch (i) {
					// top_center
					case 0:
						cl = (getWidth()/2 - cWidth/2);
						ct = margin;
						break;
					// bottom_left
					case 1:
						cl = margin;
						ct = cWidth;
						break;
					case 2:
						cl = cWidth+margin/2;
						ct = cWidth-margin/2;
						break;
				}
				int cr = cl + cWidth;
				int cb = ct + cHeight;
				childView.layout(cl, ct, cr, cb);
			}
		}else{
			for (int i = 0; i < cCount; i++) {
				View childView = getChildAt(i);
				cWidth = getWidth()*23/44;
				cHeight = cWidth;
				int margin = getWidth()*4/44;
				int cl = 0,ct = 0;
				switch (i) {
					// top_left
					case 0:
						cl = margin;
						ct = margin;
						break;
					// bottom_right
					case 1:
						cl = cWidth - getWidth()*4/44;
						ct = cl;
						break;
				}
				int cr = cl + cWidth;
				int cb = ct + cHeight;
				childView.layout(cl, ct, cr, cb);
			}
		}
	}

	/**
	 * Builds plain ViewGroup.LayoutParams from XML attributes.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

}
