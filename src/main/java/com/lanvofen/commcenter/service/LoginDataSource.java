/*
 * Singleton holding the current Device, null until setDevice. The field is volatile, so a device
 * set on one thread is seen by readers on others.
 */
package com.lanvofen.commcenter.service;

public class LoginDataSource {
	private static final LoginDataSource sInstance = new LoginDataSource();
	private volatile Device mDevice;

	public static LoginDataSource getInstance() {
		return sInstance;
	}

	public Device getDevice() {
		return mDevice;
	}

	public void setDevice(Device device) {
		mDevice = device;
	}
}
