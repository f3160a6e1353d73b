/*
 * Fetches up to count items in a time window through the callback.
 */
package com.torbeto.business;

public interface CardListLoader {
    void GetListItem(double maxTime, double minTime, int count, CardListLoadCallback callback);
}
