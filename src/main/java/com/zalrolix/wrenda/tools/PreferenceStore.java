/*
 * Provides one shared access point for app settings kept in a SecurePreferences store. The first
 * call to instance() fetches that store by a fixed name from the running PurpleRainApp. After
 * that, every getter and setter forwards to the store with the same key and default.
 */
package com.zalrolix.wrenda.tools;

import android.annotation.SuppressLint;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.secure.SecurePreferences;

import java.util.Set;

@SuppressLint({"ParserError","WorldWriteableFiles"})
public class PreferenceStore {

    // Set once in the constructor and never reassigned.
    private SecurePreferences preferences = null;

    private static PreferenceStore instance=null;

    // Requires PurpleRainApp.getLastInstance() to already return the app, because the store is
    // fetched here on the first instance() call.
    private PreferenceStore(){
        String cryptoKey  = "purlerain_perferences";
        preferences = PurpleRainApp.getLastInstance().getSecureSharedPreferences(cryptoKey);
    }

    @SuppressLint({ "ParserError","ParserError","WorldReadableFiles" })
    public static PreferenceStore instance(){
        if (instance == null) {
            instance = new PreferenceStore();
        }

        return instance;
    }

    public int getInt(String name, int defaultValue) {
        return preferences.getInt(name, defaultValue);
    }

    public void putInt(String name, int value) {
        preferences.putInt(name, value);
    }


    public Long getLong(String name, long defaultValue) {
        return preferences.getLong(name, defaultValue);
    }

    public void putLong(String name, long value) {
        preferences.putLong(name, value);
    }


    public boolean getBoolean(String name, boolean defaultValue) {
        return preferences.getBoolean(name, defaultValue);
    }

    public void putBoolean(String name, boolean value) {
        preferences.putBoolean(name, value);
    }


    public String getString(String name, String defaultValue) {
        return preferences.getString(name, defaultValue);
    }

    public void putString(String name, String value) {
        preferences.putString(name, value);
    }


    public Set<String> getStringSet(String name, Set<String> defaultValue) {
        return preferences.getStringSet(name, defaultValue);
    }

    public void putStringSet(String name, Set<String> values) {
        preferences.putStringSet(name, values);
    }


    public void remove(String name) {
        preferences.remove(name);
    }

    // Removes every key in the store, including values other classes write, such as
    // page_dragging_transparency.
    public void clear() {
        preferences.clear();
    }

    public boolean contains(String name) {
        return preferences.contains(name);
    }
}
