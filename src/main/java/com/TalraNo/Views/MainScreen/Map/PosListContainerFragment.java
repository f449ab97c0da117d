/*
 * Hosts a point-of-sale list and a map as two child fragments in one container and shows one at a
 * time, switched by a toggle button. A description line reflects the filter stored on
 * MainActivity. onCreateView finds or creates both children by tag and starts on the map. onResume
 * reads the filter ids from MainActivity, passes all of them to the list and one chosen filtering
 * type to the map. The description shows a brand name with a tappable close icon; tapping it, or
 * the remove-filter image, clears every filter id on MainActivity and on both children. A panel
 * with an install action appears while Google Play services is unavailable.
 */
package com.TalraNo.Views.MainScreen.Map;

import android.app.Activity;
import android.app.PendingIntent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TalraNo.Common.Utils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.ImageProcessor.RecyclingImageView;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Pos;
import com.TalraNo.R;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.Widgets.CustomToggleButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;

import java.sql.SQLException;

public class PosListContainerFragment extends Fragment
{

    private static final String TAG = "PosListContainerFragment(!@#)";

    /**
     * Set in onAttach and used by onResume, the filter helpers and removeFilter to read and clear
     * the shared filter ids.
     */
    private MainActivity mainActivity;

    private CustomToggleButton mapListToggleButton;

    /**
     * Tags let onCreateView find children the child fragment manager has restored, so they are
     * reused instead of added a second time.
     */
    private String posListFragmentTag = PosListFragment.class.getSimpleName();
    private String mapFragmentTag = TalraNoMapFragment3.class.getSimpleName();

    /**
     * True while the map is shown; read by the toggle listener and by setMapLocationEnabled.
     */
    private boolean mapToggled;

    private ImageView topShadow;

    private PosListFragment posListFragment;
    private TalraNoMapFragment3 mapFragment;

    private RelativeLayout brandInfoContainer;

    private TextView brandNameTextView;
    private RecyclingImageView brandImageView;

