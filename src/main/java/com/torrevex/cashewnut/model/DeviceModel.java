/*
 * Data holder for one device: an id, a device id, a name, an OS string and a checked flag.
 */
package com.torrevex.cashewnut.model;

public class DeviceModel {
	private String id;
	private String deviceId;
	private String name;
	private String os;
	private boolean checked;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	/**
	 * Getter for checked; its name does not follow the isChecked pattern, so bean-style tools will
	 * not pair it with setChecked.
	 */
	public boolean ischeckedflag() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
