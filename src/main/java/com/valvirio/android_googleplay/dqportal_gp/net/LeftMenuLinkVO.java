package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Base of the getleftmenu link sections ("link1", "link2", "profile"."link"). The app reads nothing of
 * them, so they hold no fields.
 */
public abstract class LeftMenuLinkVO implements Parcelable, Serializable {

    /**
     * Nothing to default.
     */
    public void ensureDefaults() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    }
}
