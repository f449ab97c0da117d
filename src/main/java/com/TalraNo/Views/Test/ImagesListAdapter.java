/*
 * List adapter for the test screen. Each row shows the same server path twice: on the right the
 * bitmap preloaded into the shared path-to-bitmap map, and on the left a 140×90 image requested
 * through ImageCache. Rows come from setItems, which the loader callbacks in TestActivity call,
 * and a null array means an empty list.
 */
package com.TalraNo.Views.Test;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.TalraNo.Common.ImageCache;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.R;

import java.util.Map;

public class ImagesListAdapter extends BaseAdapter {
    /**
     * Null until the loader delivers, and again after a reset. getCount treats null as zero rows.
     */
    private ListItem[] items;
    private Context context;
    /**
     * Shared by reference with TestActivity, which fills it while downloading. The adapter only
     * reads it.
     */
    private Map<String, Bitmap> pathsOfStandardBitmaps;

    public ImagesListAdapter(Context context, Map<String, Bitmap> pathsOfStandardBitmaps) {
        this.context = context;
        this.pathsOfStandardBitmaps = pathsOfStandardBitmaps;
    }

    /**
     * notifyDataSetChanged makes the ListView re-query getCount and rebind visible rows.
     */
    public void setItems(ListItem[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items==null? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        // Only valid for positions below getCount. With a null array this would throw.
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position; // Эти данные здесь не используются. Это может быть, например, id строки в базе
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent) {
        // Инфлейтим новое или берем ранее проинфлейченное
        View v;
        if (oldView == null) {
            // Inflated against parent with attachToRoot false, so the row gets the parent's layout
            // params but the ListView adds it itself. The holder caches both lookups so recycled
            // rows skip findViewById.
            v = LayoutInflater.from(context).inflate(R.layout.test_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.leftImageView = (ImageView) v.findViewById(R.id.left_image);
            viewHolder.rightImageView = (ImageView) v.findViewById(R.id.right_image);
            v.setTag(viewHolder);
        } else {
            v = oldView;
        }
        final ViewHolder viewHolder = (ViewHolder)v.getTag();

        // Справа показываем заранее загруженную в память полновесную картинку
        viewHolder.rightImageView.setImageBitmap(pathsOfStandardBitmaps.get(items[position].uriString));
        // DebugImageView reads this tag to draw the path over the image.
        viewHolder.rightImageView.setTag(R.id.serverPath, items[position].uriString);

        // The right image gets a null bitmap, which clears it, when the path failed to download or
        // decoded to null.
        ImageCache.Options options = new ImageCache.Options(ImageProcessor.Options.ProcessingType.WIDTH_AND_HEIGHT_KNOWN);
        options.width = 140;
        options.height = 90;
        // Вся логика отображения у нас вынесена в кэш, поэтому тут можно ничего не делать
        ImageCache.getInstance().showBitmapInImageView(items[position].uriString,
                viewHolder.leftImageView, options, null, "ImagesListAdapter");

        return v;
    }

    /**
     * Stored in the row view's tag and retrieved on every getView.
     */
    private static class ViewHolder {
        ImageView leftImageView;
        ImageView rightImageView;
    }

    /**
     * sortValue is set only to give ItemsLoader a random order.
     */
    public static class ListItem {
        /** Путь к файлу */
        String uriString;
        /** Значение, по которому сортируется список */
        int sortValue;
    }
}
