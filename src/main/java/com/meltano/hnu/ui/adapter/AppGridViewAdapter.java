/*
 * Fills a grid with public account tiles, each showing an icon, a title and an official badge.
 * Icons come from a bundled drawable when imageResource is set, otherwise from headImg through
 * BitmapUtils with rounded display options, and setDatalist swaps the backing list.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.bitmap.BitmapUtils;
import com.meltano.hnu.uitls.ormLite.DBRecord;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class AppGridViewAdapter extends BaseAdapter {

    Context context;
    List<PublicAccount> imagelist = null;
    /**
     * Shared image options: placeholders while loading or for an empty URI, an error image on
     * failure, memory and disk caching, RGB_565 at half the bytes per pixel of ARGB_8888, and
     * corners rounded with radius 15.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.empty_photo) // 设置图片下载期间显示的图片
            .showImageForEmptyUri(R.drawable.empty_photo) // 设置图片Uri为空或是错误的时候显示的图片
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .showImageOnFail(R.drawable.empty_photo_load_err) // 设置图片加载或解码过程中发生错误显示的图片
            .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
            .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
            .displayer(new RoundedBitmapDisplayer(15)) // 设置成圆角图片
            .build(); // 构建完成

    private List<DBRecord> list = new ArrayList<DBRecord>();
    private BitmapUtils imageFetcher;

    public AppGridViewAdapter(Context context, List<PublicAccount> imagelist, BitmapUtils imageFetcher) {
        this.context = context;
        this.imagelist = imagelist;
        this.imageFetcher = imageFetcher;
    }

    @Override
    public int getCount() {
        return imagelist == null ? 0 : imagelist.size();
    }

    @Override
    public Object getItem(int position) {
        return imagelist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PublicAccount bean = imagelist.get(position);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_home_gridview, null);
        }
        // Views are looked up on every bind since no holder is stored in the tag.
        ImageView homeAppImg = (ImageView) convertView
                .findViewById(R.id.homeAppImg);
        TextView homeAppTitle = (TextView) convertView
                .findViewById(R.id.homeAppTitle);
        ImageView ivOfficial = (ImageView) convertView.findViewById(R.id.iv_officail);
        // The badge shows only when isOfficial equals the string 1; any other or absent value
        // hides it, which also clears it on a recycled tile.
        ivOfficial.setVisibility("1".equals(bean.getValue("isOfficial")) ? View.VISIBLE : View.GONE);
        // A nonzero imageResource takes priority over headImg, which is converted to a string
        // before loading.
        if (bean.imageResource != 0) {
            homeAppImg.setImageResource(bean.imageResource);
        } else {
            imageFetcher.loadImage(StringUtil.Object2String(bean.headImg), homeAppImg, options);
        }
        homeAppTitle.setText(bean.appName);
        return convertView;
    }

    public void setDatalist(List<PublicAccount> list) {
        // Only replaces the reference; the grid redraws once the caller invokes
        // notifyDataSetChanged.
        this.imagelist = list;
    }

}
