/*
 * One menu entry parsed by Gson: id, icon URL, URL scheme, store URL, a new-item flag and a title.
 * The two setters let code change the id and the new flag after parsing. The entry is written to
 * and read from a Parcel in a fixed field order.
 */
package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MenuItemVO implements Parcelable, Serializable {

    @SerializedName("id")
    private String itemId;

    @SerializedName("icon_url")
    private String iconUrl;

    @SerializedName("urlscheme")
    private String urlScheme;

    @SerializedName("store_url")
    private String storeUrl;

    /**
     * Filled from the camel-case JSON key "isNew"; a missing key leaves it false.
     */
    @SerializedName("isNew")
    private boolean newItem;

    @SerializedName("title")
    private String title;

    public MenuItemVO() {

    }

    /**
     * The read order must match writeToParcel exactly, because Parcel values carry no names.
     */
    MenuItemVO(Parcel in) {
        itemId = in.readString();
        iconUrl = in.readString();
        urlScheme = in.readString();
        storeUrl = in.readString();
        // The flag travels as the int 1 or 0, and any value other than 1 reads as false.
        newItem = in.readInt() == 1;
        title = in.readString();
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setNewItem(boolean flag) {
        this.newItem = flag;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public boolean isNewItem() {
        return newItem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(itemId);
        parcel.writeString(iconUrl);
        parcel.writeString(urlScheme);
        parcel.writeString(storeUrl);
        parcel.writeInt(newItem ? 1 : 0);
        parcel.writeString(title);
    }

    public static final Creator<MenuItemVO> CREATOR = new Creator<MenuItemVO>() {
        @Override
        public MenuItemVO createFromParcel(Parcel in) {
            return new MenuItemVO(in);
        }

        @Override
        public MenuItemVO[] newArray(int size) {
            return new MenuItemVO[size];
        }
    };
}
