/*
 * Keeps a favorites list of contacts as one JSON array string, serialised with Gson, in the
 * private CASHEW_APP preferences file. Every operation rereads and rewrites the whole list, and
 * two contacts count as the same favorite when their cashewnutId values are equal.
 */
package com.torrevex.cashewnut.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.model.ContactsModel;
import com.rebtel.repackaged.com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreference {

    public static final String PREFS_NAME = "CASHEW_APP";
    public static final String FAVORITES = "Contact_Favorite";

    public SharedPreference() {
        super();
    }

    // These methods are used for maintaining favorites.
    public void saveFavorites(List<ContactsModel> favorites) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = CashewnutApplication.app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();

        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(favorites);

        editor.putString(FAVORITES, jsonFavorites);

        // commit writes to disk synchronously before returning; its success result is not checked.
        editor.commit();
    }

    public void addFavorite(ContactsModel contact) {
        List<ContactsModel> favorites = getFavorites();
        if (favorites == null)
            favorites = new ArrayList<ContactsModel>();
        // isExists reads the stored list again, so a contact already present by cashewnutId is not
        // added twice and nothing is written.
        if (!isExists(contact)) {
            favorites.add(contact);
            saveFavorites(favorites);
        }
    }

    public void removeFavorite(ContactsModel product) {
        // Only the first entry with an equal cashewnutId is removed, and the list is saved even
        // when no entry matched; with no stored list nothing is written.
        ArrayList<ContactsModel> favorites = getFavorites();
        if (favorites != null) {
            for (int k = 0; k < favorites.size(); k++) {
                ContactsModel product1 = favorites.get(k);
                Log.e("in Shared", String.valueOf(product1.getFirstName()));
                // The contactId comparison is only logged; matching uses cashewnutId.
                Log.e("in Shared", "result" + (product1.contactId == product.contactId));
                if (product1.cashewnutId.equals(product.cashewnutId)) {
                    favorites.remove(k);
                    break;
                }
            }
            saveFavorites(favorites);
        }
    }

    public boolean isExists(ContactsModel product) {
        ArrayList<ContactsModel> favorites = getFavorites();
        if (favorites != null) {
            for (int k = 0; k < favorites.size(); k++) {
                ContactsModel product1 = favorites.get(k);
                Log.e("in Shared", String.valueOf(product1.getFirstName()));
                Log.e("in Shared", "result" + (product1.contactId == product.contactId));
                if (product1.cashewnutId.equals(product.cashewnutId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<ContactsModel> getFavorites() {
        SharedPreferences settings;
        List<ContactsModel> favorites;

        settings = CashewnutApplication.app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A missing key returns null rather than an empty list, so callers must check for null.
        if (settings.contains(FAVORITES)) {
            String jsonFavorites = settings.getString(FAVORITES, null);
            Gson gson = new Gson();
            ContactsModel[] favoriteItems = gson.fromJson(jsonFavorites, ContactsModel[].class);

            favorites = Arrays.asList(favoriteItems);
            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList that
            // callers can add to and remove from.
            favorites = new ArrayList<ContactsModel>(favorites);
        } else
            return null;

        return (ArrayList<ContactsModel>) favorites;
    }


}
