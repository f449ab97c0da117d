/*
 * Supplies the rows of a point-of-sale list, each showing a brand logo, an optional distance and
 * an offer icon. setPoses swaps the backing list and asks the list to redraw. getView binds one
 * row at a time and first stores that row's item in the posListItem field. Utils.fillViewsWithData
 * and the show helpers then read the row's data from that field, including through getBrandName,
 * getAddress and getWorkTime, so those getters return the row getView bound last.
 */
package com.TalraNo.Views.MainScreen.Map;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.Utils;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.Pos;
import com.TalraNo.R;
import com.TalraNo.Views.Widgets.typefacesupport.TextViewWithTypeface;

import java.sql.SQLException;
import java.util.ArrayList;

public class PosListAdapter2 extends BaseAdapter
{
    private static final boolean DEBUG = false;
    private static final String TAG = "PosListAdapter2(!@#)";
    
    
    private ImageCache imageCache;
    private Context context;
    private Resources resources;
    /**
     * Starts as an empty list, but setPoses may replace it with null; getCount then reports zero
     * rows.
     */
    private ArrayList <Pos.PosListItem> poses = new ArrayList<Pos.PosListItem>();
    /**
     * Item of the row currently being bound: getView sets it before fillViewsWithData,
     * showBrandLogo and showDistance, which all read it.
     */
    private Pos.PosListItem posListItem;


    public PosListAdapter2(Context context)
    {
        imageCache = ImageCache.getInstance();
        this.context = context;
        resources = context.getResources();
        
    }

    public void setPoses(ArrayList<Pos.PosListItem> poses)
    {
        this.poses = poses;
        notifyDataSetChanged(); 
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, so the list shows no rows and getItem is never asked for
        // one.
        return poses == null ? 0 : poses.size();
    }

    @Override
    public Object getItem(int position)
    {
        return poses.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return poses.get(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        RelativeLayout posListItem;

        // Check if an existing view is being reused, otherwise inflate the view
        if (view == null) {
            // Passing the parent with attachToRoot false applies the parent's layout params, while
            // the list attaches the row itself.
            posListItem = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.pos_list_item, parent, false);
            Utils.setupFonts(posListItem);
            
            // Caches the child lookups in the row's tag so a recycled row skips findViewById; the
            // distance icon is not cached and is looked up in showDistance each time.
            ViewHolder holder = new ViewHolder();

            holder.distanceTextView = (TextViewWithTypeface) posListItem.findViewById(R.id.distance);
            holder.brandLogoImageView = (ImageView) posListItem.findViewById(R.id.brandLogo);
            holder.offerIcon = (ImageView) posListItem.findViewById(R.id.offerIcon);

            posListItem.setTag(holder);
        }
        else {
            posListItem = (RelativeLayout) view;
        }

        // Must come before fillViewsWithData, which reads this row's values back through the
        // getters below.
        this.posListItem = poses.get(position);
        Utils.fillViewsWithData(this, posListItem);

        ViewHolder holder = (ViewHolder) posListItem.getTag();

        showBrandLogo(holder);
        showDistance(posListItem, holder, this.posListItem.latitude, this.posListItem.longitude);

        // hide offer icon if no offers exist for this pos
        holder.offerIcon.setVisibility(this.posListItem.offersExist ? View.VISIBLE : View.GONE);

        return posListItem;
    }
    
    /**
     * Reads the item stored by the latest getView call, so it only describes a row during its
     * binding.
     */
    public String getBrandName()
    {
        return posListItem.brandName;
    }
    
    public String getAddress()
    {
        return posListItem.address;
    }
    
    /**
     * Any SQLException from the work-time lookup passes straight to the caller.
     */
    public String getWorkTime() throws SQLException
    {
        return posListItem.pos.getWorkTimeForList();    
    }

    private void showDistance(RelativeLayout posListItem, ViewHolder holder, float latitude, float longitude)
    {
        TextViewWithTypeface distanceTextView = holder.distanceTextView;
        View distanceImageView = posListItem.findViewById(R.id.imageView2);

        TalraNoLocationManager mgr = TalraNoLocationManager.getInstance();
        // Distance text and icon are set visible or gone on every bind, so a recycled row never
        // keeps another row's distance when the current position is outside the map bounds.
        boolean shouldShowDistance = mgr.isCurrentPositionInMapBounds();
        if (shouldShowDistance) {
            distanceTextView.setText(Pos.getLocalizedDistance(latitude, longitude));
            distanceTextView.setVisibility(View.VISIBLE);
            distanceImageView.setVisibility(View.VISIBLE);
        }
        else {
            distanceTextView.setVisibility(View.GONE);
            distanceImageView.setVisibility(View.GONE);
        }
    }


    private void showBrandLogo(ViewHolder holder)
    {
        // Without a logo the empty photo is set explicitly, so a recycled row does not keep
        // another point's logo.
        if (posListItem.brandLogo != null) {

            ImageCache.Options imageOptions = new ImageCache.Options(ImageProcessor.Options.ProcessingType.WIDTH_AND_HEIGHT_KNOWN);

            // getDimension returns pixels as a float; the cast truncates, and the logo is
            // requested as a square of that size.
            imageOptions.width = (int) resources.getDimension(R.dimen.posListBrandLogoSize);
            imageOptions.height = (int) resources.getDimension(R.dimen.posListBrandLogoSize);
            
            // load photo
            imageCache.showBitmapInImageView(posListItem.brandLogo , holder.brandLogoImageView, imageOptions, null, "PosList", R.drawable.ic_mock_brand);
            
        }
        else {
            holder.brandLogoImageView.setImageResource(R.drawable.empty_photo);
        }
    }


    private static class ViewHolder
    {
        public TextViewWithTypeface distanceTextView;
        public ImageView brandLogoImageView;
        public ImageView offerIcon;
    }
}
