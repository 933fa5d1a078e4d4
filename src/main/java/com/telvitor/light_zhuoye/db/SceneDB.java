/*
 * Reads and writes scenes in table_scene and tells preset rows from custom ones by scene_id.
 * DBHelper seeds presets with scene_id 1 to 3, and insert always stores 15, so selectFixedScene
 * reads scene_id below 15 and selectCustomScene reads exactly 15. A scene's colours are a
 * SparseArray keyed by int. colorArr2String flattens it into color_list as "key#hex" pairs joined
 * by ';', and parseColors rebuilds it when a row is read. Apart from those two list queries, rows
 * are addressed by _id, and one writable database is shared until close.
 */
package com.telvitor.light_zhuoye.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.telvitor.light_zhuoye.entity.SceneEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景操作类
 */
public class SceneDB {
    private static final String TAG = "SceneDB";
    private DBHelper dbHelper;
    private SQLiteDatabase db;

    public SceneDB(Context context) {
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * 插入
     * @return 自增id
     */
    public int insert(SceneEntity entity) {
        // scene_id 15 marks the row as custom; icon, color and bright are left null. getColorArray
        // must not be null, because colorArr2String calls size() on it.
        db.execSQL("insert into table_scene(scene_name, scene_id, color_list, change_style, change_speed) values(?,?,?,?,?)",
                new Object[]{entity.getName(), 15, colorArr2String(entity.getColorArray()), entity.getStyle(),
                entity.getSpeedProgress()});
        // 查询id
        int result;
        // The last row in ascending _id order has the largest AUTOINCREMENT id and is taken as the
        // row just inserted. The result is -1 only if the table reads back empty.
        Cursor cursor = db.rawQuery("select * from table_scene order by _id asc", null);
        if (cursor.moveToLast()) {
            result = cursor.getInt(cursor.getColumnIndex("_id"));
        } else {
            result = -1;
            Log.e(TAG, "insertScene() - 未查询到刚刚插入的数据id");
        }
        cursor.close();
        return result;
    }

    /**
     * Rewrites the name, colours, style and speed of the row whose _id matches entity.get_id().
     * scene_id, icon, color and bright keep their values, and an id with no row updates nothing.
     */
    public void update(SceneEntity entity) {
        ContentValues values = new ContentValues();
        values.put("scene_name", entity.getName());
        values.put("color_list", colorArr2String(entity.getColorArray()));
        values.put("change_style", entity.getStyle());
        values.put("change_speed", entity.getSpeedProgress());

        db.update("table_scene", values, "_id = ?", new String[]{String.valueOf(entity.get_id())});
    }

    /**
     * Keyed on _id like updateSpeedProgress; an id with no row is a no-op.
     */
    public void updateBrightness(int id, int brightness) {
        ContentValues values = new ContentValues();
        values.put("bright", brightness);
        db.update("table_scene", values, "_id = ?", new String[]{id + ""});
    }

    public void updateSpeedProgress(int id, int progress) {
        ContentValues values = new ContentValues();
        values.put("change_speed", progress);
        db.update("table_scene", values, "_id = ?", new String[]{id + ""});
    }

    /**
     * Walks the keys in the SparseArray's ascending order. Example: {3 → 0xFF00FF00, 5 →
     * 0x000000FF} becomes "3#ff00ff00;5#000000ff". %08x writes a negative int as its unsigned
     * 32-bit hex, and an empty array gives an empty string. Each value must be a non-null Integer,
     * or the cast or unboxing throws.
     */
    private String colorArr2String(SparseArray<Object> colorArray) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = colorArray.size();
        for (int i = 0; i < size; i++) {
            int key = colorArray.keyAt(i);
            int color = (Integer) colorArray.get(key);
            stringBuilder.append(String.format("%d#%08x", key, color));
            if (i < size - 1) {
                stringBuilder.append(';');
            }
        }

        Log.e(TAG, "colorArr2String() - " + stringBuilder.toString());

        return stringBuilder.toString();
    }

