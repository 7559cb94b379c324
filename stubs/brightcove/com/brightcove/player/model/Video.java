// Stand-in: a video of the Brightcove catalog, its properties as the catalog lists them.
package com.brightcove.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Parcels only its properties map in this stub, unlike the SDK's Video, which also carries its
 * source collections and cue points.
 */
public class Video implements Parcelable {

    public static class Fields {
        public static final String DURATION = "duration";
        public static final String CUSTOM_FIELDS = "custom_fields";
    }

    private final Map<String, Object> properties;

    public Video(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public int getIntegerProperty(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeMap(properties);
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            Map<String, Object> properties = new HashMap<>();
            in.readMap(properties, Video.class.getClassLoader());
            return new Video(properties);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
