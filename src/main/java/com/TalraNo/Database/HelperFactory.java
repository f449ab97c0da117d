/*
 * Creates one ORMLite DatabaseHelper through OpenHelperManager on first use and keeps it. Both
 * methods are synchronized on the class, so concurrent first calls open it only once.
 */
package com.TalraNo.Database;

import android.content.Context;

import com.TalraNo.TalraNoApplication;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Holds the one DatabaseHelper of the process. The application sets it during its background
 * setup; code that runs earlier (services, receivers) gets it opened on first use.
 */
public class HelperFactory {
    private static DatabaseHelper databaseHelper;

    public static synchronized DatabaseHelper getHelper() {
        if (databaseHelper == null)
            setHelper(TalraNoApplication.getInstance());
        return databaseHelper;
    }

    /**
     * Once a helper exists, a later call with another context is ignored and the first helper
     * stays.
     */
    public static synchronized void setHelper(Context context) {
        if (databaseHelper == null)
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }
}
