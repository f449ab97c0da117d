/*
 * Screen for one point of sale. onCreate sets the layout and the views, then adds the action bar.
 * onResume reads the extras, loads the point, picks a brand, and fills in the address, work time,
 * contacts, brand, distance and offers. The posId and brand fields set in onResume are read later
 * by the click listeners, so those listeners see the values from the last resume.
 */
package com.TalraNo.Views;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TalraNo.Common.Fonts;
import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.Utils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Pos;
import com.TalraNo.Model.PosContact;
import com.TalraNo.R;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows one point of sale, chosen by the POS_ID extra (the point's id) with the brand from
 * BRAND_SERVER_ID: brand logo and name, address, today's work time, contacts, distance from the
 * user and the current offers of the point or its brand. Data is reloaded on each resume.
 */
public class PosActivity extends BaseActivity {

    public final static String POS_ID = "POS_ID";
    public final static String BRAND_SERVER_ID = "BRAND_SERVER_ID";

    /**
     * Id of the back button within the action bar.
     */
    private static final int BACK_BUTTON_ID = 2;

    private LinearLayout layout;
    private ImageView brandLogoImageView;
    private TextView brandNameTextView;
    private TextView addressTextView;
    private TextView workTimeTextView;
    private TextView contactsTextView;
    private TextView distanceTextView;
    private LinearLayout offersList;
    private View showOnMapButton;
    private View feedbackButton;

    /**
     * Set on every resume from the extra, and read by the map, feedback and offer clicks.
     */
    private int posId;
    /**
     * The brand from the extra, or else the point's first brand; null when neither exists.
     */
    private Brand brand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos_activity);
        setupActivity();
        // Must run after setupActivity, because it uses layout, which findViews sets.
        initActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Gives 0 when the extra is missing. Unless a point has id 0, queryForId then finds
        // nothing and the screen closes.
        posId = intent.getIntExtra(POS_ID, 0);
        int brandServerId = intent.getIntExtra(BRAND_SERVER_ID, 0);

        Pos pos;
        try {
            // Work time and contacts are parsed from the point's stored raw data on first use.
            Pos.parseRemainingDataIfNecessary(posId);
            pos = HelperFactory.getHelper().getPosDao().queryForId(posId);
            // A point deleted by a later load closes the screen.
            if (pos == null) {
                finish();
                return;
            }
            // Server id 0 marks the user's own brands, which no point of sale has.
            brand = brandServerId > 0 ? HelperFactory.getHelper().getBrandDao().findByServerId(brandServerId) : null;
            // Without a known brand in the extra, the point's first brand is shown.
            if (brand == null) {
                List<Brand> brands = pos.getBrands();
                if (!brands.isEmpty()) {
                    brand = brands.get(0);
                }
            }

            addressTextView.setText(pos.getAddress());
            workTimeTextView.setText(pos.getWorkTimeForList());
            showContacts(pos);
        } catch (SQLException e) {
            // Only the message of the SQLException is kept, and it is rethrown unchecked instead
            // of being handled here.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

        // These calls run after the try block because they need pos and brand to be set.
        showBrand();
        showDistance(pos);
        // Offers are matched by the brand actually shown. When no brand was found, the id from the
        // extra is used, which is 0 if the extra was absent.
        showOffers(brand != null ? brand.getServerId() : brandServerId);
    }

    @Override
    protected void findViews() {
        layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);
        brandLogoImageView = (ImageView) findViewById(R.id.posBrandLogo);
        brandNameTextView = (TextView) findViewById(R.id.posBrandName);
        addressTextView = (TextView) findViewById(R.id.posAddress);
        workTimeTextView = (TextView) findViewById(R.id.posWorkTime);
        contactsTextView = (TextView) findViewById(R.id.posContacts);
        distanceTextView = (TextView) findViewById(R.id.posDistance);
        offersList = (LinearLayout) findViewById(R.id.posOffersList);
        showOnMapButton = findViewById(R.id.posShowOnMapButton);
        feedbackButton = findViewById(R.id.posFeedbackButton);
    }

    @Override
    protected void addViewListeners() {
        // CLEAR_TOP with SINGLE_TOP returns to the existing MainActivity, which centres the map on
        // this point; the reset flag lets it do so even if it showed points before.
        showOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PosActivity.this, MainActivity.class);
                intent.putExtra(MainActivity.SHOW_POS_ON_MAP_ID, posId);
                intent.putExtra(MainActivity.RESET_POSES_SHOWN_FLAG, true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PosActivity.this, FeedbackActivity.class);
                // Without a brand, FeedbackActivity keeps its default brand id and sends no point.
                if (brand != null) {
                    intent.putExtra(FeedbackActivity.BRAND_ID, brand.getServerId());
                }
                // The point id is sent in every case, with or without a brand.
                intent.putExtra(FeedbackActivity.POS_ID, posId);
                startActivity(intent);
            }
        });
    }

    private void initActionBar() {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();

        ActionBarButton backButton = new ActionBarButton(this, BACK_BUTTON_ID, R.drawable.left_arrow_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionBar.addLeftButton(backButton);

        // Index 0 places the action bar above everything else in the layout.
        layout.addView(actionBar, 0);
    }

    private void showBrand() {
        // The placeholder is set first, so an earlier brand's logo never stays on screen while the
        // new one loads or when there is no brand.
        brandLogoImageView.setImageResource(R.drawable.ic_mock_brand);
        if (brand != null) {
            brandNameTextView.setText(brand.getName());

            // The logo is requested at a known square size; both width and height come from the
            // same dimension resource.
            ImageCache.Options options = new ImageCache.Options(ImageProcessor.Options.ProcessingType.WIDTH_AND_HEIGHT_KNOWN);
            options.width = (int) resources.getDimension(R.dimen.offerBrandLogoSize);
            options.height = (int) resources.getDimension(R.dimen.offerBrandLogoSize);
            imageCache.showBitmapInImageView(brand.getLogo(), brandLogoImageView, options, null, "PosActivity", R.drawable.ic_mock_brand);
        } else {
            brandNameTextView.setText("");
        }
    }

    /**
     * One line per contact, "name: value" when the contact has a name. Hidden when there are none.
     */
    private void showContacts(Pos pos) {
        // For example, a contact named A with value 1 and an unnamed contact with value 2 give "A:
        // 1" and "2" on two lines.
        StringBuilder contacts = new StringBuilder();
        for (PosContact contact : pos.getContacts()) {
            // A newline goes before every contact except the first, so the text never ends with a
            // newline.
            if (contacts.length() > 0) {
                contacts.append('\n');
            }
            if (contact.getName() != null && contact.getName().length() > 0) {
                contacts.append(contact.getName()).append(": ");
            }
            contacts.append(contact.getValue());
        }
        contactsTextView.setText(contacts);
        contactsTextView.setVisibility(contacts.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showDistance(Pos pos) {
        // Straight-line distance in metres between the current location and the point, written
        // into the one-element array.
        Location currentLocation = locationManager.getCurrentLocation();
        float[] distance = new float[1];
        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                pos.getLatitude(), pos.getLongitude(), distance);
        // Utils.getFormattedDistance turns the metres into display text.
        distanceTextView.setText(Utils.getFormattedDistance(this, distance[0]));
    }

    /**
     * Offers that have not finished yet and are linked to this point or to its brand, one row per
     * offer, each opening the offer. The list is hidden when there are none.
     */
    private void showOffers(int brandServerId) {
        // finishTime is compared as text, in the layout the offers are stored with.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(new Date());
        // The LEFT JOINs keep offers that have only one kind of link. An offer with several links
        // yields several joined rows, and DISTINCT leaves one per offer: an offer with two point
        // links and one brand link gives two identical selected rows, which collapse to one. Rows
        // come ordered by the stored startTime text.
        Cursor cursor = HelperFactory.getHelper().getReadableDatabase().rawQuery(
                "SELECT DISTINCT Offer._id, Offer.promoTitle FROM Offer" +
                        " LEFT JOIN Offer2Pos ON Offer2Pos.offerId = Offer._id" +
                        " LEFT JOIN Offer2Brand ON Offer2Brand.offerId = Offer._id" +
                        " WHERE Offer.finishTime > ?" +
                        " AND (Offer2Pos.posServerId = ? OR Offer2Brand.brandServerId = ?)" +
                        " ORDER BY Offer.startTime",
                new String[]{now, String.valueOf(posId), String.valueOf(brandServerId)});

        // Rows from the previous resume are removed, because the list is rebuilt on every resume.
        offersList.removeAllViews();
        // 8 dp converted to pixels for this device's density, used as the space above and below
        // each row.
        int padding = (int) Utils.convertDpToPixel(8F);
        while (cursor.moveToNext()) {
            // Declared final so that each row's click listener captures that row's id rather than
            // reading the cursor later.
            final int offerId = cursor.getInt(0);
            TextView row = new TextView(this);
            row.setText(cursor.getString(1));
            row.setTypeface(Fonts.getRegularFont());
            row.setPadding(0, padding, 0, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PosActivity.this, OfferActivity.class);
                    intent.putExtra(OfferActivity.OFFER_ID, offerId);
                    startActivity(intent);
                }
            });
            offersList.addView(row);
        }
        // The cursor is closed once every row has been built; the listeners keep only the copied
        // ids.
        cursor.close();
        // Visibility follows the rows actually added, so an empty result hides the list.
        offersList.setVisibility(offersList.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
