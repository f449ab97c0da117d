/*
 * Provides the shared screen for adding or editing a card; subclasses supply doSaveCard and
 * searchForBrand. onCreate loads the card named by the CARD_ID extra and, if checkMainModel
 * accepts it, fills the fields and then lays saved instance state over them. Saving starts in
 * onClickSaveButton and may show one of two Alert2buttons dialogs, whose tags route back into
 * onClickAlertLeftButton or onClickAlertRightButton. Every saving path ends in saveCard,
 * fillCardData and doSaveCard. A scanned number waits in cardNumberFromScanner until
 * showDataFromModel writes it into the card.
 */
package com.TalraNo.Views.base_activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.TalraNo.BarcodeRecognition.BarcodeRecognitionManager;
import com.TalraNo.Database.BrandDao;
import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventListener;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Card;
import com.TalraNo.R;
import com.TalraNo.Views.AddCardScreen.EditPhoto.CardFrontPreview;
import com.TalraNo.Views.BaseActivity;
import com.TalraNo.Views.HelpOverlayActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.EditTextWithButton;
import com.TalraNo.Views.dialogs.Alert2buttons;
import com.google.zxing.BarcodeFormat;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public abstract class BaseAddEditCardActivity extends HelpOverlayActivity implements EventListener, Alert2buttons.Alert2buttonsListener {
	/**
	 * Intent extra key for the card's integer id, read by readDataFromDb and passed on to the
	 * photo screen.
	 */
	public static final String CARD_ID = "CARD_ID";

	private static final int HELP_BUTTON_ID = 1;

	private static final int BACK_BUTTON_ID = 2;

	/**
	 * Bundle keys, prefixed with the class name, for the brand text, the number text and the
	 * barcode format name written in onSaveInstanceState.
	 */
	protected static final String SAVE_BRANDNAME = "BaseAddEditCardActivity.SAVE_BRANDNAME";

	protected static final String SAVE_INPUT_NUMBER = "BaseAddEditCardActivity.SAVE_INPUT_NUMBER";

	protected static final String SAVE_BARCODETYPE = "BaseAddEditCardActivity.SAVE_BARCODETYPE";

	protected BrandDao brandDao;

	protected CardDao cardDao;

	protected EventManager eventManager = EventManager.getInstance();

	protected Card card;

	protected EditTextWithButton numberEditText;

	protected EditText descriptionEditText;

	protected AutoCompleteTextView brandNameEditText;

	protected LinearLayout layout;

	/**
	 * Brand text seen by the last checkBrandValid call. It is null until the first save attempt
	 * and lets an unchanged name through on the next attempt.
	 */
	private String brandName;

	/**
	 * Number from the last scan, kept until showDataFromModel copies it into the card. Otherwise a
	 * reload would put the stored number back into the field.
	 */
	protected String cardNumberFromScanner;

	protected BarcodeFormat barCodeType;
	
	/**
	 * Brand matched by searchForBrand during the last checkBrandValid. When it is null, saveCard
	 * creates and stores a new Brand.
	 */
	private Brand foundBrand; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_card);
		setupActivity();

		// A database failure here is rethrown unchecked, carrying only its message, and ends
		// activity creation.
		try {
			brandDao = HelperFactory.getHelper().getBrandDao();
			cardDao = HelperFactory.getHelper().getCardDao();
		} catch (SQLException e) {
			throw new RuntimeException("SQLException: " + e.getMessage());
		}

		// initActionBar inserts into layout, which findViews assigns, so the views must already be
		// found at this point.
		initActionBar();

		readDataFromDb();
		
		// The fields are filled only when checkMainModel accepts the loaded card.
		if (checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE))) {
			helpIndex = 6;
			showDataFromModel();

			// Saved values are applied after showDataFromModel, so text typed before the activity
			// was recreated replaces what the stored card shows.
			if (savedInstanceState != null) {
				System.out.println("BaseAddEditCardActivity onCreate savedInstanceState not null");
				brandNameEditText.setText(savedInstanceState.getString(SAVE_BRANDNAME));
				numberEditText.setText(savedInstanceState.getString(SAVE_INPUT_NUMBER));
				String barcode = savedInstanceState.getString(SAVE_BARCODETYPE);
				// The format key is written only when a format was set, so when it is absent the
				// value taken from the card stays.
				if (barcode != null) {
					barCodeType = BarcodeFormat.valueOf(barcode);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Free and maximum heap are logged in KiB, for example 8388608 bytes prints as 8192.
		System.out.println("ImageProcessor BaseAddEditCardActivity current memory= "
				+ Runtime.getRuntime().freeMemory() / 1024 + "/" + Runtime.getRuntime().maxMemory() / 1024);
	}

	public void onClickSaveButton(View v) {
		// An empty brand stops with a toast. An unknown brand name, then a blank number, asks
		// through a dialog. Otherwise the card is saved.
		if (checkBrandNotEmpty()) {
			if (!checkBrandValid()) {
				showSuspiciousBrandNameDialog();
			} else if (checkCardnumberValid()) {
				saveCard();
			} else {
				showNoCardNumberDialog();
			}
		}
	}

	protected abstract void doSaveCard();

	public void onClickChangePhoto(View v) {
		Intent intent = new Intent(this, CardFrontPreview.class);
		// The photo screen receives the card id under the same CARD_ID key this activity reads.
		intent.putExtra(CARD_ID, card.getId());
		startActivity(intent);
	}

	public void onClickScanBarcode(View v) {
		// The scan result comes back through onActivityResult.
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.initiateScan();
	}

	private void showNoCardNumberDialog() {
		// This tag is the key that both alert button callbacks switch on, so the strings must stay
		// identical.
		Alert2buttons.newNoCardNumberDialog().show(getSupportFragmentManager(), "DialogBase.DLG_NO_CARD_NUMBER");
	}
	
	private void showSuspiciousBrandNameDialog() {
		Alert2buttons.newSuspiciousBrandNameDialog().show(getSupportFragmentManager(), "DialogBase.DLG_SUSPICIOUS_BRAND_NAME");
	}
	
	@Override
	public boolean onClickAlertLeftButton(String tag, Fragment fragment) {
		switch (tag) {
		case "DialogBase.DLG_NO_CARD_NUMBER":
			saveCard();
			break;
		case "DialogBase.DLG_SUSPICIOUS_BRAND_NAME": 
			if (checkCardnumberValid()) {
				saveCard();
			} else {
				showNoCardNumberDialog();
			}
			break;
		}
	return true;
	}

	@Override
	public boolean onClickAlertRightButton(String tag, Fragment fragment) {
		// The right button returns focus to the field the dialog asked about.
		switch (tag) {
		case "DialogBase.DLG_NO_CARD_NUMBER":
			numberEditText.requestFocus();
			break;
		case "DialogBase.DLG_SUSPICIOUS_BRAND_NAME": 
			brandNameEditText.requestFocus();
			break;
		}
		
		return true;
	}

	private void saveCard() {
		// foundBrand comes from the most recent checkBrandValid call, which every save path runs
		// first.
		Brand brand = foundBrand;
		
		if (brand == null) {
			brand = new Brand();
			brand.setName(brandNameEditText.getText().toString());
			try {
				// The new brand is stored before the card refers to it, and a database error
				// becomes an unchecked exception.
				brandDao.create(brand);
			} catch (SQLException e) {
				throw new RuntimeException("SQLException: " + e.getMessage());
			}	
		} 
		card.setBrand(brand);	
		fillCardData();
		doSaveCard();
	}
	
	// A brand name is valid if unchanged, equal to the card's brand, or known to the database
	private final boolean checkBrandValid() {
		// Also updates brandName and foundBrand for saveCard. Example: the card's brand is Bar and
		// the user types Foo, which searchForBrand does not know. The first save returns false and
		// shows the dialog; saving again with Foo unchanged returns true, and saveCard creates
		// brand Foo.
		String oldBrandName = brandName;
		brandName = brandNameEditText.getText().toString();
		foundBrand = searchForBrand(brandName);
		Brand currentBrand = card.getBrand();
		// && binds tighter than ||, so the middle term is the null-checked comparison with the
		// card's current brand.
		return brandName.equals(oldBrandName) || currentBrand != null 
				&& brandName.equals(currentBrand.getName()) || foundBrand != null;
	}
	
	protected abstract Brand searchForBrand(String brandname);

	private final boolean checkCardnumberValid() {
		// A number made only of whitespace counts as missing.
		return !StringUtils.isBlank(numberEditText.getText().toString());
	}
	
	private boolean checkBrandNotEmpty() {
		boolean ret = true;
		// isBlank treats empty or whitespace-only text as blank; a toast then asks for the brand
		// and the brand field takes focus.
		if (StringUtils.isBlank(brandNameEditText.getText())) {
			toast(getResources().getString(R.string.EDIT_CARD_ACTIVITY_BRAND_NAME_REQUIRED));
			brandNameEditText.requestFocus();
			ret = false; 
		} 
		return ret;
	}

	protected void checkWaitingState() {
		// Shows the waiting state while barcode recognition is still running and clears it
		// otherwise.
		if (!BarcodeRecognitionManager.getInstance().isRecognizing()) {
			setWaitingLayoutState(BaseActivity.WaitingLayoutState.NONE);
		} else {
			setWaitingLayoutState(BaseActivity.WaitingLayoutState.WAITING_CLIENT);
		}
	}

	protected void fillCardData() {
		card.setCardNumber(numberEditText.getText().toString());
		card.setDescription(descriptionEditText.getText().toString());
		// barCodeType stays null when neither a scan nor the stored card supplied a format.
		card.setBarCodeType(barCodeType);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results the integrator did not start, and those are
		// ignored.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

		if (scanResult != null) {
			String cardNumber = scanResult.getContents();
			// A null or empty result, as from a cancelled scan, leaves the fields untouched.
			if (cardNumber == null || cardNumber.equals("")) {
				return;
			} 
			
			try {
				cardNumberFromScanner = cardNumber;
				numberEditText.setText(cardNumber);
				numberEditText.setState(EditTextWithButton.State.NOT_EDITABLE);
				// An unknown format name throws IllegalArgumentException. The catch clears
				// barCodeType, but the number and locked state already set stay.
				barCodeType = BarcodeFormat.valueOf(scanResult.getFormatName());
				System.out.println("BaseAddEditCardActivity onActivityResult " + card.getCardNumber() + " cardNumber=" + cardNumber
						+ " barCodeType = " + barCodeType);
			} catch (IllegalArgumentException e) {
				barCodeType = null;
				System.out.println("BaseAddEditCardActivity error onActivityResult " + e.getLocalizedMessage());
			}
		}
	}

	protected void readDataFromDb() {
		try {
			// A missing extra reads as id 0.
			card = HelperFactory.getHelper().getCardDao().queryForId(getIntent().getIntExtra(CARD_ID, 0));

		} catch (SQLException e) {
			throw new RuntimeException("SQLException: " + e.getMessage());
		}
	}

	@Override
	public void onEventFired(EventType type, Object data) {
		checkWaitingState();
		// The card is reloaded and shown, so a number recognized meanwhile appears in the fields.
		readDataFromDb();
		if (checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE))) {
			System.out.println("BaseAddEditCardActivity  onEventFired showDataFromModel, event " + type);
			showDataFromModel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops receiving recognition-finished events while the activity is paused.
		eventManager.obtain(EventType.RECOGNITION_TASK_FINISHED).removeListener(this);
		
	}

	protected void initActionBar() {
		ActionBar actionBar = new ActionBar(this);
		actionBar.showShadow();

		initHelp();
		// Help button
		ActionBarButton button = new ActionBarButton(this, HELP_BUTTON_ID, R.drawable.help_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showHelp();
			}
		});
		actionBar.addRightButton(button);

		// back button
		ActionBarButton backButton = new ActionBarButton(this, BACK_BUTTON_ID, R.drawable.left_arrow_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		actionBar.addLeftButton(backButton);
		// Index 0 places the action bar before the layout's other children.
		layout.addView(actionBar, 0);
	}

	protected void showDataFromModel() {
		System.out.println("BaseAddEditCardActivity   showDataFromModel");
		Brand brand = card.getBrand();
		if (brand != null) {
			brandNameEditText.setText(brand.getName());
		}
		// The card's stored format replaces whatever barCodeType held.
		barCodeType = card.getBarCodeType();
		// A pending scanned number replaces the card's number and is then cleared, so it is
		// applied only once.
		if (cardNumberFromScanner != null) {
			card.setCardNumber(cardNumberFromScanner);
			cardNumberFromScanner = null;
		}
		numberEditText.setText(card.getCardNumber());
		// The field is locked only when it holds a number and a barcode format is known.
		if (!StringUtils.isBlank(numberEditText.getText().toString()) && barCodeType != null) {
			numberEditText.setState(EditTextWithButton.State.NOT_EDITABLE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Field text is saved rather than the card, so unsaved edits survive recreation.
		outState.putString(SAVE_BRANDNAME, brandNameEditText.getText().toString());
		outState.putString(SAVE_INPUT_NUMBER, numberEditText.getText().toString());
		if (barCodeType != null) {
			// onCreate turns this enum name back into a format with BarcodeFormat.valueOf.
			outState.putString(SAVE_BARCODETYPE, barCodeType.name());
		}
	}

	@Override
	protected void findViews() {
		super.findViews();
		layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);
		// The number view is cast to EditTextWithButton, so the edit_card layout must use that
		// widget for it.
		numberEditText = (EditTextWithButton) findViewById(R.id.number);
		brandNameEditText = (AutoCompleteTextView) findViewById(R.id.brandName);
		descriptionEditText = (EditText) findViewById(R.id.description);
	}

	
}
