/*
 * Requests brands from "/brand/list", optionally filtered by a query, and syncs the local Brand
 * table with the answer. Each returned brand is created or updated. Any local brand with a
 * non-zero serverId that the server did not return is deleted. The action is not persisted.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Database.BrandDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Brand;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandList extends CommandApiAction {

	private static final String TAG = LogUtils.makeLogTag(BrandList.class);

	private static final String QUERY_FIELD_NAME = "query";
	/**
	 * Sent as "query"; it stays null if setQuery was never called.
	 */
	private String query;
	
	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public BrandList() {
		super();
		
		addCallback(new OnJsonSuccessCallback() {
			@Override
			public void handleTrueResponse() throws JSONException {
				BrandList.this.handleData(new JSONObject(BrandList.this.getResponse().getBodyAsString()));
			}

		}, CallbackType.ON_SUCCESS);
	}

	@Override
	public String getPath() {
		return "/brand/list";
	}

	@Override
	public void collectData() {
		execParams.putAll(AuthorizedDataProvider.getInstance().getData());
		execParams.put(QUERY_FIELD_NAME, query);
		super.collectData();
	}

	@Override
	public boolean isPersistent() {
		return false;
	}
	
	/**
	 * Example: local serverIds are "3" and "5" and the server returns 3 and 7. Then 3 is updated
	 * and dropped from the delete list, 7 is created, and only "5" is deleted.
	 */
	private void handleData(JSONObject data) throws JSONException {
		try {
			BrandDao dao = HelperFactory.getHelper().getBrandDao();
			GenericRawResults<String[]> rawResults =
					dao.queryRaw("SELECT serverId FROM Brand WHERE serverId != \'0\'");
			List<String[]> brandIdsToDelete = rawResults.getResults();
			JSONArray brands = data.optJSONArray("brands");
			for (int i = 0; i < brands.length(); i++) {
				int id = Brand.createOrUpdateFromJsonAndReturnServerId(brands.getJSONObject(i));
				// The server id is compared as a string, matching the string column values from
				// queryRaw.
				removeResultWithId(brandIdsToDelete, String.valueOf(id));
			}
			// Brands the server no longer returns are removed locally
			for (String[] brandId: brandIdsToDelete) {
				LogUtils.LOGD(TAG, "brandIdsToDelete: " + brandId[0]);
				DeleteBuilder<Brand, Integer> deleteBuilder = dao.deleteBuilder();
				deleteBuilder.where().eq("serverId", brandId[0]);
				deleteBuilder.delete();
			}
		} catch (SQLException e) {
			throw new RuntimeException("SQLException: " + e.getMessage());
		}
	}

	/**
	 * Only the first match is removed. The break also avoids a ConcurrentModificationException,
	 * which the for-each would throw on its next step after a removal.
	 */
	private void removeResultWithId(List<String[]> list, String id){
		for (String[] str: list) {
			if (str[0].equals(id)){
				list.remove(str);
				break;
			}
		}
	}

}
