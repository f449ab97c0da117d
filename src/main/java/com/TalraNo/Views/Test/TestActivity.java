/*
 * Test screen. It first downloads every DataProvider image into a path-to-bitmap map on a
 * background task and shows progress in the window title bar. Only after that finishes does it
 * start loader 0, whose shuffled rows go to the adapter that shares the map. A button forces the
 * loader to reshuffle, and this works only once the loader exists.
 */
package com.TalraNo.Views.Test;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.TalraNo.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class TestActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<ImagesListAdapter.ListItem[]> {
    private ImagesListAdapter adapter;
    /** Отображение путей файла к загруженным в память полновесным картинкам */
    private Map<String, Bitmap> pathsOfBitmaps = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView and, here, before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.test);

		final ListView listView = (ListView) findViewById(R.id.list_view);
		// The same map instance is handed to the adapter, so bitmaps put in by the task become
		// visible to it without copying.
		adapter = new ImagesListAdapter(this, pathsOfBitmaps);
		listView.setAdapter(adapter);

		// Загружаем тестовые изображения в память
		new LoadStandardBitmapsTask().execute();
	}

    @Override
    public Loader<ImagesListAdapter.ListItem[]> onCreateLoader(int id, Bundle args) {
        // id is ignored. This activity only creates loader 0.
        return new ItemsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<ImagesListAdapter.ListItem[]> loader, ImagesListAdapter.ListItem[] data) {
        // Fills the list. Because the loader starts only after the downloads, the right-hand
        // bitmaps are already in the map.
        adapter.setItems(data);
    }

    @Override
    public void onLoaderReset(Loader<ImagesListAdapter.ListItem[]> loader) {
        // Null empties the list through getCount.
        adapter.setItems(null);
    }

    public void onTestButtonClick(View view) {
        // Перезагружаем список при нажатии на кнопку
        Loader<ImagesListAdapter.ListItem[]> loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    /**
     * Progress values are fractions in [0, 1) that onProgressUpdate scales to the window's
     * 0..10000 range.
     */
    private class LoadStandardBitmapsTask extends AsyncTask<Void, Float, Void> {
        private static final String TAG = "LoadStandardBitmapsTask";

        @Override
        protected Void doInBackground(Void... params) {
            final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");

            // Загрузка каждого из стандартных изображений и помещение его в отображение строка-картинка
            for (int i = 0; i < DataProvider.paths.length; i++) {
                String path = DataProvider.paths[i];
                final HttpGet getRequest = new HttpGet(DataProvider.baseUri + path);
                HttpResponse response;
                try {
                    // On any network error the loop stops and returns early. onPostExecute still
                    // runs, so the list appears and later paths simply have no bitmap.
                    response = client.execute(getRequest);
                } catch (IOException e) {
                    Log.e(TAG, "IOException: " + e.getMessage());
                    return null;
                }
                final HttpEntity entity = response.getEntity();
                Bitmap bitmap;
                try {
                    // decodeStream returns null for data it cannot decode, and that null is still
                    // stored under the path.
                    bitmap = BitmapFactory.decodeStream(entity.getContent());
                } catch (IOException e) {
                    Log.e(TAG, "IOException: " + e.getMessage());
                    return null;
                }
                pathsOfBitmaps.put(path, bitmap);
                // Reported after each image as i/length. With 20 paths this gives 0.0, 0.05 …
                // 0.95, so full progress is set only in onPostExecute.
                publishProgress((float)i/DataProvider.paths.length);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            setProgress((int) (values[0] * 10000));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setProgress(10000);
            // Starts the list load only after all downloads have ended, whether they succeeded or
            // stopped early.
            getSupportLoaderManager().initLoader(0, null, TestActivity.this);
        }
    }
}
