/*
 * Maps one row of the card table through ORMLite annotations and holds the static routines that
 * keep that table in step with the server. createOrUpdateMultipleFromJson reads a "cards" array
 * and builds a fresh Card for each entry. It links each card to a brand through Brand, then either
 * inserts it or overwrites the local row with the same server id, reusing that row's local id and
 * tmpCardId. Local rows with a nonzero server id that the response did not mention can afterwards
 * be flagged as deleted rather than removed. Several helpers query by the column-name constants,
 * and a static set of ids lets threads take turns on one card through lockCardWithId and
 * releaseCardWithId.
 */
package com.TalraNo.Model;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.Utils;
import com.TalraNo.Config;
import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.NetClient.Actions.OfferList;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.google.zxing.BarcodeFormat;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = Card.TABLE_NAME)
public class Card {
	
	public static final String TAG = LogUtils.makeLogTag(Card.class);

	/**
	 * These names are spliced into raw SQL below. Fields without an explicit columnName are stored
	 * under their own field name, so constants such as "serverId", "deleted" and "readyToCreate"
	 * must stay identical to the field names or those queries stop matching.
	 */
	public static final String TABLE_NAME = "card";
	public static final String ID_COLUMN_NAME = "_id";
	public static final String BRAND_ID_COLUMN_NAME = "brand_id";
	public static final String SERVER_ID_COLUMN_NAME = "serverId";
	public static final String DELETED_COLUMN_NAME = "deleted";
	public static final String HAS_COUPONES_COLUMN_NAME = "hasCoupones";
	public static final String ACTIVATED_COLUMN_NAME = "activated";
	public static final String ACTIVATION_STEP_COLUMN_NAME = "activationStep";
	public static final String ACTIVATION_TYPE_COLUMN_NAME = "activationType";
	
	public static final String FRONT_THUMB_COLUMN_NAME = "frontThumb";
	public static final String FRONT_FULL_COLUMN_NAME = "frontFull";
	public static final String BACK_THUMB_COLUMN_NAME = "backThumb";
	public static final String BACK_FULL_COLUMN_NAME = "backFull";
	
	public static final String FORM_FILLED_COLUMN_NAME  = "formFilled";
	public static final String FORM_INSISTENT_TYPE_COLUMN_NAME  = "formInsistenceType";
	
	public static final String SHARING_STATUS_COLUMN_NAME = "sharingStatus";
	public static final String ACTIVATION_DATE_COLUMN_NAME = "activationDate";
	
	public static final String LAST_USAGE_COLUMN_NAME = "lastUsage";
	
	public static final String ISSUING_TIME_COLUMN_NAME = "issuingTime";
	
	//temporary ID of card instance in context of
	//smartphone owner' account
	public static final String TMP_CARD_ID_COLUMN_NAME = "tmpCardId";
	
	public static final String OFFERS_COUNT_COLUMN_NAME = "offersCount";
	
	public static final String READY_TO_CREATE_COLUMN_NAME = "readyToCreate";	
	
	
	/**
	 * Parsed by name from the server's formInsistenceType; a missing or unknown name falls back to
	 * Config.getDefaultFormInsistenceType().
	 */
	public enum FormInsistenceType {
		BLOCKING,
		RECOMMENDED,
		SILENT,
		ABSENT
	}
	
	/**
	 * An unparseable or missing status from the server leaves the card's sharingStatus null rather
	 * than picking a default.
	 */
	public enum SharingStatus {
		SHARED,
		RETURNED
	}
	
	public static final String FORM_FIELD_IDS = "formFieldIds"; 
	
	/**
	 * Assigned by the database on create; the sync path copies it from the existing row before
	 * update so the update hits that same row.
	 */
	@DatabaseField(columnName = ID_COLUMN_NAME, generatedId = true)
	private int id;

	@DatabaseField
	private Date dateFrom;
	
	@DatabaseField
	private Date dateTo;
	
	/**
	 * Defaults to true, the same value the sync uses when the server omits isActivated.
	 */
	@DatabaseField
	private boolean activated = true;
	
