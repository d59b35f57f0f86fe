/*
 * Carries the link2 section in parcel form; as it has no fields, its parcel constructor reads
 * nothing and CREATOR just builds empty objects, in step with the base writing nothing.
 */
package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;

/**
 * Secondary link section ("link2") of getleftmenu.
 */
public class LeftMenuLink2VO extends LeftMenuLinkVO {

    public LeftMenuLink2VO() {
    }

    LeftMenuLink2VO(Parcel in) {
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
