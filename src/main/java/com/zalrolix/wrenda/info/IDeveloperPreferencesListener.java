package com.zalrolix.wrenda.info;

/**
 * Told when the developer preferences (or the price table) have been loaded and can be read.
 */
public interface IDeveloperPreferencesListener {
    void dataReadyNow();
}
