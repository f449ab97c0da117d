/*
 * Provides a full-screen help overlay to the activities that extend it. A subclass sets helpIndex
 * to choose a help page. findViews hides the overlay, and initHelp looks up its views and closes
 * it on any tap. addHelpButton adds an action bar button that opens it. showHelp fills the image
 * and texts for the current index and shows the layout, and hideHelp hides it and drops the image.
 * helpState records whether the overlay is open, so Back closes the overlay before it leaves the
 * activity.
 */
package com.TalraNo.Views;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.TalraNo.R;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.typefacesupport.TextViewWithTypeface;

public abstract class HelpOverlayActivity extends BaseActivity {
	
    /**
     * Page keys for helpIndex. -1 means there is no help: addHelpButton adds no button, and
     * showHelp returns without showing anything. Each value from 0 to 10 has its own case in
     * showHelp.
     */
    public static final int HELP_INDEX_NOHELP = -1;
	public static final int HELP_INDEX_OFFERLIST = 0;
	public static final int HELP_INDEX_CARD_LIST = 1;
	public static final int HELP_INDEX_NEAR_MAP = 2;
	public static final int HELP_INDEX_NEAR_LIST = 3;
	public static final int HELP_INDEX_FEEDBACK = 4;
    public static final int HELP_INDEX_CARD = 5;
    public static final int HELP_INDEX_CARD_EDIT = 6;
    public static final int HELP_INDEX_LOGIN = 7;
    public static final int HELP_INDEX_CASSA = 8;
    public static final int HELP_INDEX_USERFORM = 9;
    public static final int HELP_INDEX_CARD_ACTIVAION = 10;

	public int getHelpIndex() {
		return helpIndex;
	}

	/**
	 * A default id for the help button. addHelpButton takes the id as a parameter and does not
	 * read this field.
	 */
	protected static final int HELP_BUTTON_ID = 1;
	
	/**
	 * Starts at HELP_INDEX_NOHELP, so help stays off unless a subclass assigns a page before it
	 * calls addHelpButton.
	 */
	protected int helpIndex = HELP_INDEX_NOHELP;
	
    /**
     * Assigned only in findViews. initHelp, showHelp and hideHelp use it without a null check, so
     * findViews must run first and find R.id.helpLayout.
     */
    private RelativeLayout helpLayout;
    protected TextViewWithTypeface helpTextTop;
    protected TextViewWithTypeface helpTextBottom;
    protected ImageView helpImage;
    protected ScrollView helpContainer;
    /**
     * True from a successful showHelp until the next hideHelp; onBackPressed reads it.
     */
    protected boolean helpState = false;
    
	/**
	 * Hides the overlay from the start. A missing helpLayout is tolerated here, but the other help
	 * methods need it.
	 */
	@Override
    protected void findViews() {
    	helpLayout = (RelativeLayout) findViewById(R.id.helpLayout);
    	if (helpLayout != null) {
    		helpLayout.setVisibility(View.GONE);
    	}
    }
    
    @Override
    protected void addViewListeners() {
    	
    }
    

    protected void hideHelp() {
        helpLayout.setVisibility(View.GONE);
        // Releases the help drawable while the overlay is hidden; showHelp sets it again for the
        // pages that have an image.
        helpImage.setImageDrawable(null);
        helpState = false;
        
        // Only a hint to the runtime to reclaim the released image.
        System.gc();
    }
    
