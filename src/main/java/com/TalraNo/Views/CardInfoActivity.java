/*
 * Shows the details of one stored card, identified by the CARD_ID int extra, with an action bar
 * and a pop-up menu offering edit and delete. onCreate builds the views, action bar and menu once.
 * onResume reloads the card from the database each time, so changes made in the edit screen appear
 * on return. The menu is opened by the action bar button or the hardware menu key, and the back
 * key closes it first. Deletion is handed to a dialog fragment that receives the card id.
 */
package com.TalraNo.Views;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TalraNo.Common.DateStringFormater;
import com.TalraNo.Common.Utils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.R;
import com.TalraNo.Views.EditCardScreen.EditCardActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.Menu.CustomMenu;
import com.TalraNo.Views.dialogs.DeleteCardDlg;

import java.sql.SQLException;

public class CardInfoActivity extends HelpOverlayActivity {

    private static final String TAG = "CardInfoActivity(!@#)";

    private static final int HELP_BUTTON_ID = 1;
    private static final int BACK_BUTTON_ID = 2;
    private static final int MENU_BUTTON_ID = 3;

    public final static String CARD_ID = "CARD_ID";

    private LinearLayout layout;
    private RelativeLayout menuLayout;
    private CustomMenu menu;

    private TextView accountLinkTextView, tvDateTitle, tvDate;

    /**
     * Read from the intent in onResume. The delete menu item uses this id, while the edit item
     * uses the loaded card's own id.
     */
    private int id;
    private Card card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_info);
        // setContentView must come before setup and the two init calls, which all rely on views
        // from the card_info layout; the action bar is added to layout and the menu is built on
        // menuLayout.
        setupActivity();
        initActionBar();
        initMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing extra gives id 0, which is passed to the query unchanged.
        id = getIntent().getIntExtra(CARD_ID, 0);
        try {
            card = HelperFactory.getHelper().getCardDao().queryForId(id);
            // checkMainModel receives the loaded card, which may be null if no row has this id,
            // together with the deleted-card message. The views are filled only when it returns
            // true.
            if (checkMainModel(card, resources.getString(R.string.CARD_INFO_ACTIVITY_DELETED_MESSAGE))) {
                if (card.isDeleted()) {
                    finish();
                }
                fillViewsWithData(card);
                // When getCardValidation returns null, both the title and the value are hidden, so
                // no empty date row is shown.
                String date = DateStringFormater.getCardValidation(card.getDateFrom(), card.getDateTo());
                if (date != null) {
                    tvDateTitle.setVisibility(View.VISIBLE);
                    tvDate.setVisibility(View.VISIBLE);
                    tvDate.setText(date);
                } else {
                    tvDateTitle.setVisibility(View.GONE);
                    tvDate.setVisibility(View.GONE);
                }
            }
        } catch (SQLException ex) {
            // Database errors are rethrown unchecked, so a failed query crashes the screen rather
            // than being ignored.
            throw new RuntimeException("SQLException:" + ex);
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        accountLinkTextView = (TextView) findViewById(R.id.accountLink);
        tvDateTitle = (TextView) findViewById(R.id.cardDateTitle);
        tvDate = (TextView) findViewById(R.id.cardDate);
    }

    @Override
    protected void addViewListeners() {

    }

    @Override
    public void setupFonts() {
        super.setupFonts();
        SpannableString content = new SpannableString(getResources().getString(R.string.CARD_INFO_ACTIVITY_ACCOUNT_LINK));
        // The span runs from index 0 to the string's length, which underlines the whole link text.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        accountLinkTextView.setText(content);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu; the screen is left only when back is pressed with the
        // menu hidden.
        if (menu.isVisible()) {
            menu.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            // Returning true consumes the menu key so the default handling does not also run. Key
            // up is forwarded to the menu separately in onKeyUp.
            case KeyEvent.KEYCODE_MENU:
                menu.toggle();
                return true;
        }
        return super.onKeyDown(keycode, e);
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                menu.onMenuKeyUp();
                return true;
        }
        return super.onKeyUp(keycode, e);
    }

    private void initMenu() {

        menu = new CustomMenu(this, menuLayout);

        menu.createAndAddMenuItem(getResources().getString(R.string.MENU_ITEM_EDIT_TITLE), new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // card is the instance loaded by the latest onResume, so its id matches the card
                // currently shown.
                Utils.updateBrandListIfNecessary();
                Intent intent = new Intent(CardInfoActivity.this, EditCardActivity.class);
                intent.putExtra(CARD_ID, card.getId());
                startActivity(intent);
            }
        });

        menu.createAndAddMenuItem(getResources().getString(R.string.MENU_ITEM_DELETE_TITLE), new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog gets the id taken from the intent rather than from card.
                DeleteCardDlg.newDeleteCardDlg(id)
                        .show(getSupportFragmentManager(), DeleteCardDialogFragment.class.getSimpleName());
            }
        });
    }

    private void initActionBar() {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();
        initHelp();
        ActionBarButton menuButton = new ActionBarButton(this, MENU_BUTTON_ID, R.drawable.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });
        actionBar.addRightButton(menuButton);
        ActionBarButton backButton = new ActionBarButton(this, BACK_BUTTON_ID, R.drawable.left_arrow_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        actionBar.addLeftButton(backButton);
        // Index 0 places the action bar before the screen's other content in the layout.
        layout.addView(actionBar, 0);
    }
}
