package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Secondary link section ("link2") of getleftmenu. Its contents are not read by the app, so it holds no fields.
 */
public class LeftMenuLink2VO implements Parcelable, Serializable {

    public LeftMenuLink2VO() {
    }

    LeftMenuLink2VO(Parcel in) {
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

    public static final Creator<LeftMenuLink2VO> CREATOR = new Creator<LeftMenuLink2VO>() {
        @Override
        public LeftMenuLink2VO createFromParcel(Parcel in) {
            return new LeftMenuLink2VO(in);
        }

        @Override
        public LeftMenuLink2VO[] newArray(int size) {
            return new LeftMenuLink2VO[size];
        }
    };
}
