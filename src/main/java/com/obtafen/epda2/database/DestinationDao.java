/*
 * Declares bulk insertion, LiveData observation and full removal of destination entries.
 */
package com.obtafen.epda2.database;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface DestinationDao {
void insert(List<DestinationEntry> destinations);

LiveData<List<DestinationEntry>> getDestinations();

void clear();
}
