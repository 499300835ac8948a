package com.meltano.hnu.ui.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.widget.ImageView;

/**
 * 功能：圆形头像，可在一侧挖去邻近头像重叠的部分（群组合成头像用）
 * 
 * maskIndex picks the side where the neighbouring head in IconsView overlaps this one; that part
 * is cut away, with a thin gap, so the neighbour shows through. -1 cuts nothing.
 * <ul>
 * <li>0 up, 1 left, 2 right, 3 down (2x2 grid)</li>
 * <li>4 down-right (two heads)</li>
 * <li>5 up-left, 6 down-left (three heads)</li>
 * </ul>
 */
public class MaskCircularImage extends ImageView {
	/** 各遮罩方向上邻近头像圆心的偏移，以本头像直径为单位 {dx, dy} */
	private static final float[][] MASK_OFFSETS = { { 0f, -0.9f },
			{ -0.9f, 0f }, { 0.9f, 0f }, { 0f, 0.9f }, { 0.65f, 0.65f },
			{ -0.48f, -0.81f }, { -0.43f, 0.86f } };
	/** 挖去部分比邻近头像略大，留出一道缝 */
	private static final float GAP_SCALE = 1.1f;

	private int maskIndex;
	private Path clipPath = new Path();
	private Path maskPath = new Path();

	public MaskCircularImage(Context context, int maskIndex) {
		super(context);
		this.maskIndex = maskIndex;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		// The circle's diameter is the shorter side, centred in the view.
		float size = Math.min(w, h);
		float radius = size / 2f;
		float cx = w / 2f;
		float cy = h / 2f;
		// The clips are undone after drawing so they don't reach later drawing on the canvas.
		int saveCount = canvas.save();
		clipPath.reset();
		clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.clipPath(clipPath);
		// Any index outside the table draws a plain circle.
		if (maskIndex >= 0 && maskIndex < MASK_OFFSETS.length) {
			maskPath.reset();
			// Example: size 100 with index 2 puts the cutting circle at cx+90 with radius 55. Its
			// left edge is at cx+35, so a 15px band is removed from the right.
			maskPath.addCircle(cx + MASK_OFFSETS[maskIndex][0] * size, cy
					+ MASK_OFFSETS[maskIndex][1] * size, radius * GAP_SCALE,
					Path.Direction.CW);
			canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
		}
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