	@DatabaseField
	private int activationStep;
	
	@DatabaseField
	private int activationType;
	
	@DatabaseField
	private String accountLinkText;
	
	@DatabaseField
	private String accountLinkUrl;
	
	@DatabaseField
	private String backFull;

	@DatabaseField
	private String backThumb;

	@DatabaseField
	private String bonusSize;
	
	@DatabaseField
	private String cardNumber;
	
	@DatabaseField
	private String description;
	
	@DatabaseField
	private String defaultDescription;

	/**
	 * If true then user can change 
	 * contents of the card in 
	 * own smartphone. 
	 */
	@DatabaseField
	private boolean editable;
		
	/*
	 * If true then user have filled form 
	 * for that brand.
	 */
	@DatabaseField
	private boolean formFilled;
	
	@DatabaseField
	private FormInsistenceType formInsistenceType;
	
	@DatabaseField
	private String frontFull;

	@DatabaseField
	private String frontThumb;

	@DatabaseField
	private Date issuingTime;

	@DatabaseField
	private Date lastUsage;

	@DatabaseField
	private String name;

	@DatabaseField
	private int offersCount;
	
	@DatabaseField(columnName=HAS_COUPONES_COLUMN_NAME)
	private boolean hasCoupones;

	@DatabaseField
	private SharingType sharingType;

	@DatabaseField
	private SharingStatus sharingStatus;

	@DatabaseField
	private Date sharingTime;

	@DatabaseField
	private String sharingCustomer;

	@DatabaseField(columnName = BRAND_ID_COLUMN_NAME, 
			foreign = true, foreignAutoRefresh = true)
	private Brand brand;

	@DatabaseField
	private BarcodeFormat barCodeType;

	@DatabaseField
	private float usageIndex;
	
	/**
	 * The sync treats 0 as not known to the server: rows with serverId 0 are never put on the
	 * deletion list.
	 */
	@DatabaseField
	private int serverId;
	
	/**
	 * Soft-delete flag: the sync sets it instead of removing rows, and getNotDeletedCardsCount
	 * filters on it.
	 */
	@DatabaseField
	private boolean deleted;
	
	@DatabaseField(columnName=TMP_CARD_ID_COLUMN_NAME)
	private int tmpCardId;
	
	/**
	 * Only rows with this set are counted by getNotDeletedCardsCount.
	 */
	@DatabaseField
	private boolean readyToCreate;
	
	/**
	 * Holds the text of a JSON array of ints, decoded on demand by getFormFieldIdsAsArray.
	 */
	@DatabaseField
	private String formFieldIds;
	
	
	/**
	 * Has no DatabaseField, so it is not stored; each new instance starts at NOT_RECOGNIZED.
	 */
	private RecognitionState recognitionState = RecognitionState.NOT_RECOGNIZED;
	
	/* Transient property */
	private boolean frontImageChanged;
	
	/* Transient property */
	private boolean backImageChanged;
	
	/**
	 * The loaded* columns are only read and written through their setters here; the sync path
	 * never fills them.
	 */
	@DatabaseField
	private String loadedFrontThumb;
	
	@DatabaseField
	private String loadedBackThumb;

	@DatabaseField
	private String loadedFrontFull;
	
	@DatabaseField
	private String loadedBackFull;
	
	
	
	/**
	 * An unknown or missing type from the server falls back to Config.getDefaultSharingType().
	 */
	public enum SharingType {
		NON_DISTRIBUTABLE,
		UNLIMITED,
		PERSONAL,
	}
	
	public RecognitionState getRecognitionState() {
		return recognitionState;
	}

