/*
 * Shows messages through one shared custom-layout Toast. getInstance lazily creates a single
 * instance that keeps the first Context it is given for all later inflation and Toast creation.
 * Each showToast call inflates item_toast_text, sets the text, swaps that view into the reused
 * Toast and shows it, so only one Toast object is ever created.
 */
package com.meltano.hnu.uitls;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meltano.hnu.R;

public class ToastManager {
    public static ToastManager instance;
    private Context context;
    private Toast toast;

    public static ToastManager getInstance(Context con) {

        // Later calls return the existing instance and ignore their argument.
        if (instance == null) {
            instance = new ToastManager(con);
        }
        return instance;
    }

    private ToastManager(Context context) {
        this.context = context;
    }

    /**
     * 显示自定义 Toast 显示时间为 Toast.LENGTH_SHORT 或者 Toast.LENGTH_LONG
     * 
     * @param msg
     *            toast 内容
     * @param time
     *            时长
     */
    public void showToast(String msg, int time) {
        View view;
        TextView txt;
        view = LayoutInflater.from(context).inflate(R.layout.item_toast_text,
                null);
        txt = (TextView) view.findViewById(R.id.toast_txt);
        // 只能在主程序中使用
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (toast == null) {
                toast = new Toast(context);
                txt.setText(msg);
                toast.setDuration(time);
                toast.setView(view);
            } else {
                txt.setText(msg);
                // time is passed straight to setDuration, so it should be Toast.LENGTH_SHORT or
                // Toast.LENGTH_LONG as the doc says.
                toast.setDuration(time);
                toast.setView(view);
            }
            toast.show();
        }
    }

    /**
     * 显示自定义 Toast，不修改显示时长
     * 
     * @param msg
     *            toast 内容
     */
    public void showToast(String msg) {
        View view;
        TextView txt;
        view = LayoutInflater.from(context).inflate(R.layout.item_toast_text,
                null);
        txt = (TextView) view.findViewById(R.id.toast_txt);
        // 只能在主程序中使用
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (toast == null) {
                toast = new Toast(context);
                txt.setText(msg);
                // No duration is set here, so the toast keeps whatever the last setDuration call
                // on it left, or the Toast default if none has run.
                toast.setView(view);
            } else {
                txt.setText(msg);
                toast.setView(view);
            }
            toast.show();
        }
    }

    /**
     * 显示自定义 Toast 显示时间为 Toast.LENGTH_SHORT
     * 
     * @param msg
     *            toast 内容
     */
    public void showToast(Object msg) {

        View view;
        TextView txt;
        view = LayoutInflater.from(context).inflate(R.layout.item_toast_text,
                null);
        txt = (TextView) view.findViewById(R.id.toast_txt);
        // 只能在主程序中使用
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (toast == null) {
                toast = new Toast(context);
                // The message goes through StringUtil.Object2String before display, and the
                // duration is forced to LENGTH_SHORT on each call.
                txt.setText(StringUtil.Object2String(msg));
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(view);
            } else {
                txt.setText(StringUtil.Object2String(msg));
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(view);
            }
            toast.show();
        }
    }
}