    private ImageView removeFilterImageView;
    private TextView nearbyDescription;
    /**
     * Status from the latest onResume; the install button sends the error intent for this status.
     */
    private int googlePlayServicesStatus;
    private RelativeLayout googlePlayServicesErrorLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the hosting activity is not a MainActivity.
        mainActivity = (MainActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate pos list container layout
        View view = inflater.inflate(R.layout.pos_list_container, container, false);
        // Get fragment manager
        FragmentManager fragmentManager = getChildFragmentManager();

        // begin transaction
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Runs first because the toggle button it finds is used a few lines below.
        findViews(view);

        // set or reattach pos list fragment
        posListFragment = (PosListFragment) fragmentManager.findFragmentByTag(posListFragmentTag);
        if (posListFragment == null) {
            posListFragment = new PosListFragment();
            transaction.add(R.id.pos_wrapper, posListFragment, PosListFragment.class.getSimpleName());
        }

        // set or reattach map fragment 
        mapFragment = (TalraNoMapFragment3) fragmentManager.findFragmentByTag(mapFragmentTag);
        if (mapFragment == null) {
            // if it is null, create new fragment
            mapFragment = new TalraNoMapFragment3();

            transaction.add(R.id.pos_wrapper, mapFragment, TalraNoMapFragment3.class.getSimpleName());
        }

        // switch to map as a default view  
        mapToggled = true;
        // Index 1 marks the map and index 0 the list, matching showMap and showList.
        mapListToggleButton.setActiveButtonIndex(1);

        // Both children sit in the same pos_wrapper container, so only hide and show decide which
        // one is visible.
        transaction.hide(posListFragment);
        transaction.show(mapFragment);

        transaction.commit();

        addViewListeners();

        googlePlayServicesErrorLayout =(RelativeLayout) view.findViewById(R.id.google_play_services_error);
        View installGooglePlayServices = view.findViewById(R.id.install_google_play_services);
        installGooglePlayServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If the intent was cancelled the exception is swallowed and the tap has no
                    // effect.
                    GooglePlayServicesUtil.getErrorPendingIntent(googlePlayServicesStatus,getActivity(),0).send();
                } catch (PendingIntent.CanceledException e) {
                }
            }
        });
        Utils.setupFonts((ViewGroup)view);
        
        return view;
    }  


    @Override
    public void onResume()
    {
        super.onResume();


        // Ids are read on every resume, so filters set elsewhere on MainActivity apply when the
        // screen returns.
        int activityCardId = mainActivity.getActivityCardServerId();
        int brandServerId = mainActivity.getPosListCardBrandServerId();
        int offerId = mainActivity.getFilterPosListByOfferId();

        posListFragment.setActivityCardServerId(activityCardId);
        posListFragment.setBrandServerId(brandServerId);
        posListFragment.setOfferId(offerId);

        // The map takes one filter in the order activity card, brand, offer: with activity card 5
        // and brand 7, the map filters by ACTIVITY_CARD 5 only, while the list still received all
        // three ids above.
        if(activityCardId > 0) {


            System.out.println ("PosListContainerFragment actityCardId ");

            mapFragment.setFilteringParams(Pos.FilteringType.ACTIVITY_CARD, activityCardId);
        } 
        else if(brandServerId > 0) {


            System.out.println ("PosListContainerFragment " + " brandServerId");
            mapFragment.setFilteringParams(Pos.FilteringType.BRAND, brandServerId);
        }
        else if (mainActivity.getFilterPosListByOfferId() > 0) {

            System.out.println ("PosListContainerFragment " + " offerId");
            mapFragment.setFilteringParams(Pos.FilteringType.OFFER, offerId);
        }
        else {
            mapFragment.setFilteringParams(Pos.FilteringType.NONE, 0);
        }

        showOrHideFilter();

        // Checked on every resume, so the error panel disappears once the services become
        // available.
        googlePlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if(googlePlayServicesStatus != ConnectionResult.SUCCESS) {
            googlePlayServicesErrorLayout.setVisibility(View.VISIBLE);
        } else {
            googlePlayServicesErrorLayout.setVisibility(View.GONE);
        }
    }     

    /**
     * My-location is turned on only if requested and the map is the visible child; before the map
     * is ready getMap returns null and nothing changes.
     */
    public void setMapLocationEnabled(boolean mapLocationEnabled)
    {
        GoogleMap map = mapFragment.getMap();

        if (map != null) {
            map.setMyLocationEnabled((mapLocationEnabled && mapToggled));
        }
    }


    /**
     * The description uses a different order from onResume: offer first, then brand. Otherwise it
     * shows the plain text, and clears all filters unless an activity card id is set. With offer 3
     * and brand 4 set, the offer description is shown.
     */
    private void showOrHideFilter()
    {

        if (mainActivity.getFilterPosListByOfferId() > 0) {
            
             showOrHideOfferFilter();
          
        }
        else if (mainActivity.getPosListCardBrandServerId() > 0) {
            showOrHideBrandFilter();
       
        }
        else {
            nearbyDescription.setText(R.string.nearby_description_all);
            if (mainActivity.getActivityCardServerId() <= 0) {
                removeFilter();
            }
        }


    }

    /**
     * Looks the brand up by the filter brand id stored with the offer filter. If no brand is
     * found, every filter is removed.
     */
    private void showOrHideOfferFilter()
    {
        Brand brand = null;

        nearbyDescription.setText(R.string.nearby_description_all);
        try {
            brand = HelperFactory.getHelper().getBrandDao().findByServerId(mainActivity.getFilterPosListBrandServerId());
        }
        catch (SQLException e) {
            // SQLException is rethrown unchecked, so a database failure ends the resume with an
            // exception.
            throw new RuntimeException("SQLException: " + e);
        }

        if (brand != null) {
            String brandName = brand.getName();
            String description = getString(R.string.nearby_description_offer);
            String goText = " [GO]  ";
            // Layout is description, a space, brand name, two spaces, then the marker text that
            // the close icon is drawn over.
            String fullText = description + " " + brandName + "  " + goText;

            ForegroundColorSpan blackColor = new ForegroundColorSpan(getResources().getColor(R.color.Screen_Title_TextColor));
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            Drawable image = getActivity().getResources().getDrawable(R.drawable.ic_close_blue);
            // Icon is 1.25 times the text size, e.g. 40 px text gives a 50 px icon.
            int imageSize = (int) (nearbyDescription.getTextSize() *1.25);
            image.setBounds( 0, 0, imageSize, imageSize);
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);

            // The true flag makes 18 a size in dip, applied to the brand name.
            AbsoluteSizeSpan absoluteSpan = new AbsoluteSizeSpan(18, true);

            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget)
                {
                    removeFilter();
                }
            };

            SpannableStringBuilder sb = new SpannableStringBuilder(fullText);

            // Example: description "Near" and brand "Acme" give "Near Acme   [GO]  " (18 chars).
            // goIndex is 11 and goIndexEnd is 17. The image covers 11 to 17, the click area 10 to
            // 18, and bold, color and size cover 4 to 9, the space plus "Acme".
            int goIndex = fullText.indexOf(goText);
            int goIndexEnd = goIndex + goText.length() -1;
            sb.setSpan(boldSpan, description.length(), description.length() + brandName.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            sb.setSpan(blackColor, description.length(), description.length() + brandName.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            sb.setSpan(imageSpan, goIndex,goIndexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The click area extends one char beyond the icon on each side, so a tap right next to
            // it also removes the filter.
            sb.setSpan(clickableSpan, goIndex-1, goIndexEnd+ 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(absoluteSpan, description.length(), description.length() + brandName.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            

            nearbyDescription.setText(sb);
    
            // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
            nearbyDescription.setMovementMethod(LinkMovementMethod.getInstance());   
        }
        else
        {
            removeFilter();
        }
    }
    /**
     * Same layout as the offer filter, but keyed by the brand card id. A missing brand leaves the
     * name empty yet still shows the description and close icon; the bold span then covers only
     * one space.
     */
    private void showOrHideBrandFilter()
    {
        Brand brand = null;


        try {
            brand = HelperFactory.getHelper().getBrandDao().findByServerId(mainActivity.getPosListCardBrandServerId());
        }
        catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e);
        }

        String brandName = "";
         
        if (brand!= null) {
            brandName = brand.getName();
           
        }
            String description = getString(R.string.nearby_description_brand);
            String goText = " [GO]  ";
            String fullText = description + " " + brandName + "  " + goText;
           
            ForegroundColorSpan blackColor = new ForegroundColorSpan(getResources().getColor(R.color.Screen_Title_TextColor));
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            Drawable image = getActivity().getResources().getDrawable(R.drawable.ic_close_blue);
            
            int imageSize = (int) (nearbyDescription.getTextSize() *1.25);
            image.setBounds( 0, 0, imageSize, imageSize);
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);

            
            AbsoluteSizeSpan absoluteSpan = new AbsoluteSizeSpan(18, true);

            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget)
                {
                    removeFilter();
                }
            };

            SpannableStringBuilder sb = new SpannableStringBuilder(fullText);
            Spannable spannable1 = new SpannableString(fullText);

            int goIndex = fullText.indexOf(goText);
            int goIndexEnd = goIndex + goText.length() -1;
            sb.setSpan(boldSpan, description.length(), description.length() + brandName.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            sb.setSpan(blackColor, description.length(), description.length() + brandName.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            sb.setSpan(imageSpan, goIndex,goIndexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(clickableSpan, goIndex-1, goIndexEnd+ 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(absoluteSpan, description.length(), description.length() + brandName.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            

            nearbyDescription.setText(sb);
    
            nearbyDescription.setMovementMethod(LinkMovementMethod.getInstance());
       
        
    }

    private void findViews(View rootView)
    {
        mapListToggleButton = (CustomToggleButton) rootView.findViewById(R.id.mapListToggle);
        // Finds the top shadow, which is shown only while the list is visible.
        topShadow = (ImageView) rootView.findViewById(R.id.fucking_shadow);
        brandInfoContainer = (RelativeLayout) rootView.findViewById(R.id.brandInfoContainer);
        brandNameTextView = (TextView) rootView.findViewById(R.id.brandName);
        brandImageView = (RecyclingImageView) rootView.findViewById(R.id.brandImage);
        removeFilterImageView = (ImageView) rootView.findViewById(R.id.removeFilter);
        nearbyDescription = (TextView) rootView.findViewById(R.id.nearByDescription);
    }

    private void addViewListeners()
    {
        mapListToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A click anywhere on the toggle flips to the other view rather than choosing by
                // which half was tapped.
                if (!mapToggled) {
                    mapListToggleButton.setActiveButtonIndex(1);
                    showMap();
                }
                else {
                    mapListToggleButton.setActiveButtonIndex(0);
                    showList();
                }
            }
        });
        removeFilterImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                removeFilter();   
            }
        });

    }

    /**
     * Clears the ids on MainActivity so the next onResume does not reapply them, then resets both
     * children and redraws the map.
     */
    private void removeFilter()
    {

        mainActivity.setActivityCardServerId(0);
        mainActivity.setPosListCardBrandServerId(0);

        mainActivity.setFilterPosListBrandServerId(0);
        mainActivity.setFilterPosListByOfferId(0);

        mapFragment.setFilteringParams(Pos.FilteringType.NONE, 0);
        posListFragment.setActivityCardServerId(0);
        posListFragment.setBrandServerId(0);
        posListFragment.setOfferId(0);

        nearbyDescription.setText(R.string.nearby_description_all);
        // Called after the filtering params are reset, so the map reloads without a filter.
        mapFragment.update();


    }

    /**
     * Turns off the map's my-location layer while the map is hidden and sets MainActivity's help
     * index to 3; showMap uses 2.
     */
    private void showList()
    {
        mapToggled = false;
        topShadow.setVisibility(View.VISIBLE);

        mapListToggleButton.setActiveButtonIndex(0);
        
        GoogleMap map = mapFragment.getMap();

        if (map != null) {
            map.setMyLocationEnabled(false);
        }
        // The commit is asynchronous, so the visibility switch happens on a later frame.
        getChildFragmentManager().beginTransaction().show(posListFragment).hide(mapFragment).commit();
        ((MainActivity) getActivity()).setHelpIndex(3);

    }


    public void showMap()
    {
        mapToggled = true;
        topShadow.setVisibility(View.GONE);
     
        mapListToggleButton.setActiveButtonIndex(1);
        
        GoogleMap map = mapFragment.getMap();

        if (map != null) {
            map.setMyLocationEnabled(true);
        }

        getChildFragmentManager().beginTransaction().hide(posListFragment).show(mapFragment).commit();
        ((MainActivity) getActivity()).setHelpIndex(2);
    }


    /**
     * Forwards to the map child, which exists only after onCreateView has run.
     */
    public void updatePosByIdAndCenterOnIt(int serverId)
    {
        mapFragment.updatePosByIdAndCenterOnIt(serverId);
    }

    public void centerOnCurrentPositionAndSetOverviewZoom()
    {
        mapFragment.centerOnCurrentPositionAndSetOverviewZoom();

    }
}
