/*
 * Holds three lists of MenuItemVO that Gson reads from the "pickup", "new" and "list" keys.
 * ensureDefaults replaces absent lists with empty ones, and the Parcel methods write and read the
 * three lists in one fixed order.
 */
package com.valvirio.android_googleplay.dqportal_gp.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class LeftMenuAppVO implements Parcelable, Serializable {

    @SerializedName("pickup")
    private ArrayList<MenuItemVO> pickupItems;

    @SerializedName("new")
    private ArrayList<MenuItemVO> newItems;

    @SerializedName("list")
    private ArrayList<MenuItemVO> listItems;

    public LeftMenuAppVO() {
    }

    /**
     * Reads the lists in the order writeToParcel wrote them, and a list written as null comes back
     * null. This class's loader is used to recreate the MenuItemVO elements.
     */
    LeftMenuAppVO(Parcel in) {
        pickupItems = in.readArrayList(getClass().getClassLoader());
        newItems = in.readArrayList(getClass().getClassLoader());
        listItems = in.readArrayList(getClass().getClassLoader());
    }

    /**
     * Gson leaves a field null when its key is missing, so this gives callers empty lists to
     * iterate without null checks.
     */
    public void ensureDefaults() {
        if (pickupItems == null) {
            pickupItems = new ArrayList<>();
        }
        if (newItems == null) {
            newItems = new ArrayList<>();
        }
        if (listItems == null) {
            listItems = new ArrayList<>();
        }
    }

    public ArrayList<MenuItemVO> getPickupItems() {
        return pickupItems;
    }

    public ArrayList<MenuItemVO> getNewItems() {
        return newItems;
    }

    public ArrayList<MenuItemVO> getListItems() {
        return listItems;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Each list is flattened to an Object array, and null is written as null so the reader
        // gets the same shape back.
        parcel.writeArray(pickupItems != null ? pickupItems.toArray() : null);
        parcel.writeArray(newItems != null ? newItems.toArray() : null);
        parcel.writeArray(listItems != null ? listItems.toArray() : null);
    }

    public static final Creator<LeftMenuAppVO> CREATOR = new Creator<LeftMenuAppVO>() {
        @Override
        public LeftMenuAppVO createFromParcel(Parcel in) {
            return new LeftMenuAppVO(in);
        }

        @Override
        public LeftMenuAppVO[] newArray(int size) {
            return new LeftMenuAppVO[size];
        }
    };
}
