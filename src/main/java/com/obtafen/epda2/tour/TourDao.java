/*
 * Tour persistence contract: read the current entry, insert one, update one.
 */
package com.obtafen.epda2.tour;

public interface TourDao {
    TourEntry getCurrent();

    void insert(TourEntry tour);

    void update(TourEntry tour);
}
