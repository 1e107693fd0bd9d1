/*
 * Mutable device record whose sn is a public field set directly.
 */
package com.lanvofen.commcenter.service;

/**
 * 登录的设备，sn为设备标识（协议头中的BCD码）
 */
public class Device {
	public String sn;
}
