/*
 * Shows the user's form, either whole or limited to the fields a card asks for, and saves what is
 * entered. onCreate reads an optional CARD_ID and loads that card and its field ids. setupActivity
 * then builds the form from FormDb, unless saved state holds fields, which onRestoreInstanceState
 * rebuilds instead. FormGuiBuilder draws the FormField.FormTree into formContent. List dialogs
 * report each choice back through the listener methods, which update the live field and redraw it.
 * Saving stores the values locally, sends them as a FormSave action and updates cards on a
 * background thread, while the activity closes at once.
 */
package com.TalraNo.Views.userform;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.Model.FormField;
import com.TalraNo.Model.helpers.FormDb;
import com.TalraNo.NetClient.Actions.FormSave;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.CabinetScreens.CheckRegistrationActivity;
import com.TalraNo.Views.CardScreen.CardActivity;
import com.TalraNo.Views.HelpOverlayActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.dialogs.CheckListDialog;
import com.TalraNo.Views.dialogs.ChkListFormFieldDlg;
import com.TalraNo.Views.dialogs.SelLstFormFieldDlg;
import com.TalraNo.Views.dialogs.SelectListDialog;

import java.util.Arrays;
import java.util.List;

public class FormActivity extends HelpOverlayActivity implements CheckListDialog.CheckListDialogListener,
        SelectListDialog.SelectListDialogListener {

    private static final String                BUNDLE_FORM_FIELDS = "FormActivity.BUNDLE_FORM_FIELDS";
    private static final String                TAG                = "FormActivity(!@#)";
    private static final int                   FORM_LOADER        = 500;
    /**
     * Made only in iniLoader. Every finished load replaces the whole form through buildForm.
     */
    private LoaderManager.LoaderCallbacks<List<FormField>> formLoaderCallback;
    private FormField.FormTree                 form;
    private LinearLayout                       formContent;
    private FormGuiBuilder                     guiBuilder;
    private TextView                           title1;
    private TextView                           title2;
    private Button                             btLate;
    private Card                               card;
    /**
     * Stays null when there is no CARD_ID, when the id is not positive, or when the lookup throws.
     * When it holds at least one id, buildForm switches to card mode.
     */
    private int[]                              ids;
    /**
     * Kept so that setupActivity, which runs after onCreate has stored it, can tell a fresh start
     * from a restart.
     */
    private Bundle                             mSavedInstanceState;
    private LinearLayout                       layout;
    private static final int                   HELP_BUTTON_ID = 1;
    private static final int                   BACK_BUTTON_ID = 2;
    private ScrollView                         scrollView;
    
    private void iniLoader() {
        formLoaderCallback = new LoaderManager.LoaderCallbacks<List<FormField>>() {
            @Override
            public Loader<List<FormField>> onCreateLoader(int id, Bundle args) {
                return new FormLoader(FormActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<List<FormField>> loader, List<FormField> lst) {
                buildForm(lst);
            }

            @Override
            public void onLoaderReset(Loader<List<FormField>> loader) {}
        };
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place for anything the superclass
        // does during its own onCreate.
        helpIndex = 9;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form);
        mSavedInstanceState = savedInstanceState;
        Bundle args = getIntent().getExtras();
        if (args != null) {
            // The default of 0 means a missing extra skips the lookup and leads to the full form.
            int cardId = args.getInt("CARD_ID", 0);
            if (cardId > 0) {
                try {
                    CardDao cardDao = HelperFactory.getHelper().getCardDao();
                    card = cardDao.queryForId(cardId);
                    ids = card.getFormFieldIdsAsArray();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        setupActivity();
        initActionBar();        
    }
    
    @Override
    protected void setupActivity(){
        super.setupActivity();
        iniLoader(); 
        // On a restart that saved fields, nothing is built here; onRestoreInstanceState rebuilds
        // from the saved copy. On a restart without them, the form is rebuilt from the database.
        if (mSavedInstanceState == null) {
            buildForm(FormDb.loadForm());
        } else {
            Parcelable[] fields = mSavedInstanceState.getParcelableArray(BUNDLE_FORM_FIELDS);
            if (fields == null) buildForm(FormDb.loadForm());
        }
    }
    
    /**
     * Replaces both form and guiBuilder on every call. It writes to the title and button views, so
     * findViews must have run first. In card mode the late button is shown only for RECOMMENDED
     * insistence.
     */
    private void buildForm(List<FormField> lst) {
        form = new FormField.FormTree(lst);
        guiBuilder = new FormGuiBuilder(this, form);
        if (ids != null && ids.length > 0) {
            title1.setText(R.string.userform_title2);
            title2.setText(String.format(getString(R.string.userform_explanation), card.getBrand().getName()));
            title2.setVisibility(View.VISIBLE);
            Card.FormInsistenceType type = card.getFormInsistenceType();
            if (type == Card.FormInsistenceType.RECOMMENDED) btLate.setVisibility(View.VISIBLE);
            // All fields are built hidden, then each requested id is shown through its view tag.
            // An id with no matching view is skipped.
            guiBuilder.build(formContent, false);
            for (int i : ids) {
                // The int is boxed, and findViewWithTag compares tags with equals. Field views
                // must therefore carry Integer tags for an id like 7 to match.
                View fieldView = formContent.findViewWithTag(i);
                if (fieldView != null) fieldView.setVisibility(View.VISIBLE);
            }
        } else {
            title1.setText(R.string.userform_title);
            guiBuilder.build(formContent, true);
        }
    }
    
    /**
     * Used on restore; Arrays.asList wraps the array as a list without copying the elements.
     */
    private void  buildForm(FormField[] lst){
        buildForm(Arrays.asList(lst));
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable[] pFields = mSavedInstanceState.getParcelableArray(BUNDLE_FORM_FIELDS);
            FormField[] fields = null;
            if (pFields != null && pFields.length > 0) {
                // getParcelableArray returns a Parcelable[], which cannot be cast to FormField[].
                // arraycopy checks each element and throws ArrayStoreException for one that is not
                // a FormField. An empty array counts as absent, and no rebuild happens.
                fields = new FormField[pFields.length];
                System.arraycopy(pFields, 0, fields, 0, pFields.length);
            }
            if (fields != null) buildForm(fields);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a user who is logged out by the time the form returns is
        // sent to registration and this form closes.
        if (!UserInfo.isUserLoggedIn()){
            startActivity(new Intent(this,CheckRegistrationActivity.class));
            finish();
        }else{
            correctScrollView();
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);
        formContent = (LinearLayout) findViewById(R.id.formContent);
        title1 = (TextView) findViewById(R.id.ffTitle);
        title2 = (TextView) findViewById(R.id.ffTitle2);
        btLate = (Button) findViewById(R.id.btLate);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
    }
    
    @Override
    protected void addViewListeners() {    
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (form != null) {
            // The current tree is saved, so a restart keeps the values the user entered rather
            // than reloading the database copy.
            outState.putParcelableArray(BUNDLE_FORM_FIELDS, form.toArray());
        }
        super.onSaveInstanceState(outState);
    }

    public void onClickSaveForm(View v) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs in this order: local save, then the network action, then the card update.
                // Each step reads the field form, which the task still reaches after finish.
                FormDb.saveList(form.toList());
                FormSave action = new FormSave();
                action.setFormFieldsValue(form.toArray());
                RequestPoolManager.getInstance().getPool().executeAction(action);
                FormDb.updateCards();
                return null;
            }
        }.execute();
        // Called without waiting for the task, so the screen closes while the save is still in
        // progress.
        finish();
    }

    public void onClickLate(View v) {
        Intent intent = new Intent(this, CardActivity.class);
        // card is non-null here, because btLate becomes visible only in card mode, which needs a
        // loaded card.
        intent.putExtra("CARD_ID", card.getId());
        startActivity(intent);
        finish();
    }

    @Override
    public void onClickSaveSelected(String tag, SparseBooleanArray checked, CheckListDialog dlg) {
        if (dlg instanceof ChkListFormFieldDlg) {
            // The dialog holds a parcelled copy, so the live field is found by id in form before
            // it is changed. Dialogs of other types are ignored.
            FormField ff = dlg.getArguments().getParcelable("ChkListFormFieldDlg.PARAM_FORMFIELD");
            ff = form.findById(ff.getId());
            ff.setChecked(checked);
            guiBuilder.refresh(ff, formContent);
            correctScrollView();     
        }
    }

    @Override
    public void onClickSaveSelected(String tag, int pos, SelectListDialog dlg) {
        if (dlg instanceof SelLstFormFieldDlg) {
            FormField ff = dlg.getArguments().getParcelable("SelLstFormFieldDlg.PARAM_FORMFIELD");
            ff = form.findById(ff.getId());
            ff.selectValue(pos);
            guiBuilder.refresh(ff, formContent);
            correctScrollView();
        }
    }
    
    /**
     * Applies a pending vertical offset held as an Integer in the scroll view's tag. It then
     * clears the tag, so each offset is used only once, whether after a dialog refresh or on
     * resume.
     */
    protected void correctScrollView(){    
        if (scrollView.getTag() != null){
            int scrollTo = (Integer)scrollView.getTag();
            scrollView.scrollTo(0,scrollTo);
            scrollView.setTag(null);
        }
    }

    /**
     * Adds help and back buttons. The bar is inserted at index 0, so it sits above the layout's
     * other children.
     */
    private void initActionBar(ActionBar actionBar) {
        System.out.println("HelpIndex help index = "+helpIndex);        
        addHelpButton(actionBar,HELP_BUTTON_ID);

        ActionBarButton backButton = new ActionBarButton(this,BACK_BUTTON_ID , R.drawable.left_arrow_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        actionBar.addLeftButton(backButton);

        layout.addView(actionBar, 0);
    }
    

    /**
     * initHelp runs before the help button is added to the bar.
     */
    private void initActionBar() {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();
        initHelp();
        initActionBar(actionBar);
    }
}
