/*
 * Opens the app's SQLite database through ORMLite, creates every table on a fresh install and
 * moves older schemas up to version 315 one step at a time. onUpgrade calls each onUpgradeNNN in
 * ascending order. Each step checks its own version window, so an upgrade from any older version
 * replays every later step. DAOs are built lazily on first request and kept in fields or, for API
 * action tables, in a map keyed by entity class. clearAllTables empties named tables inside one
 * transaction, and the static batchRelationsInsert writes link rows in chunks through the helper
 * that HelperFactory returns.
 */
package com.TalraNo.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Brand2BrandCategory;
import com.TalraNo.Model.BrandCategory;
import com.TalraNo.Model.Card;
import com.TalraNo.Model.CardCoupone;
import com.TalraNo.Model.FormField;
import com.TalraNo.Model.LightPos;
import com.TalraNo.Model.LightPos2LightPosEntity;
import com.TalraNo.Model.Offer;
import com.TalraNo.Model.Offer2Brand;
import com.TalraNo.Model.Offer2Card;
import com.TalraNo.Model.Offer2Pos;
import com.TalraNo.Model.OfferNotification;
import com.TalraNo.Model.OfferNotification2Region;
import com.TalraNo.Model.OfferNotifyNotViewed;
import com.TalraNo.Model.OfferViewStat;
import com.TalraNo.Model.Opros;
import com.TalraNo.Model.OprosNotify;
import com.TalraNo.Model.Pos;
import com.TalraNo.Model.Pos2Brand;
import com.TalraNo.Model.Pos2CardActivity;
import com.TalraNo.Model.PosContact;
import com.TalraNo.Model.PosWorkTimeBand;
import com.TalraNo.Model.Region;
import com.TalraNo.Model.SettingsItem;
import com.TalraNo.NetClient.Actions.BackCardRecognize;
import com.TalraNo.NetClient.Actions.CardCreate;
import com.TalraNo.NetClient.Actions.CardDelete;
import com.TalraNo.NetClient.Actions.CardFixRefuse;
import com.TalraNo.NetClient.Actions.CardReturn;
import com.TalraNo.NetClient.Actions.CardShare;
import com.TalraNo.NetClient.Actions.CardUpdate;
import com.TalraNo.NetClient.Actions.FeedbackReceive;
import com.TalraNo.NetClient.Actions.FormSave;
import com.TalraNo.NetClient.Actions.FrontCardRecognize;
import com.TalraNo.NetClient.Actions.ReportLogicError;
import com.TalraNo.NetClient.Actions.SettingsSave;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * The upgrade steps reach 315, so a new schema change needs both a higher value here and a
	 * matching onUpgrade step.
	 */
	private static final int DATABASE_VERSION = 315;
	private static final String DATABASE_NAME = "app_data.db";
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	private BrandCategoryDao brandCategoryDao;
	private CardDao cardDao;
	private BrandDao brandDao;
	private PosDao posDao;
	private PosContactDao posContactDao;
	private OfferDao offerDao;
	private Brand2BrandCategoryDao brand2BrandCategoryDao;
	/**
	 * This field and pos2BrandDao both hold DAOs for the same Pos2Brand table, reached through two
	 * different getters.
	 */
	private Dao<Pos2Brand, Integer> brand2PosDao;
	private Dao<PosWorkTimeBand, Integer> posWorkTimeBandDao;
	private Dao<LightPos, Integer> lightPosDao;
	private Dao<Pos2CardActivity, Integer> pos2CardActivityDao;
	private Dao<Pos2Brand, Integer> pos2BrandDao;
	private Dao<Offer2Card, Integer> offer2CardDao;
	private Dao<Offer2Brand, Integer> offer2BrandDao;
	private Dao<Offer2Pos, Integer> offer2PosDao;
	private Dao<OfferNotification, Integer> offerNotificationDao;
	private Dao<SettingsItem, Integer> settingsItemsDao;
	private Dao<OfferNotifyNotViewed, Integer> offerNotViewedDao;
	private Dao<OfferViewStat, Integer> offerViewStatDao;
	private Dao<Opros, Integer> oprosDao;
	private Dao<OprosNotify, Integer> oprosNotifyDao;

	/**
	 * Holds one DAO per entity class passed to getApiActionDao, so repeated lookups for the same
	 * action type reuse the first DAO built.
	 */
	private HashMap<Class, Dao> apiActionsDaoCache = new HashMap<>();

	public static final String PARSE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * The result is PARSE_DATE_FORMAT with "000" placed after the milliseconds field, giving six
	 * characters of fraction where the parse pattern has three.
	 */
	public static final String DATE_FORMAT = PARSE_DATE_FORMAT + "000";
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when no database file exists yet. A failure creating any table is logged and
	 * rethrown unchecked, so opening the database fails rather than going on with tables missing.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {
		try {
			createTables(cs);
		} catch (SQLException e) {
			Log.e(TAG, "error creating DB " + DATABASE_NAME);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every step is called and decides for itself whether to act. For example, going from 310 to
	 * 315 skips 305 through 310 and runs 311, 312, 313, 314 and 315 in that order. Each step
	 * catches its own exceptions, so a failed step does not stop the later ones.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		onUpgrade305(sqLiteDatabase, connectionSource, oldVer, newVer);
		onUpgrade306(sqLiteDatabase, connectionSource, oldVer, newVer);
		onUpgrade307(sqLiteDatabase, connectionSource, oldVer, newVer);
		onUpgrade308(sqLiteDatabase, connectionSource, oldVer, newVer);
		onUpgrade309(sqLiteDatabase, connectionSource, oldVer, newVer);
		onUpgrade310(sqLiteDatabase, connectionSource, oldVer, newVer);
		onUpgrade311(sqLiteDatabase, connectionSource, oldVer, newVer);
		onUpgrade312(sqLiteDatabase, connectionSource, oldVer, newVer);
		onUpgrade313(sqLiteDatabase, connectionSource, oldVer, newVer);
		onUpgrade314(sqLiteDatabase, connectionSource, oldVer, newVer);
		onUpgrade315(sqLiteDatabase, connectionSource, oldVer, newVer);
	}

	protected void onUpgrade315(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		// The window includes every older version, so a database at 300 also gets these columns,
		// as it does for every other step.
		if (oldVer <= 314 && newVer >= 315) {
			try {
				sqLiteDatabase.execSQL("alter table OprosNotify add column brandId integer default 0;");
				sqLiteDatabase.execSQL("alter table OprosNotify add column posAddress text;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onUpgrade314(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		if (oldVer <= 313 && newVer >= 314) {
			try {
				sqLiteDatabase.execSQL("alter table ApiAction_FeedbackReceive add column surveyId integer default 0;");
				sqLiteDatabase.execSQL("alter table ApiAction_FeedbackReceive add column opinion integer default 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onUpgrade313(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		if (oldVer <= 312 && newVer >= 313) {
			try {
				TableUtils.createTable(connectionSource, OprosNotify.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onUpgrade312(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		if (oldVer <= 311 && newVer >= 312) {
			try {
				TableUtils.createTable(connectionSource, Opros.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onUpgrade305(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		if (oldVer <= 304 && newVer >= 305) {
			try {
				// Dropping and recreating discards all stored offers and rebuilds the table from
				// the current Offer definition instead of altering it.
				TableUtils.dropTable(connectionSource, Offer.class, true);
				TableUtils.createTable(connectionSource, Offer.class);
				TableUtils.createTable(connectionSource, ReportLogicError.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onUpgrade306(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		if (oldVer <= 305 && newVer >= 306) {
			try {
				// Goes through the card DAO's raw execution rather than sqLiteDatabase. The
				// default of 1 marks every card already stored as activated.
				getCardDao().executeRaw("alter table card add column activated integer default 1;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onUpgrade307(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		if (oldVer <= 306 && newVer >= 307) {
			try {
				// Existing cards get 0 for activationStep because of the column default.
				getCardDao().executeRaw("alter table card add column activationStep integer default 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onUpgrade308(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		if (oldVer <= 307 && newVer >= 308) {
			try {
				TableUtils.createTable(connectionSource, OfferViewStat.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onUpgrade309(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		if (oldVer <= 308 && newVer >= 309) {
			try {
				TableUtils.createTable(connectionSource, Region.class);
				TableUtils.createTable(connectionSource, OfferNotification2Region.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onUpgrade310(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		if (oldVer <= 309 && newVer >= 310) {
			try {
				getCardDao().executeRaw("alter table card add column activationType integer default 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onUpgrade311(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		if (oldVer <= 310 && newVer >= 311) {
			try {
				// The column and the CardCoupone table share one try, so a failing ALTER also
				// skips creating the coupon table.
				getCardDao().executeRaw("alter table card add column hasCoupones integer default 0;");
				TableUtils.createTable(connectionSource, CardCoupone.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A fresh install gets its final schema only from this list, because onUpgrade does not run
	 * then; every table or column an upgrade step adds must also exist here through the model
	 * classes.
	 */
	private void createTables(ConnectionSource connectionSource) throws SQLException {
		TableUtils.createTable(connectionSource, BrandCategory.class);
		TableUtils.createTable(connectionSource, Card.class);
		TableUtils.createTable(connectionSource, Brand.class);
		TableUtils.createTable(connectionSource, Pos.class);
		TableUtils.createTable(connectionSource, PosContact.class);
		TableUtils.createTable(connectionSource, PosWorkTimeBand.class);
		TableUtils.createTable(connectionSource, Offer.class);
		TableUtils.createTable(connectionSource, Offer2Card.class);
		TableUtils.createTable(connectionSource, Offer2Brand.class);
		TableUtils.createTable(connectionSource, Offer2Pos.class);
		TableUtils.createTable(connectionSource, OfferNotification.class);
		TableUtils.createTable(connectionSource, Brand2BrandCategory.class);
		TableUtils.createTable(connectionSource, Pos2CardActivity.class);
		TableUtils.createTable(connectionSource, Pos2Brand.class);
		TableUtils.createTable(connectionSource, CardCreate.class);
		TableUtils.createTable(connectionSource, CardUpdate.class);
		TableUtils.createTable(connectionSource, CardDelete.class);
		TableUtils.createTable(connectionSource, BackCardRecognize.class);
		TableUtils.createTable(connectionSource, FrontCardRecognize.class);
		TableUtils.createTable(connectionSource, CardReturn.class);
		TableUtils.createTable(connectionSource, CardShare.class);
		TableUtils.createTable(connectionSource, FeedbackReceive.class);
		TableUtils.createTable(connectionSource, CardFixRefuse.class);
		TableUtils.createTable(connectionSource, LightPos.class);
		TableUtils.createTable(connectionSource, LightPos2LightPosEntity.class);
		TableUtils.createTable(connectionSource, SettingsItem.class);
		TableUtils.createTable(connectionSource, SettingsSave.class);
		TableUtils.createTable(connectionSource, FormField.class);
		TableUtils.createTable(connectionSource, FormSave.class);
		TableUtils.createTable(connectionSource, ReportLogicError.class);
		TableUtils.createTable(connectionSource, OfferNotifyNotViewed.class);
		TableUtils.createTable(connectionSource, OfferViewStat.class);
		TableUtils.createTable(connectionSource, Region.class);
		TableUtils.createTable(connectionSource, OfferNotification2Region.class);
		TableUtils.createTable(connectionSource, CardCoupone.class);
		TableUtils.createTable(connectionSource, Opros.class);
		TableUtils.createTable(connectionSource, OprosNotify.class);
	}

	/**
	 * Passing true tells ORMLite to ignore errors from each drop, such as a table that does not
	 * exist, so one failure does not stop the rest.
	 */
	private void dropTables(ConnectionSource connectionSource) throws SQLException {
		TableUtils.dropTable(connectionSource, BrandCategory.class, true);
		TableUtils.dropTable(connectionSource, Card.class, true);
		TableUtils.dropTable(connectionSource, Brand.class, true);
		TableUtils.dropTable(connectionSource, Pos.class, true);
		TableUtils.dropTable(connectionSource, PosContact.class, true);
		TableUtils.dropTable(connectionSource, PosWorkTimeBand.class, true);
		TableUtils.dropTable(connectionSource, Offer.class, true);
		TableUtils.dropTable(connectionSource, Offer2Card.class, true);
		TableUtils.dropTable(connectionSource, Offer2Brand.class, true);
		TableUtils.dropTable(connectionSource, Offer2Pos.class, true);
		TableUtils.dropTable(connectionSource, OfferNotification.class, true);
		TableUtils.dropTable(connectionSource, Brand2BrandCategory.class, true);
		TableUtils.dropTable(connectionSource, Pos2CardActivity.class, true);
		TableUtils.dropTable(connectionSource, Pos2Brand.class, true);
		TableUtils.dropTable(connectionSource, CardCreate.class, true);
		TableUtils.dropTable(connectionSource, CardUpdate.class, true);
		TableUtils.dropTable(connectionSource, CardDelete.class, true);
		TableUtils.dropTable(connectionSource, BackCardRecognize.class, true);
		TableUtils.dropTable(connectionSource, FrontCardRecognize.class, true);
		TableUtils.dropTable(connectionSource, CardReturn.class, true);
		TableUtils.dropTable(connectionSource, CardShare.class, true);
		TableUtils.dropTable(connectionSource, FeedbackReceive.class, true);
		TableUtils.dropTable(connectionSource, CardFixRefuse.class, true);
		TableUtils.dropTable(connectionSource, LightPos.class, true);
		TableUtils.dropTable(connectionSource, LightPos2LightPosEntity.class, true);
		TableUtils.dropTable(connectionSource, SettingsItem.class, true);
		TableUtils.dropTable(connectionSource, SettingsSave.class, true);
		TableUtils.dropTable(connectionSource, FormField.class, true);
		TableUtils.dropTable(connectionSource, FormSave.class, true);
		TableUtils.dropTable(connectionSource, ReportLogicError.class, true);
		TableUtils.dropTable(connectionSource, OfferNotifyNotViewed.class, true);
		TableUtils.dropTable(connectionSource, OfferViewStat.class, true);
		TableUtils.dropTable(connectionSource, Region.class, true);
		TableUtils.dropTable(connectionSource, OfferNotification2Region.class, true);
		TableUtils.dropTable(connectionSource, CardCoupone.class, true);
		TableUtils.dropTable(connectionSource, Opros.class, true);
		TableUtils.dropTable(connectionSource, OprosNotify.class, true);
	}


	/**
	 * Like the getters below, this builds its DAO on first call and returns the same instance
	 * afterward. The typed DAO subclasses are constructed directly with the connection source,
	 * while plain Dao fields come from getDao.
	 */
	public BrandCategoryDao getBrandCategoryDao() throws SQLException {
		if (brandCategoryDao == null)
			brandCategoryDao = new BrandCategoryDao(getConnectionSource(), BrandCategory.class);
		return brandCategoryDao;
	}

	public CardDao getCardDao() throws SQLException {
		if (cardDao == null)
			cardDao = new CardDao(getConnectionSource(), Card.class);
		return cardDao;
	}

	public BrandDao getBrandDao() throws SQLException {
		if (brandDao == null)
			brandDao = new BrandDao(getConnectionSource(), Brand.class);
		return brandDao;
	}

	public PosDao getPosDao() throws SQLException {
		if (posDao == null)
			posDao = new PosDao(getConnectionSource(), Pos.class);
		return posDao;
	}

	public PosContactDao getPosContactDao() throws SQLException {
		if (posContactDao == null)
			posContactDao = new PosContactDao(getConnectionSource(), PosContact.class);
		return posContactDao;
	}

	public OfferDao getOfferDao() throws SQLException {
		if (offerDao == null)
			offerDao = new OfferDao(getConnectionSource(), Offer.class);
		return offerDao;
	}

	public Brand2BrandCategoryDao getBrand2BrandCategoryDao() throws SQLException {
		if (brand2BrandCategoryDao == null)
			brand2BrandCategoryDao = new Brand2BrandCategoryDao(getConnectionSource(), Brand2BrandCategory.class);
		return brand2BrandCategoryDao;
	}

	/**
	 * Returns a DAO for Pos2Brand, the same entity getPos2BrandDao serves, but cached in its own
	 * field.
	 */
	public Dao<Pos2Brand, Integer> getBrand2PosDao() throws SQLException {
		if (brand2PosDao == null)
			brand2PosDao = getDao(Pos2Brand.class);
		return brand2PosDao;
	}

	public Dao<LightPos, Integer> getLightPosDao() throws SQLException {
		if (lightPosDao == null)
			lightPosDao = getDao(LightPos.class);
		return lightPosDao;
	}

	/**
	 * The map is checked for null rather than for a key, so a class is looked up in getDao only
	 * until a DAO is stored for it.
	 */
	public Dao getApiActionDao(Class clazz) throws SQLException {
		if (apiActionsDaoCache.get(clazz) == null)
			apiActionsDaoCache.put(clazz, getDao(clazz));
		return apiActionsDaoCache.get(clazz);
	}

	public Dao<Pos2CardActivity, Integer> getPos2CardActivityDao() throws SQLException {
		if (pos2CardActivityDao == null)
			pos2CardActivityDao = getDao(Pos2CardActivity.class);
		return pos2CardActivityDao;
	}

	public Dao<Pos2Brand, Integer> getPos2BrandDao() throws SQLException {
		if (pos2BrandDao == null)
			pos2BrandDao = getDao(Pos2Brand.class);
		return pos2BrandDao;
	}

	public Dao<PosWorkTimeBand, Integer> getPosWorkTimeBandDao() throws SQLException {
		if (posWorkTimeBandDao == null)
			posWorkTimeBandDao = getDao(PosWorkTimeBand.class);
		return posWorkTimeBandDao;
	}

	public Dao<Offer2Card, Integer> getOffer2CardDao() throws SQLException {
		if (offer2CardDao == null)
			offer2CardDao = getDao(Offer2Card.class);
		return offer2CardDao;
	}

	public Dao<OfferNotification, Integer> getOfferNotificationDao() throws SQLException {
		if (offerNotificationDao == null)
			offerNotificationDao = getDao(OfferNotification.class);
		return offerNotificationDao;
	}


	public Dao<Offer2Brand, Integer> getOffer2BrandDao() throws SQLException {
		if (offer2BrandDao == null)
			offer2BrandDao = getDao(Offer2Brand.class);
		return offer2BrandDao;
	}

	public Dao<Offer2Pos, Integer> getOffer2PosDao() throws SQLException {
		if (offer2PosDao == null)
			offer2PosDao = getDao(Offer2Pos.class);
		return offer2PosDao;
	}

	public Dao<SettingsItem, Integer> getSettingsItemsDao() throws SQLException {
		if (settingsItemsDao == null)
			settingsItemsDao = getDao(SettingsItem.class);
		return settingsItemsDao;
	}

	public Dao<OfferNotifyNotViewed, Integer> getOfferNotViewedDao() throws SQLException {
		if (offerNotViewedDao == null)
			offerNotViewedDao = getDao(OfferNotifyNotViewed.class);
		return offerNotViewedDao;
	}

	public Dao<OfferViewStat, Integer> getOfferViewStatDao() throws SQLException{
		if (offerViewStatDao == null)
			offerViewStatDao = getDao(OfferViewStat.class);
		return offerViewStatDao;
	}

	public Dao<Opros, Integer> getOprosDao() throws SQLException{
		if (oprosDao == null)
			oprosDao = getDao(Opros.class);
		return oprosDao;
	}

	public Dao<OprosNotify, Integer> getOprosNotifyDao() throws SQLException{
		if (oprosNotifyDao == null)
			oprosNotifyDao = getDao(OprosNotify.class);
		return oprosNotifyDao;
	}

	public void clearAllTables(){
		// Tables are named here by their SQL names rather than by entity class. A table added in
		// createTables is emptied only if its name is also added to this list.
		SQLiteDatabase dbHand = getWritableDatabase();
		dbHand.beginTransaction();
		try{
			dbHand.delete("BrandCategory", null, null);
			dbHand.delete("card", null, null);
			dbHand.delete("Brand", null, null);
			dbHand.delete("Pos", null, null);
			dbHand.delete("PosContact", null, null);
			dbHand.delete("PosWorkTimeBand", null, null);
			dbHand.delete("Offer", null, null);
			dbHand.delete("Offer2Card", null, null);
			dbHand.delete("Offer2Brand", null, null);
			dbHand.delete("Offer2Pos", null, null);
			dbHand.delete("OfferNotification", null, null);
			dbHand.delete("Brand2BrandCategory", null, null);
			dbHand.delete("Pos2CardActivity", null, null);
			dbHand.delete("Pos2Brand", null, null);
			dbHand.delete("apiaction_cardcreate", null, null);
			dbHand.delete("apiaction_cardupdate", null, null);
			dbHand.delete("ApiAction_CardDelete", null, null);
			dbHand.delete("ApiAction_BackCardRecognize", null, null);
			dbHand.delete("ApiAction_FrontCardRecognize", null, null);
			dbHand.delete("ApiAction_CardReturn", null, null);
			dbHand.delete("ApiAction_CardShare", null, null);
			dbHand.delete("ApiAction_FeedbackReceive", null, null);
			dbHand.delete("ApiAction_CardFixRefuse", null, null);
			dbHand.delete("LightPos", null, null);
			dbHand.delete("FormField", null, null);
			dbHand.delete("ApiAction_FormSave", null, null);
			dbHand.delete("OfferNotViewed", null, null);
			dbHand.delete("Region", null, null);
			dbHand.delete("OfferNotification2Region", null, null);
			dbHand.delete("Opros", null, null);
			dbHand.delete("OprosNotify", null, null);

			// Reached only if every delete above succeeded. Without this call, endTransaction
			// rolls back, so one failing delete leaves every table unchanged.
			dbHand.setTransactionSuccessful();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			// Runs on success and on failure, committing when marked successful and rolling back
			// otherwise. The caught exception is only printed and not passed on to the caller.
			dbHand.endTransaction();
		}
	}


	/**
	 * Inserts relation rows in batches, each batch as a single INSERT ... SELECT ... UNION statement.
	 */
	public static void batchRelationsInsert(String tableName, String fromColumnName, String targetColumnName, int fromId,
											JSONArray targetIds) throws JSONException {
		// Uses the helper from HelperFactory rather than an instance, which lets the method be
		// static. No transaction is opened, so batches already executed stay inserted if a later
		// one fails.
		SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();

		StringBuilder sb = new StringBuilder();
		for(int i=0; i<targetIds.length(); i++) {
			// A new statement starts at indexes 0, 500, 1000 and so on, and the statement built so
			// far is executed first. For 1200 ids, the rows for 0–499 run at i=500, the rows for
			// 500–999 run at i=1000, and the remaining 200 run after the loop.
			if (i % 500 == 0) { // at most 500 rows per statement
				if (i != 0)
					db.execSQL(sb.toString());
				// Clears the builder so the next INSERT starts empty. At i=0 the builder is still
				// empty, so the reset is skipped.
				if (sb.length() > 0)
					sb.replace(0, sb.length(), "");
				sb.append("INSERT INTO ").append(tableName).append(" (").append(fromColumnName).append(", ").append(targetColumnName).append(") ");
			} else {
				// Plain UNION drops duplicate rows, so a target id repeated within one batch is
				// inserted once. Duplicates in different batches are not merged.
				sb.append(" UNION ");
			}
			// Each row is a SELECT of constants. For example, fromId 7 with ids [3, 9] builds:
			// INSERT INTO T (a, b) SELECT 7 AS a,3 AS b UNION SELECT 7 AS a,9 AS b. getInt throws
			// JSONException for an element it cannot read as an int.
			sb.append("SELECT ").append(fromId).append(" AS ").append(fromColumnName).append(",");
			sb.append(targetIds.getInt(i)).append(" AS ").append(targetColumnName);
		}
		// Executes the final, possibly partial batch. An empty targetIds leaves the builder empty,
		// so no statement runs.
		if (sb.length() > 0)
			db.execSQL(sb.toString());
	}
}
