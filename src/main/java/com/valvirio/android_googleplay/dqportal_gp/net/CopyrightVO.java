package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CopyrightVO implements Parcelable, Serializable {


    @SerializedName("copyright")
    private String copyright;


    /**
     * Reads the single string written by writeToParcel; if fields are added, both methods must
     * keep the same order.
     */
    CopyrightVO(Parcel in) {
        copyright = in.readString();
    }


    public String getCopyright() {
        return copyright;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(copyright);
    }

    public static final Creator<CopyrightVO> CREATOR = new Creator<CopyrightVO>() {
        @Override
        public CopyrightVO createFromParcel(Parcel in) {
            return new CopyrightVO(in);
        }

        @Override
        public CopyrightVO[] newArray(int size) {
            return new CopyrightVO[size];
        }
    };
}
