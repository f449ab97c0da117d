/*
 * Shows one stored survey notification and sends the user's chosen answer as feedback. onCreate
 * takes the survey id from the launching intent, and each onResume restarts the loader, whose
 * background load reads the notification by that id and records when it was shown. onLoadFinished
 * keeps the result and, on a later main-thread pass, fills the header views and places a fragment
 * with the survey text and answer labels. The click handlers map to opinion codes, and sendAnswer
 * queues the feedback request with location and user details, then closes the activity.
 */
package com.TalraNo.Views.opros;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.OprosNotify;
import com.TalraNo.Model.helpers.OprosNotifyHlp;
import com.TalraNo.NetClient.Actions.FeedbackReceive;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.HelpOverlayActivity;
import com.TalraNo.Views.OprosFragment;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;

public class OprosActivity extends HelpOverlayActivity implements LoaderManager.LoaderCallbacks<OprosNotify> {

    public static final String ACTION_SHOW_OPROS_NOTIFY = "OprosActivity.ACTION_SHOW_OPROS_NOTIFY";

    private LinearLayout layout;

    public static final String PARAM_ID_OPROS_NOTIFY = "OprosActivity.PARAM_ID_OPROS_NOTIFY";

    public static final String PARAM_ID_ANDROID_NOTIFY = "OprosActivity.PARAM_ID_ANDROID_NOTIFY";

    private static final int BACK_BUTTON_ID = 2;

    private ImageView imgOpros;
    private TextView txtBrand;
    private TextView txtPosAddress;

    private ImageCache imageCache = ImageCache.getInstance();

    /**
     * Stays 0 when the intent lacks PARAM_ID_OPROS_NOTIFY, and the loader then looks up id 0.
     */
    private int idOprosNotify = 0;
    private int idAndroidNotify = 0;

