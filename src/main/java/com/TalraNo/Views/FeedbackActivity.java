/*
 * Feedback form that collects a name, an email, a message, an optional star rating and a brand,
 * and sends them to the server as a FeedbackReceive action. The first resume fills in the brand
 * and point of sale from the BRAND_ID and POS_ID intent extras, and fills the sender fields from
 * UserInfo. Tapping the brand selector opens a brand list dialog. Its choice comes back through
 * onClickSaveSelected, which replaces brand via setBrandData. On send, the three text fields are
 * checked in order, the location, brand, point of sale and rating are attached when present, the
 * request is queued and the screen closes.
 */
package com.TalraNo.Views;

import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.Database.BrandDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Database.PosDao;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Pos;
import com.TalraNo.NetClient.Actions.FeedbackReceive;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.CustomButton;
import com.TalraNo.Views.Widgets.typefacesupport.TextViewWithTypeface;
import com.TalraNo.Views.dialogs.SelBrandsWithSkyCards;
import com.TalraNo.Views.dialogs.SelectListDialog;

import java.sql.SQLException;

public class FeedbackActivity extends HelpOverlayActivity implements SelectListDialog.SelectListDialogListener{

    private static final String TAG = "FeedbackActivity(!@#)";
    private static final String DLG_SELECTBRAND = "FeedbackActivity.SELECTBRAND";


    /**
     * Extra holding the brand's server id, which is looked up with findByServerId rather than as a
     * local row id.
     */
    public static final String BRAND_ID = "BRAND_ID";
    /**
     * Extra holding a local point-of-sale row id, which is loaded with queryForId.
     */
    public static final String POS_ID = "POS_ID";


    private static final int HELP_BUTTON_ID = 1;
    private static final int BACK_BUTTON_ID = 2;
    public static final String SKYCARD = "SkyCard";


    private EditText nameEditText;
    private EditText emailEditText;
    private RatingBar ratingBar;
    private EditText messageEditText;
    private CustomButton sendButton;
    private TextViewWithTypeface brandSelector;

    /**
     * Set on every change the rating bar reports, including changes not made by the user.
     */
    private boolean ratingModified;
    /**
     * An instance field, so a newly created activity runs the pre-fill again.
     */
    private boolean prefilled;

    /**
     * Starts as the brand from the intent and is replaced by setBrandData when a brand is picked;
     * it may be null.
     */
    private Brand brand;
    private Pos pos;

