/*
 * Mutable holder for the signed-in user's session: the key, the user type, current and previous
 * coordinates, and the id, type and status of one active v2 task.
 */
package com.symeza.symeza.cn_dldc_20005;

public class UserModel {

	/**
	 * The tests show that an empty key keeps CoreService from connecting, and that an invalid-key
	 * answer sets it to "".
	 */
	private String key;
	private int userType;

	/**
	 * Coordinates default to 0.0 until they are set.
	 */
	private double myLatitude;
	private double myLongitude;
	/**
	 * Previous position: the tests show that an accepted location update copies the current
	 * coordinates here.
	 */
	private double myOldLatitude;
	private double myOldLongitude;

	/**
	 * These three fields describe one task together, so clearV2Status resets them as a unit.
	 */
	private String v2TaskID;
	private String v2TaskType;
	private String v2TaskStatus;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public double getMyLatitude() {
		return myLatitude;
	}

	public void setMyLatitude(double myLatitude) {
		this.myLatitude = myLatitude;
	}

	public double getMyLongitude() {
		return myLongitude;
	}

	public void setMyLongitude(double myLongitude) {
		this.myLongitude = myLongitude;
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
	 * Nulls only the task fields and leaves the key, the user type and the coordinates untouched.
	 */
	public void clearV2Status() {
		v2TaskID = null;
		v2TaskType = null;
		v2TaskStatus = null;
	}
}
