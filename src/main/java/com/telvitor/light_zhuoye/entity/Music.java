/*
 * Parcelable audio track record with constants for play modes and for the audio-data state kept in
 * dummy. Fields go through the parcel in one fixed order, _id, artist, data, title, duration,
 * dummy, which createFromParcel must mirror; album_id is not parcelled and comes back as 0.
 */
package com.telvitor.light_zhuoye.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Music implements Parcelable {
    public static final String PARCELABLE_KEY = "com.telvitor.light_zhuoye.entity.Music.PARCELABLE_KEY";
    public static final int PLAY_LOOPING = 1;
    public static final int PLAY_RANDOM = 2;
    public static final int PLAY_SINGLE = 3;
    /**
     * Values for dummy; -1 is also its initial value, so a new Music starts as not yet played.
     */
    public static final int DUMMY_NOT_YET_PLAYED = -1;
    public static final int DUMMY_CANNOT_OBTAIN_AUDIO_DATA = 0;
    public static final int DUMMY_CAN_OBTAIN_AUDIO_DATA = 1;


    public static Parcelable.Creator<Music> CREATOR = new Parcelable.Creator<Music>() {

        @Override
        public Music createFromParcel(Parcel source) {
            Music music = new Music();
            music._id = source.readInt();
            music.artist = source.readString();
            music.data = source.readString();
            music.title = source.readString();
            music.duration = source.readInt();
            music.dummy = source.readInt();
            return music;
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(artist);
        dest.writeString(data);
        dest.writeString(title);
        dest.writeInt(duration);
        dest.writeInt(dummy);
    }


    public int _id;
    public String artist;
    public String data;
    public String title;
    public int duration;
    public int album_id;

    public int dummy = -1;

    @Override
    public boolean equals(Object obj) {
        // Tracks are equal when _id matches, regardless of title, path or other fields.
        if (obj instanceof Music) {
            return ((Music) obj)._id == _id;
        }
        return false;
    }

}
