/*
 * One upload item holding raw bytes, for makeDataPacket.
 */
package com.lanvofen.commcenter.protocol;

/**
 * 要上传的一条数据
 */
public class ProtocolModel {
    public byte[] data;

    public ProtocolModel(byte[] data) {
        this.data = data;
    }
}
