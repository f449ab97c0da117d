/*
 * Views filled with one string, identified by model and field names.
 */
package com.TalraNo.Views.Widgets;

public interface FillableView {
    String getFieldName();

    String getModelName();

    void setData(String data);
}
