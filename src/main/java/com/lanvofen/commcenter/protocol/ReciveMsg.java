/*
 * OnLineManager reads headInfo's cid and serial number to acknowledge and route the body.
 */
package com.lanvofen.commcenter.protocol;

/**
 * 收到的一条消息：包头和解压后的消息体
 */
public class ReciveMsg {
    public Protocol.HeadInfo headInfo;
    public byte[] body;

    public ReciveMsg(Protocol.HeadInfo headInfo, byte[] body) {
        this.headInfo = headInfo;
        this.body = body;
    }
}
