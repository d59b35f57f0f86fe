package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Primary link section ("link1") of getleftmenu. Its contents are not read by the app, so it holds no fields.
 */
public class LeftMenuLink1VO implements Parcelable, Serializable {

    public LeftMenuLink1VO() {
    }

    LeftMenuLink1VO(Parcel in) {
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

    public static final Creator<LeftMenuLink1VO> CREATOR = new Creator<LeftMenuLink1VO>() {
        @Override
        public LeftMenuLink1VO createFromParcel(Parcel in) {
            return new LeftMenuLink1VO(in);
        }

        @Override
        public LeftMenuLink1VO[] newArray(int size) {
            return new LeftMenuLink1VO[size];
        }
    };
}
