/*
 * A mutable holder whose one instance, kept in SymeZaUtil.userModel, is read and changed by both
 * CoreService and the screens. The constructor fixes the key and the type, and only the key can be
 * replaced later. The current position is written as a pair, while the old position is copied
 * field by field. The three V2 task texts are reset together only by clearV2Status.
 */
package com.symeza.symeza.cn_shdz_10058;

/**
 * The logged-in user: the login key, the user type, the last two positions and the state of the
 * current V2 task.
 */
public class UserModel {

    private String key;
    /**
     * There is no setter, so a different type needs a new UserModel, as the tests do. The tests
     * expect this value to be sent as the login's signType, so type 2 is sent as "2".
     */
    private int userType;
    /**
     * Positions read 0.0 until setMyLocation runs, so an unset position looks like latitude 0,
     * longitude 0.
     */
    private double myLatitude;
    private double myLongitude;
    /**
     * The tests expect the service to copy the current position into these fields once it accepts
     * a location update.
     */
    private double myOldLatitude;
    private double myOldLongitude;
    /**
     * The task fields are texts, not numbers: the tests expect a finished trip to store type "1"
     * and status "5", and a started one to store status "1".
     */
    private String v2TaskID;
    private String v2TaskType;
    private String v2TaskStatus;

    public UserModel(String key, int userType) {
        this.key = key;
        this.userType = userType;
    }

    public String getKey() {
        return key;
    }

    /**
     * The tests expect a refused or invalid key to become the empty text rather than null, so a
     * missing key is best checked with StringUtil.isEmpty.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public int getUserType() {
        return userType;
    }

    public double getMyLatitude() {
        return myLatitude;
    }

    public double getMyLongitude() {
        return myLongitude;
    }

    /**
     * Overwrites both coordinates in one call. The previous values are lost unless they were first
     * copied into the old pair.
     */
    public void setMyLocation(double latitude, double longitude) {
        myLatitude = latitude;
        myLongitude = longitude;
    }

    public double getMyOldLatitude() {
        return myOldLatitude;
    }

    public void setMyOldLatitude(double myOldLatitude) {
        this.myOldLatitude = myOldLatitude;
    }

    public double getMyOldLongitude() {
        return myOldLongitude;
    }

    public void setMyOldLongitude(double myOldLongitude) {
        this.myOldLongitude = myOldLongitude;
    }

    public String getV2TaskID() {
        return v2TaskID;
    }

    public void setV2TaskID(String v2TaskID) {
        this.v2TaskID = v2TaskID;
    }

    public String getV2TaskType() {
        return v2TaskType;
    }

    public void setV2TaskType(String v2TaskType) {
        this.v2TaskType = v2TaskType;
    }

    public String getV2TaskStatus() {
        return v2TaskStatus;
    }

    public void setV2TaskStatus(String v2TaskStatus) {
        this.v2TaskStatus = v2TaskStatus;
    }

    /**
     * Clears only the three task fields. The key, the type and both positions stay as they are.
     */
    public void clearV2Status() {
        v2TaskID = null;
        v2TaskType = null;
        v2TaskStatus = null;
    }
}
