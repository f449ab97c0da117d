/*
 * Edits an existing card on top of the shared add/edit base activity. A retained headless fragment
 * stores the card's front and back image names from when editing began, so saving can send only
 * the images that changed. Saving cancels pending barcode recognition and writes the card to the
 * local database. It then queues a CardUpdate action, returns to MainActivity and fires
 * CARD_UPDATED. A new intent rereads the card from the database and checks that it still exists.
 */
package com.TalraNo.Views.EditCardScreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.TalraNo.BarcodeRecognition.BarcodeRecognitionManager;
import com.TalraNo.Common.Utils;
import com.TalraNo.Config;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.CardUpdate;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.EditCardScreen.EditPhoto.CardFrontPreview;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.Widgets.AutoCompleteText.CursorAdapterFactory;
import com.TalraNo.Views.Widgets.EditTextWithButton;
import com.TalraNo.Views.base_activities.BaseAddEditCardActivity;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class EditCardActivity extends BaseAddEditCardActivity {
    private static final String TAG = "EditCardActivity(!@#)";
    private static final String DATA_FRAGMENT = "DATA_FRAGMENT";
    private RetainedFragment dataFragment;
    private static final boolean DEBUG = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This depends on super.onCreate having already loaded card, because its image names
        // become the baseline.
        initAndFillDataFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The card is reread so the screen matches the database, and checkMainModel gets the
        // message to use when the card has been deleted.
        readDataFromDb();
        if (!checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE))) {
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The brand suggestion adapter is replaced on every resume.
        brandNameEditText.setAdapter(CursorAdapterFactory.getBrands(this));
        checkWaitingState();
        eventManager.obtain(EventType.RECOGNITION_TASK_FINISHED).addListener(this);
    }

    @Override
    protected void addViewListeners() {
        numberEditText.setOnStateChangedListener(new EditTextWithButton.OnStateChangedListener() {
            @Override
            public void stateChanged(EditTextWithButton.State state) {
                if (state == EditTextWithButton.State.EDITABLE) {
                    // A number edited by hand is saved without the barcode type recognised
                    // earlier.
                    barCodeType = null;
                }
            }
        });

        brandNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    brandNameEditText.showDropDown();
                } else {
                    brandNameEditText.dismissDropDown();
                }
            }
        });


        brandNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the brand field moves focus to the description; returning false
                    // still lets default handling run.
                    descriptionEditText.requestFocus();
                }
                return false;
            }
        });
    }

    private void initAndFillDataFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        dataFragment = (RetainedFragment) fm.findFragmentByTag(DATA_FRAGMENT);
        // The fragment is created and filled only the first time; after a configuration change it
        // is found by tag and keeps the original names even if the card's images changed
        // meanwhile.
        if (dataFragment == null) {
            dataFragment = new RetainedFragment();
            fm.beginTransaction().add(dataFragment, DATA_FRAGMENT).commit();
            dataFragment.setOriginalFrontImage(card.getFrontFull());
            dataFragment.setOriginalBackImage(card.getBackFull());
        }
    }

    @Override
    protected void showDataFromModel() {
        super.showDataFromModel();
        descriptionEditText.setText(card.getDescription());
    }


    @Override
    protected Brand searchForBrand(String brandName) {
        QueryBuilder<Brand, Integer> qb = brandDao.queryBuilder();
        List<Brand> brands;
        try {
            // Only brands with a non-zero serverId count, and the first match is returned, or null
            // when none matches.
            brands = qb
                    .where().eq("name", Utils.wrapValueIntoSelectArg(brandName))
                    .and().ne("serverId", 0).query();
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
        return (brands.size() > 0 ? brands.get(0) : null);
    }

    @Override
    protected void doSaveCard() {
        try {
            BarcodeRecognitionManager.getInstance().cancelAllRecognitionTasks();
            Brand brand = card.getBrand();
            CardUpdate cardUpdateAction = new CardUpdate();
            // The card's brand must be non-null here.
            int brandServerId = brand.getServerId();
            cardUpdateAction.setBrandId(brandServerId);
            cardUpdateAction.setBrandName(brand.getName());
            cardUpdateAction.setCardId(card.getId());
            cardUpdateAction.setCardNumber(card.getCardNumber());
            cardUpdateAction.setBarCodeType(card.getBarCodeType());
            cardUpdateAction.setDescription(card.getDescription());
            File imageStorageDir = getDir(Config.getImageStorageDirName(), Context.MODE_PRIVATE);
            // The original names must be non-null. Example: original front "a.jpg", current front
            // "b.jpg", so the full path of b.jpg in the private image directory is sent; an
            // unchanged image sends no path.
            if (!dataFragment.getOriginalFrontImage().equals(card.getFrontFull())) {
                File f = new File(imageStorageDir, card.getFrontFull());
                cardUpdateAction.setFrontImagePath(f.getAbsolutePath());
            }
            if (!dataFragment.getOriginalBackImage().equals(card.getBackFull())) {
                File f = new File(imageStorageDir, card.getBackFull());
                cardUpdateAction.setBackImagePath(f.getAbsolutePath());
            }
            // The server id is taken from the database now rather than from the copy loaded into
            // this screen, so the local update does not overwrite a newer value.
            card.setServerId(Card.getServerIdFromDb(card.getId()));
            cardDao.update(card);
            // The server request is queued only after the local update succeeded.
            RequestPoolManager.getInstance().getPool().executeAction(cardUpdateAction);
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and closes the
            // activities above it, rather than stacking a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            eventManager.obtain(EventType.CARD_UPDATED).fire();
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
    }

    @Override
    public void onClickChangePhoto(View v) {
        Intent intent;
        intent = new Intent(this, CardFrontPreview.class);
        // The card editor screen receives the card id under the "CARD_ID" extra.
        intent.putExtra("CARD_ID", card.getId());
        startActivity(intent);
    }

    public static class RetainedFragment extends Fragment {
        private String originalFrontImage;
        private String originalBackImage;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the baseline image names across configuration changes
            // such as rotation.
            setRetainInstance(true);
        }

        public String getOriginalFrontImage() {
            return originalFrontImage;
        }

        public void setOriginalFrontImage(String originalFrontImage) {
            this.originalFrontImage = originalFrontImage;
        }

        public String getOriginalBackImage() {
            return originalBackImage;
        }

        public void setOriginalBackImage(String originalBackImage) {
            this.originalBackImage = originalBackImage;
        }
    }

}
