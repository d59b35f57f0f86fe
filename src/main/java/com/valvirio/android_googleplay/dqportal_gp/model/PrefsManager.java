/*
 * Opens the app's private preferences file once, when the class first loads, through the Facade
 * singleton, so Facade must be ready before the first access; PrefsStr reads and writes through
 * this handle.
 */
package com.valvirio.android_googleplay.dqportal_gp.model;

import android.content.SharedPreferences;

import com.valvirio.android_googleplay.dqportal_gp.Facade;

public class PrefsManager {
    private static String prefsFileName = "dqp_preferences";
    public static final SharedPreferences prefs = Facade.getInstance().getSharedPreferences(prefsFileName, 0);
}
