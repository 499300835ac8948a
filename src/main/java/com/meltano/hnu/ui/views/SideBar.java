/*
 * Draws a vertical index strip of '#' and A–Z and turns touches on it into list jumps. setListView
 * supplies the ListView, whose adapter must implement SectionIndexer, and the set of letters that
 * have data; onDraw colours each letter from that set and the current choice. dispatchTouchEvent
 * maps the touch height to a letter, shows that letter in the TextView given to setTextView, and
 * through invalidateData redraws the strip and scrolls the list to that letter's section. The
 * Handler and the OverlayThread runnable hide that TextView 500 ms after the last letter change.
 */
package com.meltano.hnu.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;

public class SideBar extends View {

    /**
     * Created with the view, so the hide runnable runs on that thread; at most one hide stays
     * pending because the old one is removed before each new post.
     */
    private Handler handler = new Handler();
    private OverlayThread overlayThread = new OverlayThread();
    private ListView list;
    private TextView mDialogTextView;
    /**
     * Letters with entries, held as one-character strings; while it is null every letter is grey
     * and touches only show a toast.
     */
    private HashSet<String> apaList;
    /**
     * Filled by setListView, or again from the list's adapter by invalidateData if still null.
     */
    private SectionIndexer sectionIndexter = null;
    // '#'与26个字母
    private char[] letters = new char[] { '#', 'A', 'B', 'C', 'D', 'E', 'F',
            'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

    /** 选中的sidebar */
    int choose = -1;// 选中
    private Paint paint = new Paint();

    /**
     * Text size in pixels, computed the same way by all three constructors.
     */
    private int textsize;

    public SideBar(Context context) {
        super(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // About 10dp plus one pixel, truncated: at density 2.0 this is (int) 21.0 = 21 px.
        textsize = (int) (10 * dm.density + 1);

    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        textsize = (int) (10 * dm.density + 1);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        textsize = (int) (10 * dm.density + 1);

    }

    /**
     * 为SideBar绑定对应的listview
     * @param _list
     * @param _set
     */
    public void setListView(ListView _list, HashSet<String> _set) {
        apaList = _set;
        // The cast throws unless the adapter implements SectionIndexer, so the adapter must be set
        // on the list before this call.
        sectionIndexter = (SectionIndexer) _list.getAdapter();
        list = _list;
    }

    public void setTextView(TextView mDialogText) {
        mDialogTextView = mDialogText;
    }

    /**
     * 绘制字母列表
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        int height = getHeight();// 获取对应高度
        int width = getWidth(); // 获取对应宽度
        // Integer division: a 540 px view gives 20 px per letter for 27 letters, and any remainder
        // is left empty at the bottom.
        int singleHeight = height / letters.length;// 获取每一个字母的高度

        for (int i = 0; i < letters.length; i++) {

            // 有对应数据的字母为黑色，选中的为绿色，其余为灰色
            if (apaList != null && apaList.contains(String.valueOf(letters[i]))) {
                paint.setColor(Color.BLACK);
                // Green is reached only for a letter that also has data, matching
                // dispatchTouchEvent, which sets choose only for such letters.
                if (i == choose) {
                    paint.setColor(Color.GREEN);
                }
            } else {
                paint.setColor(Color.GRAY);
            }

            // 设置字体
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            paint.setAntiAlias(true);
            // 设置字体大小
            paint.setTextSize(textsize);

            // x坐标等于中间-字符串宽度的一半.
            float xPos = width / 2 - paint.measureText(String.valueOf(letters[i])) / 2;
            // y = 字符高度 + （每一个字母高度*i）
            float yPos = singleHeight * i + singleHeight;

            // 使用canvas绘制text
            canvas.drawText(String.valueOf(letters[i]), xPos, yPos, paint);

            // Reset clears colour, typeface and size, which is why they are set again for every
            // letter.
            paint.reset();

        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        final int action = event.getAction();
        final float y = event.getY();// 点击y坐标
        final int oldChoose = choose;
        // Fraction of the height times 27, truncated: y = 270 in a 540 px view gives 13.5, so
        // index 13, 'M'; results outside 0..26 are rejected below.
        final int c = (int) (y / getHeight() * letters.length);// 点击y坐标所占总高度的比例*letters数组的长度就等于点击letters中的个数.

        // ACTION_DOWN and ACTION_MOVE share one branch and fall through to default, so every event
        // returns true except the toast case.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:

                // 如果不选中其它字母的话 并且 c不越界.
                if (oldChoose != c) {
                    if (c >= 0 && c < letters.length) {
                        // Without a letter set, a touch on a new row shows a toast and returns
                        // false.
                        if(apaList == null ){
                            Toast.makeText(getContext(), "未找到对应联系人", Toast.LENGTH_LONG )
                            .show();
                            return false;
                        }
                        // Restarting the 500 ms timer on each new letter keeps a quick drag from
                        // hiding the overlay early.
                        if (apaList.contains(String.valueOf(letters[c]))) {
                            mDialogTextView.setText(String.valueOf(letters[c]));
                            mDialogTextView.setVisibility(View.VISIBLE);
                            handler.removeCallbacks(overlayThread);
                            handler.postDelayed(overlayThread, 500);
                        }
                        if (apaList != null && apaList.contains(String.valueOf(letters[c]))) {
                            // Grey letters never become the choice, so touching them leaves the
                            // strip and the list unchanged.
                            choose = c;
                            invalidateData();
                        }
                    }
                }

            default:
                return true;
        }

    }

    /**
     * Redraws the strip with the new choice and scrolls the list to the chosen section.
     */
    private void invalidateData() {
        if (sectionIndexter == null) {
            sectionIndexter = (SectionIndexer) list.getAdapter();
        }

        super.invalidate();
        // The char widens to its code, so the adapter receives 65 for 'A' and 35 for '#'.
        int position = sectionIndexter.getPositionForSection(letters[choose]);

        // -1 from the adapter means no matching position, and the list stays where it is.
        if (position != -1) {
            list.setSelection(position);
        }
    }

    /**
     * A Runnable run by the Handler on its thread, not a separate thread; it hides the overlay
     * letter.
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            mDialogTextView.setVisibility(View.GONE);
        }

    }

}
