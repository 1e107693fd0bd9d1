/*
 * Singleton that streams a UI file to the band. startUpdate stores the data and announces its
 * length. After that, each writeNextData sends the chunk at the offset the band last reported
 * through setOffset. A new startUpdate replaces the shared state of any earlier one.
 */
package com.android.mltcode.blecorelib.bracelet.d3;

import com.android.mltcode.blecorelib.imp.CmdHandler;
import com.android.mltcode.blecorelib.pack.Packparser;

/**
 * 手环 UI 文件升级：0xC1 开始（文件长度），0xC2 按手环给的偏移分包发送，0xC4 结束
 */
public class UIupdate {

    private static final UIupdate uiUpdate = new UIupdate();

    private CmdHandler handler;
    private byte[] data;
    /**
     * Set through setPackMaxSize; it caps the data bytes per 0xC2 packet, not counting the 4-byte
     * offset, and starts at 0.
     */
    private int packMaxSize;
    private int offset;

    public static UIupdate getUiUpdate() {
        return uiUpdate;
    }

    public void startUpdate(CmdHandler handler, byte[] data) {
        this.handler = handler;
        this.data = data;
        setHeadLen();
        byte[] length = new byte[4];
        new Packparser(length).writeIntLH(data.length);
        ((CmdSender) handler.cmdSender).send(0xC1, length);
    }

    public void setPackMaxSize(int packMaxSize) {
        this.packMaxSize = packMaxSize;
    }

    /**
     * @return 手环已收到的百分比
     */
    public float setOffset(int offset) {
        this.offset = offset;
        // Example: offset 512 of a 2048-byte file gives 25.0; an empty file reports 100.
        return data.length == 0 ? 100f : offset * 100f / data.length;
    }

    public void writeNextData() {
        CmdSender sender = (CmdSender) handler.cmdSender;
        if (offset < data.length) {
            // The last chunk can be shorter: 100 bytes left with packMaxSize 180 sends 100.
            int size = Math.min(packMaxSize, data.length - offset);
            byte[] payload = new byte[4 + size];
            new Packparser(payload).writeIntLH(offset);
            System.arraycopy(data, offset, payload, 4, size);
            sender.send(0xC2, payload);
        } else {
            sender.send(0xC4, new byte[0]);
        }
    }

    public void setHeadLen() {
        offset = 0;
    }
}