    private OprosNotify oprosNotify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opros_alone);
        setupActivity();

        idOprosNotify = getIntent().getIntExtra(PARAM_ID_OPROS_NOTIFY, 0);

        // initActionBar adds to layout, so it must run after findViews has assigned that field.
        initActionBar();
    }


    @Override
    protected void  findViews(){
        super.findViews();

        layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);
        imgOpros = (ImageView) findViewById(R.id.oprosImage);
        // Kept hidden until setGui finds an image URL.
        imgOpros.setVisibility(View.GONE);
        txtBrand = (TextView) findViewById(R.id.oprosBrand);
        txtPosAddress = (TextView) findViewById(R.id.oprosPosAddress);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // restartLoader drops any earlier loader with id 0 and creates a new one, so the
        // notification is reloaded, and its shown time rewritten, on every resume.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    protected void onOprosClick(int ind) {
        // The toast needs a loaded notification with a message, but the answer is sent even if
        // loading has not finished.
        if (oprosNotify != null && oprosNotify.getThankYouMessage() != null) {
            Toast.makeText(this, oprosNotify.getThankYouMessage(), Toast.LENGTH_SHORT).show();
        }
        sendAnswer(ind);
    }

    protected void sendAnswer(int answer) {

        FeedbackReceive feedbackAction = new FeedbackReceive();

        Location currentLocation =
                TalraNoLocationManager.getInstance().getCurrentLocation();
        // Position fields are filled only when a location is known; otherwise the request goes
        // without them.
        if (currentLocation != null) {
            feedbackAction.setLatitude(currentLocation.getLatitude());
            feedbackAction.setLongitude(currentLocation.getLongitude());
            feedbackAction.setAccuracy(currentLocation.getAccuracy());
        }

        feedbackAction.setSenderName(UserInfo.getUserName());
        feedbackAction.setEmail(UserInfo.getUserEmail());
        feedbackAction.setSurveyId(idOprosNotify);
        feedbackAction.setOpinion(answer);
        feedbackAction.setMessage("a");

        // The request is handed to the shared pool and the activity finishes at once, without
        // waiting for a reply.
        RequestPoolManager.getInstance().getPool().executeAction(feedbackAction);

        finish();

    }

    public void onOprosClick1(View v) {
        onOprosClick(1);
    }

    public void onOprosClick2(View v) {
        // Handler 2 sends opinion 3 and handler 3 sends opinion 2, so handler number and code
        // differ.
        onOprosClick(3);
    }

    public void onOprosClick3(View v) {
        onOprosClick(2);
    }

    @Override
    public Loader<OprosNotify> onCreateLoader(int id, Bundle args) {
        // The loader captures the id read in onCreate.
        return new OprosNotifyLoader(this, idOprosNotify);
    }

    @Override
    public void onLoadFinished(Loader<OprosNotify> oprosNotifyLoader,
                               final OprosNotify oprosNotify) {

        this.oprosNotify = oprosNotify;

        System.out.println("OprosActivity onLoadFinished");

        // With no notification only a log line appears: the header stays hidden and no fragment is
        // added.
        if (oprosNotify == null) {
            System.out.println("OprosActivity onLoadFinished not found for " + idOprosNotify);
        } else {
            // The support fragment manager rejects transactions committed inside onLoadFinished,
            // so the view updates and fragment replacement are posted to run after this callback
            // returns.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setGui();
                    addFragment();
                }
            });
        }


    }

    @Override
    public void onLoaderReset(Loader<OprosNotify> oprosNotifyLoader) {

    }

    protected void setGui() {

        // Called only with a non-null notification; the image is decoded at the preview size taken
        // from dimension resources.
        if (oprosNotify.getUrlImage() != null) {
            imgOpros.setVisibility(View.VISIBLE);
            ImageCache.Options options = new ImageCache.Options(ImageProcessor.Options.ProcessingType.WIDTH_AND_HEIGHT_KNOWN);
            options.width = (int) resources.getDimension (R.dimen.photoPreviewWidth);
            options.height = (int) resources.getDimension (R.dimen.photoPreviewHeight);
            imageCache.showBitmapInImageView(oprosNotify.getUrlImage(), imgOpros, options, null, null);
        }

        String brandName = oprosNotify.getBrandName();
        // Each text view is shown only when its value is non-null and otherwise keeps its layout
        // visibility.
        if (brandName != null) {
            txtBrand.setText(brandName);
            txtBrand.setVisibility(View.VISIBLE);
            System.out.println("OprosActivity setGui brandname");
        }

        String posAddress = oprosNotify.getPosAddress();
        if (posAddress != null) {
            txtPosAddress.setText(posAddress);
            txtPosAddress.setVisibility(View.VISIBLE);
            System.out.println("OprosActivity setGui posaddress");
        }

    }

    protected void addFragment() {

        OprosFragment fragment = new OprosFragment();

        Bundle args = new Bundle();
        // Keys are written as literals, so they must equal the keys OprosFragment reads.
        args.putString("OprosFragment.PARAM_CONTENT", oprosNotify.getMessage());
        args.putString("OprosFragment.PARAM_TXT_POSITIVE", oprosNotify.getTxtFunny());
        args.putString("OprosFragment.PARAM_TXT_NEGATIVE", oprosNotify.getTxtSad());
        args.putString("OprosFragment.PARAM_TXT_NEITRAL", oprosNotify.getTxtNeutral());

        fragment.setArguments(args);

        // replace swaps out the fragment from an earlier resume instead of stacking another, and
        // allowing state loss lets the posted commit run even after state was saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.oprosContainer, fragment).commitAllowingStateLoss();
    }

    private void initActionBar(){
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
        // Index 0 puts the action bar above the rest of the layout.
        layout.addView(actionBar, 0);
    }

    /**
     * Static, so it keeps no reference to the activity; it caches its result across starts.
     */
    public static class OprosNotifyLoader extends AsyncTaskLoader<OprosNotify> {

        OprosNotify oprosNotify;

        /**
         * Tells a finished lookup that found nothing apart from a load that has not run, so a
         * missing notification is not reloaded on every start.
         */
        volatile boolean loadded = false;

        int idOprosNotify;

        public OprosNotifyLoader(Context ctx, int idOprosNotify) {
            super(ctx);
            this.idOprosNotify = idOprosNotify;
        }

        @Override
        public OprosNotify loadInBackground() {
            try {
                // Exceptions are printed and swallowed; if loadById throws, loadded stays false
                // and oprosNotify keeps its previous value, so the next start tries again.
                oprosNotify = OprosNotifyHlp.loadById(idOprosNotify);
                loadded = true;
                if (oprosNotify != null) {
                    OprosNotifyHlp.setShowedTime(idOprosNotify, System.currentTimeMillis());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return oprosNotify;
        }

        @Override
        protected void onReset() {
            // Clearing both fields makes the next start load from scratch.
            oprosNotify = null;
            loadded = false;
        }

        @Override
        protected void onStartLoading() {
            // Example: first start has null and false, so it loads; after a found notification it
            // delivers the cached one; after a lookup that returned null it delivers null without
            // reloading.
            if ((oprosNotify == null) && (!loadded)) {
                forceLoad();
            } else {
                deliverResult(oprosNotify);
            }
        }

    }
}
