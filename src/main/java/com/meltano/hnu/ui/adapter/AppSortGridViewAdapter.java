/*
 * Supplies grid cells that show a public account's icon and name, each with a close button. The
 * cell's position is passed back through RemoveChildListener, so the list owner performs the
 * removal and refreshes the grid. setDatalist swaps the backing list.
 */
package com.meltano.hnu.ui.adapter;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

public class AppSortGridViewAdapter extends BaseAdapter {

    Context context;

    List<PublicAccount> imagelist = null;
    private BitmapUtils imageFetcher;
    /**
     * Receives the position of a cell whose close button was tapped.
     */
    private RemoveChildListener removeChildListener;
    private static final long ANIMATION_DURATION = 150;
    private List<DBRecord> list = new ArrayList<DBRecord>();

    public AppSortGridViewAdapter(Context context,
                                  List<PublicAccount> imagelist, BitmapUtils imageFetcher,
                                  RemoveChildListener removeChildListener) {
        this.context = context;
        this.imagelist = imagelist;
        this.imageFetcher = imageFetcher;
        this.removeChildListener = removeChildListener;
    }

    @Override
    public int getCount() {
        // A null list shows an empty grid.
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Read before inflating so the listener and bindings below use this position's account.
        final PublicAccount bean = imagelist.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_home_sort_gridview, null);
        }

        ImageView homeAppImg = (ImageView) convertView
                .findViewById(R.id.homeAppImg);
        TextView homeAppTitle = (TextView) convertView
                .findViewById(R.id.homeAppTitle);
        View close = convertView.findViewById(R.id.iv_close);
        // A new listener is set on every bind, so a recycled cell always reports its current
        // position, not the one it was first built for.
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeChildListener.removeChild(position);
            }
        });

        // A non-zero imageResource is a local drawable; zero means the icon is fetched from
        // headImg through imageFetcher.
        if (bean.imageResource != 0) {
            homeAppImg.setImageResource(bean.imageResource);
        } else {
            imageFetcher.loadImage(
                    StringUtil.Object2String(bean.headImg), homeAppImg);
        }

        homeAppTitle.setText(bean.appName);

        return convertView;
    }

    /**
     * Replaces only the reference; the grid redraws from it once the adapter is notified.
     */
    public void setDatalist(List<PublicAccount> datalist) {
        this.imagelist = datalist;
    }

    /**
     * Callback to the grid's owner, which does the removal for a given position.
     */
    public interface RemoveChildListener {
        void removeChild(int position);
    }
}
