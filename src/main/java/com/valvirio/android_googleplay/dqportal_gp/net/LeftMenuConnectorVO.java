/*
 * Top-level result of the left-menu request: a login flag plus app, link, profile and second-link
 * sections, each a nested value object. After parsing, ensureDefaults fills absent sections with
 * empty instances and then calls ensureDefaults on each, so none of the four sections is null
 * afterwards. Parcel writing and reading follow one fixed field order.
 */
package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LeftMenuConnectorVO implements Parcelable, Serializable {

    @SerializedName("is_logined")
    private String loginStatus;

    @SerializedName("app")
    private LeftMenuAppVO app;

    @SerializedName("link1")
    private LeftMenuLink1VO primaryLink;

    @SerializedName("profile")
    private LeftMenuProfileVO profile;

    @SerializedName("link2")
    private LeftMenuLink2VO secondaryLink;

    public LeftMenuConnectorVO() {
    }

    /**
     * The read order must mirror writeToParcel, and each section is recreated with this class's
     * loader.
     */
    LeftMenuConnectorVO(Parcel in) {
        loginStatus = in.readString();
        app = in.readParcelable(getClass().getClassLoader());
        primaryLink = in.readParcelable(getClass().getClassLoader());
        profile = in.readParcelable(getClass().getClassLoader());
        secondaryLink = in.readParcelable(getClass().getClassLoader());
    }

    public void ensureDefaults() {
        if (app == null) {
            app = new LeftMenuAppVO();
        }
        if (primaryLink == null) {
            primaryLink = new LeftMenuLink1VO();
        }
        if (profile == null) {
            profile = new LeftMenuProfileVO();
        }
        if (secondaryLink == null) {
            secondaryLink = new LeftMenuLink2VO();
        }
        // These calls come after the null checks, so each one has an object to work on, and they
        // pass defaults down to the nested lists and balance records.
        app.ensureDefaults();
        primaryLink.ensureDefaults();
        profile.ensureDefaults();
        secondaryLink.ensureDefaults();
    }

    /**
     * Only the exact text "true" counts as logged in, so "1", "TRUE" or a missing key all read as
     * false.
     */
    public boolean isLoggedIn() {
        return "true".equals(loginStatus);
    }

    public LeftMenuAppVO getApp() {
        return app;
    }

    public LeftMenuLink1VO getPrimaryLink() {
        return primaryLink;
    }

    public LeftMenuProfileVO getProfile() {
        return profile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(loginStatus);
        parcel.writeParcelable(app, i);
        parcel.writeParcelable(primaryLink, i);
        parcel.writeParcelable(profile, i);
        parcel.writeParcelable(secondaryLink, i);
    }

    public static final Creator<LeftMenuConnectorVO> CREATOR = new Creator<LeftMenuConnectorVO>() {
        @Override
        public LeftMenuConnectorVO createFromParcel(Parcel in) {
            return new LeftMenuConnectorVO(in);
        }

        @Override
        public LeftMenuConnectorVO[] newArray(int size) {
            return new LeftMenuConnectorVO[size];
        }
    };

    public LeftMenuLink2VO getSecondaryLink() {
        return secondaryLink;
    }
}
