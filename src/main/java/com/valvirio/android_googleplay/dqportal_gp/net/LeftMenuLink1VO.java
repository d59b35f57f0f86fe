/*
 * Carries the link1 section in parcel form; having no fields, it reads nothing from the parcel,
 * and CREATOR just makes fresh empty objects, matching the base class writing nothing.
 */
package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;

/**
 * Primary link section ("link1") of getleftmenu.
 */
public class LeftMenuLink1VO extends LeftMenuLinkVO {

    public LeftMenuLink1VO() {
    }

    LeftMenuLink1VO(Parcel in) {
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