    /**
     * Presets are sorted by scene_id. change_style and color_list are not read here, so those
     * entities keep their default style and colours.
     */
    public List<SceneEntity> selectFixedScene() {
        List<SceneEntity> sceneEntityList = new ArrayList<>();

        Cursor cursor = db.rawQuery("select * from table_scene where scene_id < 15 order by scene_id asc", null);
        while (cursor.moveToNext()) {
            SceneEntity entity = new SceneEntity();
            entity.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            entity.setName(cursor.getString(cursor.getColumnIndex("scene_name")));
            entity.setScene_id(cursor.getInt(cursor.getColumnIndex("scene_id")));
            entity.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            entity.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            entity.setBright(cursor.getInt(cursor.getColumnIndex("bright")));
            entity.setSpeedProgress(cursor.getInt(cursor.getColumnIndex("change_speed")));
            sceneEntityList.add(entity);
        }
        cursor.close();

        return sceneEntityList;
    }

    public List<SceneEntity> selectCustomScene() {
        List<SceneEntity> sceneEntityList = new ArrayList<>();
        // There is no order by clause, so the list follows the order SQLite returns. A null
        // color_list leaves the entity's colour array unset.
        Cursor cursor = db.rawQuery("select * from table_scene where scene_id = 15", null);
        while (cursor.moveToNext()) {
            SceneEntity entity = new SceneEntity();
            entity.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            entity.setName(cursor.getString(cursor.getColumnIndex("scene_name")));
            entity.setScene_id(cursor.getInt(cursor.getColumnIndex("scene_id")));
            entity.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            entity.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            entity.setBright(cursor.getInt(cursor.getColumnIndex("bright")));
            entity.setStyle(cursor.getInt(cursor.getColumnIndex("change_style")));
            entity.setSpeedProgress(cursor.getInt(cursor.getColumnIndex("change_speed")));
            String colorsStr = cursor.getString(cursor.getColumnIndex("color_list"));
            if (colorsStr != null) {
                entity.setColorArray(parseColors(colorsStr));
            }
            sceneEntityList.add(entity);
        }
        cursor.close();
        return sceneEntityList;
    }

    /**
     * Looks up by _id, not by the scene_id column. Logs and returns null when no row matches.
     */
    public SceneEntity selectScene(int sceneId) {
        SceneEntity entity = null;
        Cursor cursor = db.rawQuery("select * from table_scene where _id = " + sceneId, null);
        if (cursor.moveToFirst()) {
            entity = new SceneEntity();
            entity.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            entity.setName(cursor.getString(cursor.getColumnIndex("scene_name")));
            entity.setScene_id(cursor.getInt(cursor.getColumnIndex("scene_id")));
            entity.setStyle(cursor.getInt(cursor.getColumnIndex("change_style")));
            entity.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            entity.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            entity.setBright(cursor.getInt(cursor.getColumnIndex("bright")));
            entity.setStyle(cursor.getInt(cursor.getColumnIndex("change_style")));
            entity.setSpeedProgress(cursor.getInt(cursor.getColumnIndex("change_speed")));
            String colorsStr = cursor.getString(cursor.getColumnIndex("color_list"));
            if (colorsStr != null) {
                entity.setColorArray(parseColors(colorsStr));
            }
        } else {
            Log.e(TAG, "selectScene() - id[" + sceneId + "] is not exist");
        }
        cursor.close();
        return entity;
    }

    /**
     * Reverses colorArr2String.
     */
    private SparseArray<Object> parseColors(String colorsStr) {
        SparseArray<Object> colorArray = null;
        String[] colors = colorsStr.split(";");
        if (colors != null) {
            colorArray = new SparseArray<>();
            for (String color : colors) {
                // The key is everything before '#', so "12#ff00ff00" loads as key 12. An empty
                // colorsStr splits into one empty token, which holds no color.
                if (color.isEmpty()) {
                    continue;
                }
                int key = Integer.valueOf(color.substring(0, color.indexOf('#')));
                // The hex is parsed as a long and then narrowed to int, so "ff00ff00", which is
                // too large for an int parse, comes back as the negative int 0xFF00FF00, the value
                // that was saved. A token without '#' makes substring throw.
                int value = (int) Long.valueOf(color.substring(color.indexOf('#') + 1), 16).longValue();
                colorArray.put(key, value);
            }
        }
        return colorArray;
    }

    /**
     * Deletes by _id without checking scene_id, so preset rows can be removed as well.
     */
    public void delete(int id) {
        db.execSQL("delete from table_scene where _id = " + id);
    }

    /**
     * Closes both the database and the helper; the instance must not be used afterwards.
     */
    public void close() {
        db.close();
        dbHelper.close();
    }
}
