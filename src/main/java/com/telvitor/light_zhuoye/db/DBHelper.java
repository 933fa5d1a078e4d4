/*
 * Opens LIGHT_ZHUOYE.db at schema version 2. On first open it creates the light and scene tables
 * and seeds the preset scenes. LightDB and SceneDB each build their own instance.
 */
package com.telvitor.light_zhuoye.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvitor.light_zhuoye.constants.Constants;

/**
 * 数据库操作类
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        // Version 2; raising it makes SQLiteOpenHelper call onUpgrade on databases that already
        // exist.
        super(context, Constants.DB_NAME, null, 2);
    }

    /**
     * Runs only when the database does not exist yet. table_light is created with device_type
     * already in it, so a new install never needs onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建单灯表
        db.execSQL("CREATE table IF NOT EXISTS table_light (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_name TEXT, device_mac TEXT, nick_name TEXT, device_location INTEGER, device_type INTEGER)");
        // 创建场景表
        db.execSQL("CREATE table IF NOT EXISTS table_scene(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "scene_name TEXT, scene_id INTEGER, icon TEXT, color INTEGER, bright INTEGER, " +
                "color_list TEXT, change_style INTEGER, change_speed INTEGER)");
        // 增加预设场景
        insertMode(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reached only for a database created at an older version. The column is added with no
        // default, so rows that already exist get a null device_type.
        if (newVersion == 2) {
            // 为单灯表添加灯类型
            db.execSQL("alter table table_light add column device_type integer");
        }
    }

    private void insertMode(SQLiteDatabase db){
        for(int i=0; i<Constants.FIXED_SCENE_COUNT; i++){
            // For i = 0 this stores scene_name "0" with scene_id 1. With a count of 3 the rows get
            // scene_id 1, 2 and 3, all below 15, which is what SceneDB.selectFixedScene reads.
            db.execSQL("insert into table_scene(scene_name, icon, scene_id, color, bright) values(?,?,?,?,?)",new Object[]{String.valueOf(i), "icon", i+1, 0, 0});
        }
    }
}
