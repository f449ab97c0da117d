/*
 * Abstract source of string key-value data, which subclasses provide through getData.
 */
package com.TalraNo.Model;

import java.util.Map;

public abstract class DataProvider {
    public abstract Map<String, String> getData();
}
