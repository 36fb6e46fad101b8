/*
 * Declares storing, observing and fetching string values by key.
 */
package com.obtafen.epda2.database;

import androidx.lifecycle.LiveData;

public interface StringDao {
void put(String key, String value);

LiveData<String> observe(String key);

StringsEntry getByKey(String key);
}
