package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Link part of the profile section ("profile"."link") of getleftmenu. Its contents are not read by the app, so it holds no fields.
 */
public class LeftMenuProfileLinkVO implements Parcelable, Serializable {

    public LeftMenuProfileLinkVO() {
    }

    LeftMenuProfileLinkVO(Parcel in) {
    }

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

    public static final Creator<LeftMenuProfileLinkVO> CREATOR = new Creator<LeftMenuProfileLinkVO>() {
        @Override
        public LeftMenuProfileLinkVO createFromParcel(Parcel in) {
            return new LeftMenuProfileLinkVO(in);
        }

        @Override
        public LeftMenuProfileLinkVO[] newArray(int size) {
            return new LeftMenuProfileLinkVO[size];
        }
    };
}
