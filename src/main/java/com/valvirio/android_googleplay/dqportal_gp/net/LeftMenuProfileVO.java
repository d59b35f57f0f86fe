/*
 * Profile section of the menu reply: a nickname, two balance records of one shared type for point
 * and ticket, and a link object. ensureDefaults creates any missing nested object and then asks
 * each to fill its own defaults, so afterwards only nickname can still be null. Parcel writing and
 * reading follow the same field order.
 */
package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LeftMenuProfileVO implements Parcelable, Serializable {

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("point")
    private LeftMenuProfilePointVO point;

    @SerializedName("ticket")
    private LeftMenuProfilePointVO ticket;

    @SerializedName("link")
    private LeftMenuProfileLinkVO link;

    public LeftMenuProfileVO() {
    }

    /**
     * Nested objects are read with this class's loader, and one written as null comes back null.
     */
    LeftMenuProfileVO(Parcel in) {
        nickname = in.readString();
        point = in.readParcelable(getClass().getClassLoader());
        ticket = in.readParcelable(getClass().getClassLoader());
        link = in.readParcelable(getClass().getClassLoader());
    }

    /**
     * LeftMenuConnectorVO calls this, and the nested calls run after the null checks so none of
     * them sees null.
     */
    public void ensureDefaults() {
        if (point == null) {
            point = new LeftMenuProfilePointVO();
        }
        if (ticket == null) {
            ticket = new LeftMenuProfilePointVO();
        }
        if (link == null) {
            link = new LeftMenuProfileLinkVO();
        }
        point.ensureDefaults();
        ticket.ensureDefaults();
        link.ensureDefaults();
    }

    public String getNickname() {
        return nickname;
    }

    public LeftMenuProfilePointVO getPoint() {
        return point;
    }

    public LeftMenuProfilePointVO getTicket() {
        return ticket;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(nickname);
        parcel.writeParcelable(point, i);
        parcel.writeParcelable(ticket, i);
        parcel.writeParcelable(link, i);
    }

    public static final Creator<LeftMenuProfileVO> CREATOR = new Creator<LeftMenuProfileVO>() {
        @Override
        public LeftMenuProfileVO createFromParcel(Parcel in) {
            return new LeftMenuProfileVO(in);
        }

        @Override
        public LeftMenuProfileVO[] newArray(int size) {
            return new LeftMenuProfileVO[size];
        }
    };

    public LeftMenuProfileLinkVO getLink() {
        return link;
    }
}
