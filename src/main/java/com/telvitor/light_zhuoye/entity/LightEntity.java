package com.telvitor.light_zhuoye.entity;

/**
 * 灯设备，对应 table_light 的一行
 */
public class LightEntity {
    private String name;
    private String mac;
    /**
     * 0 top, 1 bottom, 2 left, 3 right (Constants.LOCATION_*)
     */
    private int location;
    /**
     * 0 old lights (B8 frames), 1 new lights (DataNew frames)
     */
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