    private LinearLayout layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the superclass's
        // onCreate runs.
        helpIndex = 4;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        setupActivity();
        initActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nameEditText.requestFocus();
        // Brand, pos, name and email are filled on the first resume only, so a brand picked in the
        // dialog and edited text are kept.
        if (!prefilled) {
            prefilled = true;
            // A missing BRAND_ID gives -1 and a missing POS_ID gives 0. A null brand is handled
            // below by showing the SkyCard label.
            int brandId = getIntent().getIntExtra(BRAND_ID, -1);
            int posId = getIntent().getIntExtra(POS_ID, 0);
            try {
                BrandDao brandDao = HelperFactory.getHelper().getBrandDao();
                PosDao posDao = HelperFactory.getHelper().getPosDao();
                this.brand = brandDao.findByServerId(brandId);
                this.pos = posDao.queryForId(posId);
            } catch (SQLException ex) {
                throw new RuntimeException("SQLException:" + ex);
            }
            String name = null;
            if (brand != null) {
                name = brand.getName();
            }
            setBrandSelectorText(name);
            nameEditText.setText(UserInfo.getUserName());
            emailEditText.setText(UserInfo.getUserEmail());
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);
        nameEditText = (EditText) findViewById(R.id.name);
        emailEditText = (EditText) findViewById(R.id.email);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        messageEditText = (EditText) findViewById(R.id.message);
        sendButton = (CustomButton) findViewById(R.id.sendButton);
        brandSelector = (TextViewWithTypeface)findViewById(R.id.actBrandSelector);
    }

    @Override
    protected void addViewListeners() {
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingModified = true;
            }
        });
        brandSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBrandSelect(v);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                FeedbackReceive feedbackAction = new FeedbackReceive();

                Resources resources = getResources();
                // Only the first empty field among name, email and message is reported, and
                // nothing is sent until all three hold text.
                if (nameEditText.getText().length() == 0) {
                    toast(resources.getString(R.string.FEEDBACK_ACTIVITY_NAME_MISSING));
                } else if (emailEditText.getText().length() == 0) {
                    toast(resources.getString(R.string.FEEDBACK_ACTIVITY_EMAIL_MISSING));
                } else if (messageEditText.getText().length() == 0) {
                    toast(resources.getString(R.string.FEEDBACK_ACTIVITY_MESSAGE_MISSING));
                } else {
                    // GPS location
                    Location location = TalraNoLocationManager.getInstance().getCurrentLocation();
                    if (location != null) {
                        feedbackAction.setLatitude(location.getLatitude());
                        feedbackAction.setLongitude(location.getLongitude());
                        feedbackAction.setAccuracy(location.getAccuracy());
                    }
                    // Brand id
                    if (brand != null && brand.getServerId() > 0) {
                        feedbackAction.setBrandId(brand.getServerId());
                    }
                    // POS id
                    if (pos != null && brand != null) {
                        // The point of sale belongs to the brand from the intent, so it is sent
                        // only while the selected brand is still that one. Example: if the screen
                        // was opened with BRAND_ID 12 and a POS, and a brand with server id 7 is
                        // then picked in the dialog, the POS id is dropped.
                        int brandId = getIntent().getIntExtra(BRAND_ID, -1);
                        if (brand.getServerId() == brandId) {
                            feedbackAction.setPosId(pos.getId());
                        }
                    }
                    // Name, email and message
                    feedbackAction.setSenderName(nameEditText.getText().toString());
                    feedbackAction.setEmail(emailEditText.getText().toString());
                    feedbackAction.setMessage(messageEditText.getText().toString());
                    // Rating mark
                    float mark = ratingBar.getRating();
                    // A rating of 0 sends no mark at all, so an unrated form omits the field.
                    if (mark > 0.0f) {
                        feedbackAction.setMark(mark);
                    }
                    RequestPoolManager.getInstance().getPool().executeAction(feedbackAction);
                    // Closes right after the action is handed to the request pool.
                    finish();
                }
            }
        });
    }

    /**
     * The dialog is shown under the DLG_SELECTBRAND tag, which onClickSaveSelected checks to
     * recognise its result.
     */
    public void onClickBrandSelect(View v)
    {
        System.out.println("FeedBackActivity brand select");
        SelBrandsWithSkyCards dlg= new SelBrandsWithSkyCards();
        dlg.show(getSupportFragmentManager(), DLG_SELECTBRAND);
   
   }

    protected void initSelectBrand(AutoCompleteTextView actBrand)
    {


    }
   
   
   /**
    * Looks the brand up by name and replaces brand with the result. When no brand matches, brand
    * becomes null and the selector falls back to the SkyCard label. The return value is true in
    * every case.
    */
   protected boolean setBrandData(String txtBrandName)
   {
	   boolean bSuccess=true;    
       String brandName=null;
       brand  = BrandDao.getInstance().searchForBrand(txtBrandName);
       if (brand != null) {
           fillViewsWithData(brand);
           brandName = brand.getName();
       }
       setBrandSelectorText(brandName);
       return bSuccess;
   }
   
   protected void setBrandSelectorText(String txtName)
   {
       String brandName;
       // A null or empty name shows the SkyCard string, so the selector never shows blank text.
       if (txtName==null || txtName.length()==0)
       {
    	   brandName=getString(R.string.SkyCard);
       }
       else
       {
    	   brandName=txtName;
       }
       brandSelector.setText(brandName);
   }
   
   protected void setSkyCardBrand()
   {
       setBrandSelectorText(getString(R.string.SkyCard));
   }
   
    private void initActionBar() {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();
        initHelp();
        addHelpButton(actionBar, HELP_BUTTON_ID);

        ActionBarButton backButton = new ActionBarButton(this, BACK_BUTTON_ID, R.drawable.left_arrow_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionBar.addLeftButton(backButton);

        layout.addView(actionBar, 0);
    }

    @Override
    public void onClickSaveSelected(String tag, int item, SelectListDialog dialog) {
       if (DLG_SELECTBRAND.equals(tag))
       {
          // Reads the brand name from column index 2 of the cursor row at the chosen position, so
          // the dialog's data must keep that column order.
          Cursor cursor=(Cursor)(dialog.getItemAtPosition(item));
          String txtBrandName=cursor.getString(2);
          setBrandData(txtBrandName);
       }

    }
}
