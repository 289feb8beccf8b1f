/*
 * Pairs a device name with its address, one per picker row.
 */
package com.telvetor;

public class DeviceInfo {

	public String name;
	public String address;

	public DeviceInfo(String name, String address) {
		this.name = name;
		this.address = address;
	}
}