	public void setRecognitionState(RecognitionState recognitionState) {
		this.recognitionState = recognitionState;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Brand getBrand() {
		return brand;
	}

	public void setBrand(Brand brand) {
		this.brand = brand;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int id) {
		this.serverId = id;
	}

	public String getAccountLinkText() {
		return accountLinkText;
	}

	public void setAccountLinkText(String accountLinkText) {
		this.accountLinkText = accountLinkText;
	}

	public String getAccountLinkUrl() {
		return accountLinkUrl;
	}

	public void setAccountLinkUrl(String accountLinkUrl) {
		this.accountLinkUrl = accountLinkUrl;
	}

	public String getBackFull() {
		return backFull;
	}

	public void setBackFull(String backFull) {
		// Unlike setBackThumb, this also raises backImageChanged, and nothing in this class lowers
		// it again.
		this.backFull = backFull;
		backImageChanged = true;
	}

	public String getBackThumb() {
		return backThumb;
	}

	public void setBackThumb(String backThumb) {
		this.backThumb = backThumb;
	}

	/**
	 * Only the barcode type and card number accessors lock the Card instance, so this orders
	 * access to those two fields alone.
	 */
	public synchronized BarcodeFormat getBarCodeType() {
		return barCodeType;
	}

	public synchronized void setBarCodeType(BarcodeFormat barCodeType) {
		this.barCodeType = barCodeType;
	}

	public String getBonusSize() {
		return bonusSize;
	}

	public void setBonusSize(String bonusSize) {
		this.bonusSize = bonusSize;
	}

	public synchronized String getCardNumber() {
		return cardNumber;
	}

	public synchronized void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getSharingCustomer() {
		return sharingCustomer;
	}

	public void setSharingCustomer(String sharingCustomer) {
		this.sharingCustomer = sharingCustomer;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
			this.dateTo = dateTo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
			this.description = description;
	}
	
	public String getDefaultDescription() {
		return defaultDescription;
	}

	public void setDefaultDescription(String defaultDescription) {
			this.defaultDescription = defaultDescription;
	}

	public void setEditable(boolean editable) {
			this.editable = editable;
	}

	public boolean isEditable() {
			return editable;
	}
	
	public boolean isFormFilled() {
		return formFilled;
	}

	public void setFormFilled(boolean existed) {
		this.formFilled = existed;
	}
	
	public FormInsistenceType getFormInsistenceType() {
		return formInsistenceType;
	}

	public void setFormInsistenceType(FormInsistenceType insistenceType) {
		this.formInsistenceType = insistenceType;
	}
	
	public void setFormFieldIds(String jsonArrayOfIds){
		this.formFieldIds = jsonArrayOfIds;
	}
	
	public void setActivationStep(int actStep){
		this.activationStep = actStep;
	}
	
	public int getActivationStep(){
		return this.activationStep;
	}
	
	public String getFormFieldIds(){
		return this.formFieldIds;
	}
	
	/**
	 * Decodes formFieldIds, e.g. "[3,7]" gives {3, 7}. An empty array "[]" returns null, because
	 * result stays unset when len is 0 and the loop never runs. A null field or malformed text
	 * also returns null after printing the stack trace, so callers must handle null.
	 */
	public int[] getFormFieldIdsAsArray() {
		int[] result = null;
		if(formFieldIds != null){
			try {
				JSONArray jsonArray = new JSONArray(formFieldIds);
				int len = jsonArray.length();
				if(len > 0){
					result = new int[len];
				}
				for(int i = 0;i<len;i++){
					result[i] = jsonArray.getInt(i);
				}
			} catch (Exception e) {
				result = null;
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public String getFrontFull() {
		return frontFull;
	}

	/**
	 * Raises frontImageChanged; setFrontThumb does not.
	 */
	public void setFrontFull(String frontFull) {
		this.frontFull = frontFull;
		frontImageChanged = true;
	}

	public String getFrontThumb() {
		return frontThumb;
	}

	public void setFrontThumb(String frontThumb) {
		this.frontThumb = frontThumb;
	}

	public Date getIssuingTime() {
		return issuingTime;
	}

	public void setIssuingTime(Date issuingTime) {
		this.issuingTime = issuingTime;
	}

	public Date getLastUsage() {
		return lastUsage;
	}

	public void setLastUsage(Date lastUsage) {
		this.lastUsage = lastUsage;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOffersCount() {
		return offersCount;
	}

	public void setOffersCount(int offersCount) {
		this.offersCount = offersCount;
	}

	public SharingStatus getSharingStatus() {
		return sharingStatus;
	}

	public void setSharingStatus(SharingStatus sharingStatus) {
		this.sharingStatus = sharingStatus;
	}

	public Date getSharingTime() {
		return sharingTime;
	}

	public void setSharingTime(Date sharingTime) {
		this.sharingTime = sharingTime;
	}

	public SharingType getSharingType() {
		return sharingType;
	}

	public void setSharingType(SharingType sharingType) {
		this.sharingType = sharingType;
	}

	public float getUsageIndex() {
		return usageIndex;
	}

	public void setUsageIndex(float usageIndex) {
		this.usageIndex = usageIndex;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public int getTmpCardId() {
		return tmpCardId;
	}

	public void setTmpCardId(int tmpCardId) {
		this.tmpCardId = tmpCardId;
	}

	public boolean isReadyToCreate() {
		return readyToCreate;
	}

	public void setReadyToCreate(boolean readyToCreate) {
		this.readyToCreate = readyToCreate;
	}
	
	public boolean isHasCoupones() {
		return hasCoupones;
	}

	public void setHasCoupones(boolean hasCoupones) {
		this.hasCoupones = hasCoupones;
	}

	public boolean isFrontImageChanged() {
		return frontImageChanged;
	}

	public boolean isBackImageChanged() {
		return backImageChanged;
	}

	public String getLoadedFrontThumb() {
		return loadedFrontThumb;
	}

	public void setLoadedFrontThumb(String loadedFrontThumb) {
		this.loadedFrontThumb = loadedFrontThumb;
	}

	public String getLoadedBackThumb() {
		return loadedBackThumb;
	}

	public void setLoadedBackThumb(String loadedBackThumb) {
		this.loadedBackThumb = loadedBackThumb;
	}

	public String getLoadedFrontFull() {
		return loadedFrontFull;
	}

	public void setLoadedFrontFull(String loadedFrontFull) {
		this.loadedFrontFull = loadedFrontFull;
	}

	public String getLoadedBackFull() {
		return loadedBackFull;
	}

	public void setLoadedBackFull(String loadedBackFull) {
		this.loadedBackFull = loadedBackFull;
	}	
	
	public void setActivated(boolean activated){
		this.activated = activated;
	}
	
	public boolean isActivated(){
		return this.activated;
	}
	
	public int getActivationType(){
		return this.activationType;
	}
	
	public void setActivationType(int activationType){
		this.activationType = activationType;
	}
	
	/**
	 * With name "Gold" and bonusSize "5%" this yields "Gold, 5%"; a blank or null bonusSize yields
	 * the name alone.
	 */
	public String getNameAndBonusSize() {
		String result = name;
		if (!StringUtils.isBlank(bonusSize)) {
			result += ", " + bonusSize;
		}
		return result;
	}
	
	/**
	 * With description "A" and defaultDescription "B" the result is "A\n\nB". If either one is
	 * null or empty, the blank-line separator is left out and a null part counts as empty.
	 */
	public String getCompiledDescription() {
		String lineBreak = "";
		/* Add line breaks if description and default description already defined */
		if (!"".equals(description) &&
				 !"".equals(defaultDescription) &&
				 	 description != null &&
					defaultDescription != null) {
			lineBreak = "\n\n";
		}
		
		return (description == null ? "" : description) + lineBreak + 
			   (defaultDescription == null ? "" : defaultDescription);
	}
	
	public String getCompiledLink() {
		// Null is returned only when both parts are null; otherwise URL and text are joined by one
		// space.
		if (accountLinkUrl == null && accountLinkText == null) {
			return null;
		}
		return accountLinkUrl + " " + accountLinkText;
	}
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000. The long literal keeps later products in long: 30 days is
	 * 2,592,000,000, which is past the int maximum.
	 */
	private static final long MILLISECONDS_IN_DAY = 1000l * 60 * 60 * 24;
	
	/**
	 * Returns a localized alert followed by dateTo as dd.MM.yyyy only when dateTo lies in the
	 * future and closer than the configured day count. With a count of 7 and dateTo 3 days ahead,
	 * 259,200,000 < 604,800,000 gives the alert. A past date, one 10 days ahead or a null dateTo
	 * returns null.
	 */
	public String getExpirationAlert(){
		if(dateTo != null){
			long currentTimestamp = Calendar.getInstance().getTimeInMillis();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			Resources res = TalraNoApplication.getInstance().getResources();
			long dateToTimestamp = dateTo.getTime();
			if(currentTimestamp < dateToTimestamp
				&&	(dateToTimestamp - currentTimestamp) < Config.getCardAlertExpirationDaysCount() * MILLISECONDS_IN_DAY){
				return res.getString(R.string.CARD_ACTIVITY_EXPIRATION_ALERT) +
						 " " + dateFormat.format(dateTo);	
			}
		}
	  	
		return null;
	}
	
	public static enum RecognitionState {
		NOT_RECOGNIZED,
		FRONT_RECOGNIZED,
		BACK_RECOGNIZED
	}
	
	/**
	 * Ids currently claimed; the set is also the monitor that waiters sleep on.
	 */
	private static final HashSet<Integer> lockPool = new HashSet<Integer>();
	
	/**
	 * Blocks until no thread holds the id, then claims it. It is not reentrant: a second call for
	 * the same id from the holding thread waits until another thread releases it. Interrupts are
	 * swallowed and the wait resumes. Each call must be paired with releaseCardWithId, or later
	 * callers for that id wait for good.
	 */
	public static void lockCardWithId(int id) {
		LogUtils.LOGD(TAG, "lockCardWithId #1");
		synchronized (lockPool) {
			LogUtils.LOGD(TAG, "lockCardWithId #2");
			while(lockPool.contains(id)) {
				LogUtils.LOGD(TAG, "lockCardWithId #3");
				try {
					lockPool.wait();
				} catch (InterruptedException e) {
				}
			}
			LogUtils.LOGD(TAG, "lockCardWithId #4");
			lockPool.add(id);
		}
	}
	
	/**
	 * No owner is recorded, so any thread can release any id. notifyAll wakes every waiter, and
	 * each rechecks whether its own id is free.
	 */
	public static void releaseCardWithId(int id) {
		LogUtils.LOGD(TAG, "releaseCardWithId #1");
		synchronized (lockPool) {
			LogUtils.LOGD(TAG, "releaseCardWithId #2");
			lockPool.remove(id);
			lockPool.notifyAll();
		}
	}
	
	/**
	 * Throws JSONException when "cards" or an entry's "actualImages" is missing, which aborts
	 * partway; cards handled earlier stay written. SQL failures are rethrown as RuntimeException.
	 * Deletion flagging happens only when deleteNotReturned is true.
	 */
	public static void createOrUpdateMultipleFromJson(JSONObject json, boolean deleteNotReturned) throws JSONException {		

		CardDao cardDao;
		Card card;
		
		try {
			cardDao = HelperFactory.getHelper().getCardDao();
		} catch (java.sql.SQLException e) {
			throw new RuntimeException("SQLException: " + e.getMessage());
		}

		/** 
		 * This list is only created for deleted 
		 * cards when that card is not in server. 
		 */
		List<String[]> cardIdsToDelete;
		try {
			// Snapshot of every local id known to the server; each card matched below is struck
			// off, and whatever remains was not returned.
			cardIdsToDelete = cardDao.queryRaw("SELECT _id FROM card WHERE serverId != '0'").getResults();
		} catch (java.sql.SQLException e) {
			throw new RuntimeException("SQLException: " + e.getMessage());
		}
		
		// Set when an existing card changes brand or name; it resets the Pos loaded state once
		// after the loop.
		boolean posesContentChanged = false;
		boolean needToOfferListRequest = false;
		JSONArray cardsJsonArray = json.getJSONArray("cards");
		int numCards = cardsJsonArray.length();

		for (int i = 0; i < numCards; ++i) {
			JSONObject cardJson = cardsJsonArray.getJSONObject(i);
			
			
			// A fresh instance for each entry, so fields absent from the JSON take the opt*
			// defaults (0, false, "") instead of the stored values.
			card = new Card();

			card.setServerId(cardJson.optInt("id"));
			
			card.setEditable(cardJson.optBoolean("isEditable"));
			
			card.setActivated(cardJson.optBoolean("isActivated",true));
			card.setActivationStep(cardJson.optInt("activationStep",0));
			card.setActivationType(cardJson.optInt("activationType",0));
			card.setHasCoupones(cardJson.optBoolean("hasCoupons",false));
			System.out.println("Card has coupones "+card.isHasCoupones() + " "+card.getName());
			System.out.println("Card isActivated "+cardJson.optBoolean("isActivated",true));
			
			card.setDateFrom(Utils.apiTimestampToDate(cardJson.optLong("dateFrom")));
			card.setDateTo(Utils.apiTimestampToDate(cardJson.optLong("dateTo")));
			
			// getJSONObject throws if "actualImages" is missing, ending the whole import here.
			JSONObject actualImagesObject = cardJson.getJSONObject("actualImages");

			card.setFrontThumb(actualImagesObject.optString("frontThumb")); 
			card.setBackThumb(actualImagesObject.optString("backThumb"));
			// These setters raise the image-changed flags on this new instance.
			card.setFrontFull(actualImagesObject.optString("frontFull"));
			card.setBackFull(actualImagesObject.optString("backFull"));
			
			System.out.println("Card img front thumb = " + card.getFrontThumb());
			System.out.println("Card img back thumb = " + card.getBackThumb());
			System.out.println("Card img front  = " + card.getFrontFull());
			System.out.println("Card img back  = " + card.getBackFull());

			String name = Utils.apiNullStringToEmptyString(cardJson.optString("name"));
			String bonusSize = Utils.apiNullStringToEmptyString(cardJson.optString("bonusSize"));
			String description = Utils.apiNullStringToEmptyString(cardJson.optString("description"));
			
			card.setName(name);
			card.setBonusSize(bonusSize);
			card.setDescription(description);
			card.setDefaultDescription(Utils.apiNullStringToEmptyString(cardJson.optString("defaultDescription")));
			
			
			JSONObject sharingJson = cardJson.optJSONObject("sharing");
			if (sharingJson != null) {
				try {
					// optString gives "" for a missing type, and valueOf("") throws
					// IllegalArgumentException, which falls back to the configured default.
					card.setSharingType(SharingType.valueOf(sharingJson.optString("type")));
				} catch (IllegalArgumentException e) {
					card.setSharingType(Config.getDefaultSharingType());
				}
				
				try {
					// Any failure to parse the status leaves it null.
					card.setSharingStatus(SharingStatus.valueOf(sharingJson.optString("status")));
				} catch (IllegalArgumentException | NullPointerException e) {
					card.setSharingStatus(null);
				}
				
				card.setSharingTime(Utils.apiTimestampToDate(sharingJson.optLong("time")));

				String customer = sharingJson.optString("customer");
				
				// Android's org.json optString returns the text "null" for a JSON null value, so
				// that text is mapped to an empty customer.
				if(customer == null || customer.equals("null")){
					customer = "";
				}
				
				card.setSharingCustomer(customer);
			}
			
			card.setFormFilled(cardJson.optBoolean("isFormFilled"));
			
			try{
				// As with the sharing type, a missing or unknown name falls back to the configured
				// default.
				card.setFormInsistenceType(FormInsistenceType.valueOf(cardJson.optString("formInsistenceType"))); 
			}catch(IllegalArgumentException e){
				card.setFormInsistenceType(Config.getDefaultFormInsistenceType()); 
			}
			
			System.out.println("Card isFormFilled "+card.isFormFilled() + 
					 "  FormInsistenceType="+ card.getFormInsistenceType());
					
			// Set only when the key is present and not JSON null; otherwise formFieldIds stays
			// null and getFormFieldIdsAsArray returns null.
			if(cardJson.has("formFieldIds") && 
					!cardJson.isNull("formFieldIds")){
				card.setFormFieldIds(cardJson.getString("formFieldIds"));
			}
			
			System.out.println("Card offersCount "+cardJson.optInt("offersCount") +
								" for " + card.getName());
									
			card.setOffersCount(cardJson.optInt("offersCount"));
							
			// optDouble yields NaN when usageIndex is missing, so the stored index becomes NaN.
			card.setUsageIndex((float)cardJson.optDouble("usageIndex"));
			card.setLastUsage(Utils.apiTimestampToDate(cardJson.optLong("lastUsage")));
			
			card.setIssuingTime(Utils.apiTimestampToDate(cardJson.optLong("issuingTime")));
			
			card.setCardNumber(cardJson.optString("cardNumber"));
			
			// An empty barcode name stores null, and so does a name BarcodeFormat does not define.
			String barCodeTypeString = Utils.apiNullStringToEmptyString(cardJson.optString("barCodeType"));
			if ("".equals(barCodeTypeString)) {
				card.setBarCodeType(null);
			} else {
				BarcodeFormat barCodeType;
				try {
					barCodeType = BarcodeFormat.valueOf(barCodeTypeString);
				} catch (IllegalArgumentException e) {
					barCodeType = null;
				}
				card.setBarCodeType(barCodeType);
			}
			
			card.setAccountLinkUrl(Utils.apiNullStringToEmptyString(cardJson.optString("accountLinkUrl")));
			card.setAccountLinkText(Utils.apiNullStringToEmptyString(cardJson.optString("accountLinkText")));

			// The brand JSON is upserted first, then the returned local id is used to load the
			// brand row that the card links to.
			try {
				card.setBrand(HelperFactory.getHelper().getBrandDao().queryForId(
						Brand.createOrUpdateFromJsonAndReturnId(cardJson.optJSONObject("brand"))));
			} catch (java.sql.SQLException e) {
				throw new RuntimeException("SQLException: " + e.getMessage());
			}
			
			/* If cardDao has no card with given serverId */
			if (cardDao.countForServerId(card.getServerId()) == 0) {
				try {
					cardDao.create(card);
					// A new card with offers only sets a flag; one OfferList request is made after
					// the loop, however many cards need it.
					if (card.getOffersCount() > 0) {
						needToOfferListRequest = true;
					}
				} catch (java.sql.SQLException e) {
					throw new RuntimeException("SQLException: " + e.getMessage());
				}
				
				Pos.setAllPosesLoaded(false);
				
			} else {
				Card currentCardWithGivenServerId = null;
				
				try {
					currentCardWithGivenServerId = cardDao.findByServerId(card.getServerId());
				} catch (java.sql.SQLException e) {
					throw new RuntimeException("SQLException: " + e.getMessage());
				}
				
				// The local id makes update target the existing row, tmpCardId is kept because the
				// server does not send it, and a card that returns after being flagged deleted is
				// revived.
				card.setId(currentCardWithGivenServerId.getId());
				card.setTmpCardId(currentCardWithGivenServerId.getTmpCardId());
				card.setDeleted(false);
				
				// Raw results are text, so the id is compared as a string.
				removeResultWithId(cardIdsToDelete, Integer.toString(card.getId()));
				
				try {
					cardDao.update(card);
				} catch (java.sql.SQLException e) {
					throw new RuntimeException("SQLException: " + e.getMessage());
				}
								
				// A brand change counts only when both the old and new card have a brand.
				if (currentCardWithGivenServerId.getBrand() != null && card.getBrand() != null && 
						currentCardWithGivenServerId.getBrand().getServerId() != card.getBrand().getServerId()) {
					posesContentChanged = true;
				}

				if (!currentCardWithGivenServerId.getName().equals(card.getName())) {
					posesContentChanged = true;
				}
				
			}
			
		}
		
				
		if (needToOfferListRequest) {
			RequestPoolManager.getInstance().executeAction(new OfferList());
		}
		
		 
		if (posesContentChanged) {
			Pos.setAllPosesLoaded(false);
		}

		// Leftover ids are flagged deleted = true; the rows stay in the table.
		if (deleteNotReturned) {
			Iterator<String[]> iter = cardIdsToDelete.iterator();
			while (iter.hasNext()) {
				String[] result = iter.next();

				SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(Card.DELETED_COLUMN_NAME, true);

				db.update(Card.TABLE_NAME, values, ID_COLUMN_NAME + " = ?", new String[] { String.valueOf(result[0]) });
			}
		}
	}

	/**
	 * Returns the tmpCardId of the row with local id id, or 0 when no such row exists.
	 */
	public static int getTmpCardByCardId(int id) {
		int tmpCardId = 0;

		SQLiteDatabase db = HelperFactory.getHelper().getReadableDatabase();
		String selectString = "SELECT " + Card.TMP_CARD_ID_COLUMN_NAME + " FROM " + Card.TABLE_NAME + 
				" WHERE " + Card.ID_COLUMN_NAME + " = ?";
		Cursor cursor = db.rawQuery(selectString, new String[] { String.valueOf(id) });

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			tmpCardId = cursor.getInt(0);
			cursor.close();
		}

		return tmpCardId;
	}
	
	/**
	 * The card number is bound as a parameter, while the step and id are spliced into the SQL. The
	 * result is executeRaw's count, e.g. 1 when the row exists, and 0 when none matched or any
	 * exception occurred.
	 */
	public static int activateCardNumber(int idCard, String cardNumber, int activationStep) {
		int res = 0;
		
		try {
			CardDao cardDao = HelperFactory.getHelper().getCardDao();
			
			String sql = "update card set cardNumber=?, activationStep=" + activationStep + " where _id=" + idCard;
			res = cardDao.executeRaw(sql, cardNumber);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * Returns the server id of the row with local id id, parsed from the raw text result, or 0
	 * when no row matches.
	 */
	public static int getServerIdFromDb(int id) {
		try {
			CardDao cardDao = HelperFactory.getHelper().getCardDao();

			GenericRawResults<String[]> rawResults = cardDao
					.queryRaw("SELECT " + Card.SERVER_ID_COLUMN_NAME + " FROM " + TABLE_NAME + " WHERE " + ID_COLUMN_NAME + " = " + id);
			List<String[]> results = rawResults.getResults();
			return results.size() != 0 ? Integer.parseInt(results.get(0)[0]) : 0;

		} catch (java.sql.SQLException e) {
			throw new RuntimeException("SQLException: " + e.getMessage());
		}
	}
	
	/**
	 * Counts rows that are not flagged deleted and are marked ready to create; 0 is returned if
	 * the cursor has no first row.
	 */
	public static long getNotDeletedCardsCount() {
		SQLiteDatabase db = HelperFactory.getHelper().getReadableDatabase();
		
		Cursor cursor = db.query(Card.TABLE_NAME,
				new String[] { "COUNT(*)" }, 
				Card.DELETED_COLUMN_NAME + " = '0' AND " + 
				Card.READY_TO_CREATE_COLUMN_NAME + " = '1'", null, null, null, null);

		long cardsCount;
		
		if (!cursor.moveToFirst()) {
			cursor.close();
			return 0;
		}

		cardsCount = cursor.getInt(0);
		cursor.close();
		
		return cardsCount;
	}
	
	/**
	 * Removes the first entry whose first column equals id. The break right after the removal is
	 * needed because the list changed under the iterator, and a further next() would throw
	 * ConcurrentModificationException.
	 */
	private static void removeResultWithId(List<String[]> results, String id) {
		Iterator<String[]> iter = results.iterator();
		while (iter.hasNext()) {
			String[] result = iter.next();

			if (result[0].equals(id)) {
				results.remove(result);
				break;
			}
		}
	}
		
}
