/*
 * Receives one page: an error message, or items and their minTime.
 */
package com.torbeto.business;

import org.json.JSONArray;

public interface CardListLoadCallback {
    void onCardListLoadFinish(String exception, JSONArray items, double minTime);
}
