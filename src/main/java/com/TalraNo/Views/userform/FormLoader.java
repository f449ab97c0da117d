/*
 * Loads the form's field list from FormDb on a background thread; the constructor calls forceLoad,
 * so loading starts as soon as the loader is created.
 */
package com.TalraNo.Views.userform;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.TalraNo.Model.FormField;
import com.TalraNo.Model.helpers.FormDb;

import java.util.List;

public class FormLoader extends AsyncTaskLoader<List<FormField>> {
    public FormLoader(Context c) {
        super(c);
        forceLoad();
    }

    @Override
    public List<FormField> loadInBackground() {
        List<FormField> ret = FormDb.loadForm();
        return ret;
    }
}
