/*
 * Shows one offer, loaded from the local database by the id in the launching intent: its image,
 * description, validity period and brand, plus controls to share it, open its action link and jump
 * to the map. onCreate builds the action bar and adds a survey fragment when the offer has a
 * survey. onResume reloads the offer and refills the views each time the screen returns. The share
 * and action listeners read the offer field, so they rely on onResume having loaded it. Answering
 * the survey marks it used and removes its fragment.
 */
package com.TalraNo.Views;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TalraNo.Common.AbsUrlClickListener;
import com.TalraNo.Common.CustomTypefaceSpan;
import com.TalraNo.Common.DateStringFormater;
import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Common.Fonts;
import com.TalraNo.Common.ImageCache;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Database.OfferDao;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Offer;
import com.TalraNo.Model.OfferViewStat;
import com.TalraNo.Model.Opros;
import com.TalraNo.Model.helpers.OfferNotifyNotViewedDb;
import com.TalraNo.Model.helpers.OprosDb;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.R;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.CustomButton;
import com.TalraNo.Views.Widgets.CustomImageButton;
import com.TalraNo.Views.Widgets.typefacesupport.TextViewWithTypeface;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OfferActivity extends HelpOverlayActivity {

    private final static String TAG = "OfferActivity(!@#)";

    /**
     * Intent extra keys. When OFFER_ID is absent it defaults to 0, and that value is passed to the
     * database query.
     */
    public final static String OFFER_ID = "OFFER_ID";
    public final static String NOTIFY_ID = "OfferActivity.NOTIFY_ID";
    public final static String ACTION_SHOW_OFFER = "OfferActivity.ACTION_SHOW_OFFER";

    private static final int HELP_BUTTON_ID = 1;
    private static final int BACK_BUTTON_ID = 2;

    private LinearLayout layout;
    private RelativeLayout brandLayout;
    private ImageView offerImageView;
    private CustomButton actionButton;
    private CustomImageButton shareButton;
    private ImageView brandLogoImageView;
    private ImageView gotoMap;
    private TextView validity;

    /**
     * Set in every onResume. It can be null when no row has the requested id.
     */
    private Offer offer;
    private int offerId;
    private int notifyId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offer);

        setupActivity();
        initActionBar();

        // Logs the stored view statistics as JSON each time the activity is created.
        test();

        // The survey is looked up once here, with the same offer id that onResume uses.
        // onOprosClick reads this field later.
        opros = OprosDb.loadOprosForOffer(getIntent().getIntExtra(OFFER_ID, 0));
        // After a configuration change the fragment manager restores the existing survey fragment
        // into this container. A fragment is added only when the container is empty, so the survey
        // is never shown twice.
        if (getSupportFragmentManager().findFragmentById(R.id.oprosContainer) == null) {
            addOprosFrament(opros);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Extras are read again on every resume, so the screen reflects the current database row
        // for the intent's offer.
        Intent intent = getIntent();
        int offerId = intent.getIntExtra(OFFER_ID, 0);
        int notifyId = intent.getIntExtra(NOTIFY_ID, -1);

        // получаем известные классы для работы с БД
        try {
            OfferDao offerDao = HelperFactory.getHelper().getOfferDao();
            offer = offerDao.queryForId(offerId);
        } catch (SQLException e) {
            // A database error is rethrown unchecked and carries only the original message.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

        // если акция получена, то продолжаем, иначе останавливаемся и заканчиваем активити
        if (checkMainModel(offer, resources.getString(R.string.OFFER_ACTIVITY_DELETED_MESSAGE)))
        {
            // Only the target width of the offer image is known; the height follows from the
            // image's aspect ratio, hence height 0.
            ImageCache.Options options_big = new ImageCache.Options(ImageProcessor.Options.ProcessingType.ONLY_ONE_DIMENSION_AND_ASPECT_KNOWN);
            // Screen width minus both side margins: a 1080 px screen with a 24 px margin gives
            // 1080 - 48 = 1032 px. The cast drops any fraction.
            options_big.width = (int)(DeviceInfo.getInstance().getWidthPixels() - 2 * resources.getDimension(R.dimen.offerLeftAndRightMargin));
            options_big.height = 0;

            imageCache.showBitmapInImageView(offer.getImage(), offerImageView, options_big, null, "OfferActivity", R.drawable.mock_offer_big);

            // заполняем поля страницы
            fillViewsWithData(offer);

            TextViewWithTypeface textView = (TextViewWithTypeface) findViewById(R.id.description);
            textView.setText(getFormattedDescription(offer));

            validity = (TextView) findViewById(R.id.validity);
            validity.setText(getFormattedDuration(offer));
            // Hides the map link only when the validity text equals the expired string. When a
            // date is missing the duration is null, the text is empty, and the link stays visible.
            if (getString(R.string.OFFER_ACTIVITY_EXPIRED).equals(validity.getText())) {
                gotoMap.setVisibility(View.GONE);
            }

            Brand brand = offer.getBrand();
            if (brand != null) {
                brandLayout.setVisibility(View.VISIBLE);
                fillViewsWithData(brand);

                // Reuses the same options object for the logo, now with both sides fixed to the
                // logo size.
                options_big.type = ImageProcessor.Options.ProcessingType.WIDTH_AND_HEIGHT_KNOWN;
                options_big.width = (int)resources.getDimension(R.dimen.offerBrandLogoSize);
                options_big.height = (int)resources.getDimension(R.dimen.offerBrandLogoSize);

                imageCache.showBitmapInImageView(brand.getLogo(), brandLogoImageView, options_big, null, "OfferActivity", R.drawable.ic_mock_brand);
            } else {
                brandLayout.setVisibility(View.GONE);
            }

            // если ссылка для перехода акции отсутствует, то скрываем кнопку
            if (offer.getActionLink() == null || offer.getActionLink().length() == 0) {
                findViewById(R.id.offersButtons).setVisibility(View.GONE);
            }

            // Clears the offer's pending notifications and then records one view row with the
            // current time. Both steps run on every resume that finds the offer, so each return to
            // the screen adds another row.
            OfferNotifyNotViewedDb.deleteActiveNotificationsOfOffer(offerId);

            OfferViewStat.addRow(HelperFactory.getHelper().getWritableDatabase(), offerId, System.currentTimeMillis());
        }
    }

    @Override
    protected void findViews() {
        // The parent runs first, so the help overlay is found and hidden before this screen's own
        // views are looked up.
        super.findViews();

        layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);
        brandLayout = (RelativeLayout) findViewById(R.id.brandLayout);
        offerImageView = (ImageView) findViewById(R.id.image);
        actionButton = (CustomButton) findViewById(R.id.actionButton);
        shareButton = (CustomImageButton) findViewById(R.id.shareButton);
        brandLogoImageView = (ImageView) findViewById(R.id.brandLogo);
        gotoMap = (ImageView) findViewById(R.id.gotoMap);
    }

    @Override
    protected void addViewListeners() {
        // Sends a plain-text share message built from the offer and the offer_sharing string
        // through the system chooser.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sharingIntent.setType("text/plain");

                String preMessage = new String(DateStringFormater.getOfferShareText(offer, getString(R.string.offer_sharing)));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, preMessage);

                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.OFFER_ACTIVITY)));
            }
        });
        // The link is read at click time, so the button uses the offer loaded by the latest
        // onResume.
        actionButton.setOnClickListener(new AbsUrlClickListener(this) {
            @Override
            public String getTargetUrl() {
                return offer.getActionLink();
            }
        });
    }

    /**
     * Opens the main screen with filter extras for this offer's id and its brand's server id.
     * Nothing happens when the offer has no brand.
     */
    public void gotoMap(View v) {
        if (offer.getBrand() != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("FILTER_POS_LIST_BY_OFFER", offer.getId());
            intent.putExtra("FILTER_POS_LIST_BY_OFFER_BRAND_SERVERID", offer.getBrand().getServerId());
            intent.putExtra("RESET_POSES_SHOWN_FLAG", true);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front, finishes the
            // activities above it and hands it this intent instead of creating a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Needs layout from findViews. It also calls initHelp, which needs helpLayout from the
     * parent's findViews.
     */
    private void initActionBar() {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();

        // кнопка помощи
        initHelp();

        // кнопка назад
        ActionBarButton backButton = new ActionBarButton(this, BACK_BUTTON_ID, R.drawable.left_arrow_button);
        // Back goes through onBackPressed, so an open help overlay closes before the screen is
        // left.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfferActivity.this.onBackPressed();
            }
        });
        actionBar.addLeftButton(backButton);

        // Index 0 puts the action bar above the rest of the layout.
        layout.addView(actionBar, 0);
    }

    /**
     * Prefixes the description with the localized label and ": ", and makes only that prefix bold.
     * A 6-character label gives an 8-character prefix, so the bold span covers 0 to 8.
     */
    private static CharSequence getFormattedDescription(Offer offer) {
        String boldDescriptionPart = TalraNoApplication.getInstance().getResources().getString(R.string.OFFER_ACTIVITY_DETAIL) + ": ";

        SpannableStringBuilder buffer = new SpannableStringBuilder(boldDescriptionPart + offer.getDescription());
        buffer.setSpan(new CustomTypefaceSpan("", Fonts.getBoldFont()), 0, boldDescriptionPart.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return buffer;
    }

    /**
     * Returns null when either date is missing, the plain expired string once the offer has ended,
     * and highlighted text otherwise. Before an offer starts, one lasting more than a day shows
     * both dates, and a shorter one shows only its start date. While an offer runs, both kinds
     * show when it ends. A current time exactly equal to the start falls into the expired branch.
     */
    private static CharSequence getFormattedDuration(Offer offer) {
        CharSequence result = null;
        Date start = offer.getStartTime();
        Date finish = offer.getFinishTime();

        if ((start == null) || (finish == null)) {
            return result;
        }

        Calendar c = Calendar.getInstance();
        long currentTime = c.getTimeInMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        TalraNoApplication application = TalraNoApplication.getInstance();
        Resources resources = application.getResources();

        long s = start.getTime();
        long f = finish.getTime();

        // если акция не однодневная
        if ((f - s) > MILLISECONDS_IN_DAY) {
            if (currentTime < s) { // если акция ещё не началась
                result = getDurationWithStrtAndFinish(start, finish, sdf, resources);
            } else if ((currentTime > s) && (currentTime < f)) { // акция идёт
                result = getDurationWithFinish(finish, resources);
            } else { // акция завершилась
                result = resources.getString(R.string.OFFER_ACTIVITY_EXPIRED);
            }
        } else { // если акция однодневная
            if (currentTime < s) {
                result = getOneDayOfferDuration(start, sdf, resources);
            } else if ((currentTime > s) && (currentTime < f)) {
                result = getDurationWithFinish(finish, resources);
            } else {
                result = resources.getString(R.string.OFFER_ACTIVITY_EXPIRED);
            }
        }

        return result;
    }

    /**
     * Метод генерирует строку со сроками действия акции
     *
     * @param start     - время начала акции
     * @param sdf       - формат для вывода времени начала действия акции
     * @param resources - ресурсы
     * @return - строка с указанием дня действия акции
     */
    private static CharSequence getOneDayOfferDuration(Date start, SimpleDateFormat sdf, Resources resources) {

        String tmp1 = resources.getString(R.string.OFFER_ACTIVITY_ONE_DAY_VALID);
        String tmp2 = sdf.format(start);

        SpannableStringBuilder buffer = new SpannableStringBuilder(tmp1 + " " + tmp2);

        // Highlights only the date, which follows the label and one space. With a 5-character
        // label and a 10-character date, the span runs from 6 to 16.
        buffer.setSpan(
                new CustomTypefaceSpan("", Fonts.getRegularFont(), Color.rgb(0xED, 0x1C, 0x24)),
                tmp1.length() + 1,
                tmp1.length() + tmp2.length() + 1,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return buffer;
    }

    /**
     * Метод генерирует строку со сроками действия акции
     *
     * @param finish    - время окончания акции
     * @param resources - ресурсы
     * @return - строка с указанием времени окончания акции
     */
    private static CharSequence getDurationWithFinish(Date finish, Resources resources) {
        String tmp1 = resources.getString(R.string.OFFER_ACTIVITY_EXPIRING);
        String tmp2 = DateStringFormater.getTodayTomorrowDayAfterTomorrow(finish);

        SpannableStringBuilder buffer = new SpannableStringBuilder(tmp1 + " " + tmp2);

        // The same pattern as the one-day text: the highlighted part is the day text from
        // DateStringFormater, starting one character after the label.
        buffer.setSpan(
                new CustomTypefaceSpan("", Fonts.getRegularFont(), Color.rgb(0xED, 0x1C, 0x24)),
                tmp1.length() + 1,
                tmp1.length() + tmp2.length() + 1,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return buffer;
    }

    /**
     * Метод генерирует строку со сроками действия акции
     *
     * @param start     - время начала акции
     * @param finish    - время окончания акции
     * @param sdf       - формат для вывода времени начала и окончания действия акции
     * @param resources - ресурсы
     * @return - строка с указанием времени начала и окончания акции
     */
    private static CharSequence getDurationWithStrtAndFinish(Date start, Date finish, SimpleDateFormat sdf, Resources resources) {
        String tmp1 = resources.getString(R.string.OFFER_ACTIVITY_VALID_FROM);
        String tmp2 = resources.getString(R.string.OFFER_ACTIVITY_VALID_TILL);
        String tmp3 = sdf.format(start);
        String tmp4 = sdf.format(finish);

        SpannableStringBuilder buffer = new SpannableStringBuilder(tmp1 + " " + tmp3 + " " + tmp2 + " " + tmp4);

        // The text is: label, space, start date, space, second label, space, end date. With a
        // 4-character first label, 10-character dates and a 2-character second label, the first
        // span covers 5 to 15. The second starts at 4 + 10 + 2 + 3 = 19 and ends at 29; the 3
        // counts the three spaces.
        buffer.setSpan(
                new CustomTypefaceSpan("", Fonts.getRegularFont(), Color.rgb(0xED, 0x1C, 0x24)),
                tmp1.length() + 1,
                tmp1.length() + tmp3.length() + 1,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        buffer.setSpan(
                new CustomTypefaceSpan("", Fonts.getRegularFont(), Color.rgb(0xED, 0x1C, 0x24)),
                tmp1.length() + tmp3.length() + tmp2.length() + 3,
                tmp1.length() + tmp3.length() + tmp2.length() + tmp4.length() + 3,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return buffer;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the runtime for garbage collection after the screen is torn down; this is only a
        // hint.
        System.gc();
    }

    private void test() {
        System.out.println("OfferActivity " + OfferViewStat.toJsonData(HelperFactory.getHelper().getWritableDatabase()));
    }

    /**
     * 86,400,000 ms. The int product fits without overflow before it is widened to long.
     */
    private static final long MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;

    /* ************************************************************* ***
     * Опросы
     * ************************************************************* */
    private Opros opros;

    /**
     * Does nothing for a null survey. The three answer texts and the content go into the
     * fragment's arguments, which OprosFragment reads when its view is created.
     */
    protected void addOprosFrament(Opros opros) {
        if (opros != null) {
            OprosFragment f = new OprosFragment();

            Bundle args = new Bundle();
            args.putString(OprosFragment.PARAM_TXT_POSITIVE, opros.getTxtButton1());
            args.putString(OprosFragment.PARAM_TXT_NEITRAL, opros.getTxtButton2());
            args.putString(OprosFragment.PARAM_TXT_NEGATIVE, opros.getTxtButton3());
            args.putString(OprosFragment.PARAM_CONTENT, opros.getContent());
            f.setArguments(args);

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().add(R.id.oprosContainer, f).commit();
        }
    }

    /**
     * Removes whatever fragment occupies the survey container, if there is one.
     */
    protected void removeOprosFragment() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment f = fm.findFragmentById(R.id.oprosContainer);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }
    }

    /**
     * Every index, whether 0, 1, 2 or any other, takes the same path: it thanks the user, marks
     * the survey used in the database and removes the fragment.
     */
    protected void onOprosClick(int ind) {
        switch (ind) {
            case 0:
            case 1:
            case 2:
            default:
                Toast.makeText(OfferActivity.this, "Спасибо за вашу оценку", Toast.LENGTH_SHORT).show();
                OprosDb.setOprosUsed(opros);
                removeOprosFragment();
        }
    }

    /**
     * Click handlers for the three answer buttons, mapped to indices 0, 1 and 2.
     */
    public void onOprosClick1(View v) {
        onOprosClick(0);
    }

    public void onOprosClick2(View v) {
        onOprosClick(1);
    }

    public void onOprosClick3(View v) {
        onOprosClick(2);
    }
}
