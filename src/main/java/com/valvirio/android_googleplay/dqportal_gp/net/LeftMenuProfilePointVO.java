/*
 * Holds a balance, a numeric end value and its display string. LeftMenuProfileVO uses this one
 * type for both its point and its ticket entries.
 */
package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LeftMenuProfilePointVO implements Parcelable, Serializable {

    @SerializedName("balance")
    private long balance;

    @SerializedName("end")
    private long end;

    @SerializedName("end_str")
    private String endStr;

    public LeftMenuProfilePointVO() {
    }

    /**
     * Fields are read in the order writeToParcel writes them: two longs, then the string.
     */
    LeftMenuProfilePointVO(Parcel in) {
        balance = in.readLong();
        end = in.readLong();
        endStr = in.readString();
    }

    /**
     * There is nothing to fill here: missing numbers keep Java's default of 0, and endStr stays
     * null when its key is absent.
     */
    public void ensureDefaults() {

    }

    public long getBalance() {
        return balance;
    }

    public String getEndStr() {
        return endStr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(balance);
        parcel.writeLong(end);
        parcel.writeString(endStr);
    }

    public static final Creator<LeftMenuProfilePointVO> CREATOR = new Creator<LeftMenuProfilePointVO>() {
        @Override
        public LeftMenuProfilePointVO createFromParcel(Parcel in) {
            return new LeftMenuProfilePointVO(in);
        }

        @Override
        public LeftMenuProfilePointVO[] newArray(int size) {
            return new LeftMenuProfilePointVO[size];
        }
    };
}
