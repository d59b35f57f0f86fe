/*
 * Names string preferences as enum constants, each pairing a storage key with the default that
 * getValue returns when nothing has been stored yet.
 */
package com.valvirio.android_googleplay.dqportal_gp.model;

public enum PrefsStr {

    Copyright("str_copyright", ""),
    ;

    public final String key;
    public final String defaultValue;


    PrefsStr(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        return PrefsManager.prefs.getString(this.key, this.defaultValue);
    }

    public void setValue(String value) {
        // apply() updates the in-memory value at once and writes it to disk in the background.
        PrefsManager.prefs.edit().putString(this.key, value).apply();
    }
}
