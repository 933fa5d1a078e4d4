/*
 * Stores paired lights in table_light, one row per MAC address, and keeps each named position held
 * by at most one light. insertLight and updateLocation call removeOtherLights first. It
 * disconnects and deletes any other light at the target position before the row for the given
 * address is written. One writable database is opened in the constructor and shared by every
 * method until close.
 */
package com.telvitor.light_zhuoye.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvitor.light_zhuoye.constants.Constants;
import com.telvitor.light_zhuoye.entity.LightEntity;
import com.telvitor.light_zhuoye.util.BluetoothUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 单灯 数据库操作
 */
public class LightDB {
    private DBHelper dbHelper;
    private final String TABLE_NAME = "table_light";
    private SQLiteDatabase db;
    /**
     * Used only to disconnect lights that are removed from a position.
     */
    private BluetoothUtil mBluetoothUtil;
    private Context context;

    public LightDB(Context context) {
        this.context = context;
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
        mBluetoothUtil = BluetoothUtil.getInstance();
    }

    /**
     * Upsert keyed on device_mac. Any other light already at the location is first disconnected
     * and deleted. The table has no unique constraint on device_mac, so the lookup below is what
     * keeps one row per address.
     */
    public void insertLight(String name, String address, int location) {
        // 同位置灯不能设置为相同位置，将原设备移除
        removeOtherLights(address, location);

        // Exact match against NAME_LIST index 2: a name of "Car-Light" stores type 1, and any
        // other name, null included, stores 0.
        int deviceType = Constants.NAME_LIST.get(2).equals(name) ? 1 : 0;

        ContentValues values = new ContentValues();
        values.put("device_name", name);
        values.put("device_mac", address);
        values.put("device_location", location);
        values.put("device_type", deviceType);

        // 查询数据是否存在
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where device_mac = ?",
                new String[]{String.valueOf(address)});
        // 存在，更新
        if (cursor.moveToFirst()) {
            String[] args = {address};
            db.update(TABLE_NAME, values, "device_mac=?", args);
        }
        // 不存在，插入
        else {
            db.insert(TABLE_NAME, null, values);
        }
        cursor.close();
    }

    /**
     * Other occupants of targetLocation are removed before the move, so the moved light ends up
     * alone there; LOCATION_UNKNOWN has no occupants to remove. If address has no row, nothing is
     * updated, but the occupants are still removed.
     */
    public void updateLocation(String address, int targetLocation) {
        // 更新之前，看原来该位置是否有设备，如有，移除
        removeOtherLights(address, targetLocation);

        // 查询数据是否存在
        Cursor macCursor = db.rawQuery("select * from " + TABLE_NAME + " where device_mac = ?",
                new String[]{String.valueOf(address)});
        // 存在，更新
        if (macCursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("device_location", targetLocation);
            String[] args = {address};
            db.update(TABLE_NAME, values, "device_mac=?", args);
        }
        macCursor.close();
    }

    /**
     * Disconnects and deletes every light at location except address itself, so a light stored
     * again at its own location keeps its row. LOCATION_UNKNOWN has no occupants to remove.
     */
    private void removeOtherLights(String address, int location) {
        if (location != Constants.LOCATION_UNKNOWN) {
            // The location is an int placed straight into the SQL, so it needs no bound argument.
            Cursor locationCursor = db.rawQuery("select * from " + TABLE_NAME + " where device_location = " + location, null);
            while (locationCursor.moveToNext()) {
                String mac = locationCursor.getString(locationCursor.getColumnIndex("device_mac"));
                // Skipping the caller's own address keeps insertLight and updateLocation from
                // deleting the row they are about to write.
                if (mac.equals(address)) {
                    continue;
                }
                // Each evicted light is passed to BluetoothUtil.disconnect before deleteLight
                // removes its row.
                mBluetoothUtil.disconnect(mac);
                deleteLight(mac);
            }
            locationCursor.close();
        }
    }

    /**
     * Returns every row in table order; an empty table gives an empty list, not null.
     */
    public List<LightEntity> selectAllLight() {
        List<LightEntity> entityList = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
        while (cursor.moveToNext()) {
            LightEntity entity = new LightEntity();
            entity.setName(cursor.getString(cursor.getColumnIndex("device_name")));
            entity.setMac(cursor.getString(cursor.getColumnIndex("device_mac")));
            entity.setLocation(cursor.getInt(cursor.getColumnIndex("device_location")));
            entity.setType(cursor.getInt(cursor.getColumnIndex("device_type")));
            entityList.add(entity);
        }
        cursor.close();
        return entityList;
    }

    /**
     * Never returns null. With no row at the location the result is a new LightEntity with no
     * fields set. With several rows, which LOCATION_UNKNOWN allows, only the first is read.
     */
    public LightEntity selectLightByLocation(int location) {
        LightEntity entity = new LightEntity();
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where device_location = " + location, null);
        if (cursor.moveToFirst()) {
            entity.setName(cursor.getString(cursor.getColumnIndex("device_name")));
            entity.setMac(cursor.getString(cursor.getColumnIndex("device_mac")));
            entity.setLocation(cursor.getInt(cursor.getColumnIndex("device_location")));
            entity.setType(cursor.getInt(cursor.getColumnIndex("device_type")));
        }
        cursor.close();
        return entity;
    }

    /**
     * Read-only check: true when a light other than currentMac holds targetLocation, which is the
     * light insertLight or updateLocation would evict. Example: with A at LOCATION_TOP, (B, TOP)
     * gives true and (A, TOP) gives false.
     */
    public boolean isLocationExists(String currentMac, int targetLocation) {
        // 未知位置不做判断
        if (targetLocation == Constants.LOCATION_UNKNOWN) {
            return false;
        }

        String sql = "select * from " + TABLE_NAME + " where device_location = " + targetLocation +
                " and device_mac != ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(currentMac)});
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * True when at least one row has this address.
     */
    public boolean isLightExists(String macAddress) {
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where device_mac = ?",
                new String[]{String.valueOf(macAddress)});
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Removes every row with this address; an address with no row leaves the table unchanged.
     */
    public void deleteLight(String macAddress) {
        // 查询数据是否存在
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where device_mac = ?",
                new String[]{String.valueOf(macAddress)});
        // 存在，移除
        if (cursor.moveToFirst()) {
            String[] args = {macAddress};
            db.delete(TABLE_NAME, "device_mac=?", args);
        }
        cursor.close();
    }

    /**
     * Closes only the database handle; the instance must not be used afterwards.
     */
    public void close() {
        db.close();
    }
}