    /**
     * Most pages set an image and two texts. The login page sets no image, the card activation
     * page sets only the top text, and the user form page hides the image view.
     */
    protected void showHelp() {
        // настраиваем помощь
        switch (getHelpIndex()) {
            case HELP_INDEX_OFFERLIST: {
                helpImage.setImageResource(R.drawable.help_offer_list);
                helpTextTop.setText(R.string.help_offer_list_top);
                helpTextBottom.setText(R.string.help_offer_list_bottom);
                break;
            }
            case HELP_INDEX_CARD_LIST: {
                helpImage.setImageResource(R.drawable.help_card_list);
                helpTextTop.setText(R.string.help_card_list_top);
                helpTextBottom.setText(R.string.help_card_list_bottom);
                break;
            }
            case HELP_INDEX_NEAR_MAP: {
                helpImage.setImageResource(R.drawable.help_near_map);
                helpTextTop.setText(R.string.help_near_map_top);
                helpTextBottom.setText(R.string.help_near_map_bottom);
                break;
            }
            case HELP_INDEX_NEAR_LIST: {
                helpImage.setImageResource(R.drawable.help_near_list);
                helpTextTop.setText(R.string.help_near_list_top);
                helpTextBottom.setText(R.string.help_near_list_bottom);
                break;
            }
            case HELP_INDEX_FEEDBACK: {
                helpImage.setImageResource(R.drawable.help_feedback);
                helpTextTop.setText(R.string.help_feedback_top);
                helpTextBottom.setText(R.string.help_feedback_bottom);
                break;
            }
            case HELP_INDEX_CARD: {
                helpImage.setImageResource(R.drawable.help_card);
                helpTextTop.setText(R.string.help_card_top);
                helpTextBottom.setText(R.string.help_card_bottom);
                break;
            }
            case HELP_INDEX_CARD_EDIT: {
                helpImage.setImageResource(R.drawable.help_card_edit);
                helpTextTop.setText(R.string.help_card_edit_top);
                helpTextBottom.setText(R.string.help_card_edit_bottom);
                break;
            }
            case HELP_INDEX_LOGIN : {
                helpTextTop.setText(R.string.help_login_top);
                helpTextBottom.setText(R.string.help_login_bottom);
                break;
            }
            case HELP_INDEX_CASSA : {
                helpImage.setImageResource(R.drawable.help_cassa);
                helpTextTop.setText(R.string.help_cassa_top);
                helpTextBottom.setText(R.string.help_cassa_bottom);
                break;
            }
            case HELP_INDEX_USERFORM : {
                helpImage.setVisibility(View.GONE);
                helpTextTop.setText(R.string.help_userform_top);
                helpTextBottom.setText(R.string.help_userform_bottom);
                break;
            }
            case HELP_INDEX_CARD_ACTIVAION: {
                helpTextTop.setText(R.string.help_card_activation_top);
                break;
            }
            // Reached for HELP_INDEX_NOHELP or any unknown index. It logs to standard output and
            // returns before helpState or visibility change, so the overlay stays closed.
            default: {
                System.out.println("HelpOverlayActivity no support help " + helpIndex);
                return;
            }
        }
        // включаем помощь
        helpState = true;
        helpLayout.setVisibility(View.VISIBLE);
        // The ScrollView keeps its offset between openings, so each opening starts at the top.
        helpContainer.scrollTo(0, 0);
    }
    
    /**
     * Must run after findViews, because it registers the tap listener on helpLayout. Until it
     * runs, the text, image and scroll fields that showHelp and hideHelp use are null.
     */
    protected void initHelp() {
        // помощь
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	hideHelp();
            }
        });
        helpTextTop = (TextViewWithTypeface) findViewById(R.id.helpTextTop);
        helpTextBottom = (TextViewWithTypeface) findViewById(R.id.helpTextBottom);
        helpImage = (ImageView) findViewById(R.id.helpImage);
        helpContainer = (ScrollView) findViewById(R.id.helpContainer);
    }
    
    /**
     * Adds the button only when a help page is already set, so helpIndex must be assigned before
     * this call. A tap calls showHelp, which reads helpIndex at tap time.
     */
    protected void addHelpButton(ActionBar actionBar, int HELP_BUTTON_ID) {
        if (helpIndex != HELP_INDEX_NOHELP) {
            ActionBarButton helpButton = new ActionBarButton(this, HELP_BUTTON_ID, R.drawable.help_button);
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelp();
                }
            });
            actionBar.addRightButton(helpButton);
        }
    }
    
    /**
     * While the overlay is open, Back only closes it; otherwise normal Back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        if (helpState) {
            hideHelp();
        } else {
    		super.onBackPressed();
        }
    }
}
