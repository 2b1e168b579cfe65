/*
 * Carries one audio clip's id, title, artist, file path and duration across intents as a
 * Parcelable. The write side and the read side must visit the fields in the same order.
 */
package com.zensavan.maker_screen.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A music clip from the device's audio, put on intents as a parcelable.
 */
public class BgmInfo implements Parcelable {
    public int id;
    public String name;
    public String artist;
    public String path;
    public int duration;

    public BgmInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: an int, three strings, then an int.
     */
    private BgmInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        artist = in.readString();
        path = in.readString();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(artist);
        out.writeString(path);
        out.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR by name to rebuild objects from a parcel.
     */
    public static final Creator<BgmInfo> CREATOR = new Creator<BgmInfo>() {
        @Override
        public BgmInfo createFromParcel(Parcel in) {
            return new BgmInfo(in);
        }

        @Override
        public BgmInfo[] newArray(int size) {
            return new BgmInfo[size];
        }
    };
}
