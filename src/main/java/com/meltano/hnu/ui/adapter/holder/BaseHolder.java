package com.meltano.hnu.ui.adapter.holder;

import android.content.Context;

import com.meltano.hnu.uitls.bitmap.BitmapUtils;

/**
 * <p>
 * 描述: Holder基类<br>
 * 
 */
public class BaseHolder {
    /**
     * 上下文
     */
    protected Context context;
    /**
     * 图片加载器
     */
    protected BitmapUtils imageFetcher;
}
