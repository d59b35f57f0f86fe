/*
 * Carries the link part of the profile section in parcel form; with no fields, the parcel
 * constructor reads nothing, CREATOR builds empty objects, and newArray returns arrays filled with
 * nulls.
 */
package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;

/**
 * Link part of the profile section ("profile"."link") of getleftmenu.
 */
public class LeftMenuProfileLinkVO extends LeftMenuLinkVO {

    public LeftMenuProfileLinkVO() {
    }

    LeftMenuProfileLinkVO(Parcel in) {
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
