/*
 * Parcelable lighting scene holding a name, icon, single color, brightness, style, speed slider
 * value and a keyed color list. writeToParcel and CREATOR move the fields in the same order,
 * ending with the SparseArray; the selected flag is not parcelled and comes back false. getSpeed
 * turns slider progress into a step count and getColors flattens the SparseArray into an int
 * array. Equality compares _id only.
 */
package com.telvitor.light_zhuoye.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class SceneEntity implements Parcelable {
    public static final String PARCELABLE_KEY = "com.telvitor.ble_light.entity.SceneEntity.PARCELABLE_KEY";
    private static final String TAG = "SceneEntity";
    public static final Parcelable.Creator<SceneEntity> CREATOR = new Creator<SceneEntity>() {
        @Override
        public SceneEntity[] newArray(int size) {
            return new SceneEntity[size];
        }

        @Override
        public SceneEntity createFromParcel(Parcel source) {
            SceneEntity scene = new SceneEntity();
            scene._id = source.readInt();
            scene.name = source.readString();
            scene.scene_id = source.readInt();
            scene.icon = source.readString();
            scene.color = source.readInt();
            scene.bright = source.readInt();
            scene.mStyle = source.readInt();
            scene.speedProgress = source.readInt();

            // A null mColorArray is written as a negative size and read back as null, so getColors
            // can't be called on such a copy.
            scene.mColorArray = source.readSparseArray(SparseArray.class.getClassLoader());
            return scene;
        }
    };

    public SceneEntity() {
    }

    public SceneEntity(String name) {
        this.name = name;
    }

    /**
     * Starts at -1 until set_id is called; since equals compares only this, two scenes both still
     * at -1 are equal.
     */
    private int _id = -1;
    private String name;
    /**
     * UI selection state only; it is not written to the parcel.
     */
    private boolean selected;

    private int scene_id;

    private String icon;

    private int color;
    private int bright;

    private int mStyle;

    private int speedProgress;
    private SparseArray<Object> mColorArray;

    public int getSpeedProgress() {
        return speedProgress;
    }

    public void setSpeedProgress(int speedProgress) {
        this.speedProgress = speedProgress;
    }

    public int getSpeed() {
        // Rounds progress/10 up for positive values, and 0 also gives 1: 30 gives 3, 31 gives 4, 9
        // gives 1, 0 gives 1.
        if (speedProgress > 0 && speedProgress % 10 == 0) {
            return speedProgress / 10;
        }
        return speedProgress / 10 + 1;
    }

    public SparseArray<Object> getColorArray() {
        return mColorArray;
    }

    public void setColorArray(SparseArray<Object> mColorArray) {
        this.mColorArray = mColorArray;
    }

    /**
     * 获取颜色数组
     *
     * @return 颜色数组
     */
    public int[] getColors() {
        // Requires mColorArray to be set and every value to be an Integer, otherwise the cast or
        // unboxing throws. Entries come out in ascending key order with key gaps dropped: keys 1
        // and 4 give a two-element array, key 1's color first.
        int[] colorArray = new int[mColorArray.size()];
        for (int i = 0; i < colorArray.length; i++) {
            int key = mColorArray.keyAt(i);
            colorArray[i] = (Integer) mColorArray.get(key);
        }
        return colorArray;
    }

    public int getStyle() {
        return mStyle;
    }

    public void setStyle(int style) {
        this.mStyle = style;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int id) {
        this._id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getScene_id() {
        return scene_id;
    }

    public void setScene_id(int scene_id) {
        this.scene_id = scene_id;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getBright() {
        return bright;
    }

    public void setBright(int bright) {
        this.bright = bright;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SceneEntity) {
            SceneEntity temp = (SceneEntity) obj;
            // Compared by _id alone; name, colors and style are ignored.
            return temp.get_id() == this._id;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Icon, color, brightness and the color list are left out of this text.
        return "SceneEntity" +
                "[_id=" + _id +
                ",name=" + name +
                ",scene_id=" + scene_id +
                ",mStyle=" + mStyle +
                ",speedProgress=" + speedProgress +
                "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(name);
        dest.writeInt(scene_id);
        dest.writeString(icon);
        dest.writeInt(color);
        dest.writeInt(bright);
        dest.writeInt(mStyle);
        dest.writeInt(speedProgress);
        // Written last to match the final read in createFromParcel.
        dest.writeSparseArray(mColorArray);
    }
}
