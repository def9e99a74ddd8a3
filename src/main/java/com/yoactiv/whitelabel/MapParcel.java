/*
 * Carries a String-to-String map through a Parcel: writeToParcel writes the entry count, then each
 * key followed by its value, and the Parcel constructor, reached through CREATOR, reads that count
 * and the pairs back in the same order into a new HashMap.
 */
package com.yoactiv.whitelabel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A push payload that travels with an alarm's Intent and survives its parceling.
 */
public class MapParcel implements Parcelable {

    private final Map<String, String> map;

    public MapParcel(Map<String, String> map) {
        // Holds the given map itself rather than a copy, so changes made to it before parceling
        // are what get written.
        this.map = map;
    }

    protected MapParcel(Parcel in) {
        map = new HashMap<String, String>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            map.put(in.readString(), in.readString());
        }
    }

    public Map<String, String> getMap() {
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Creator<MapParcel> CREATOR = new Creator<MapParcel>() {
        @Override
        public MapParcel createFromParcel(Parcel in) {
            return new MapParcel(in);
        }

        @Override
        public MapParcel[] newArray(int size) {
            return new MapParcel[size];
        }
    };
}
