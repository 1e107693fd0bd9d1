/*
 * Packet contract: builds login, logout, heartbeat, response and data packets, and splits received
 * bytes into ReciveMsg entries.
 */
package com.lanvofen.commcenter.protocol;

import java.util.List;

public interface ProtocolInterface {
    byte[] makeLoginPacket();

    byte[] makeLogoutPacket();

    byte[] makeHeartbeatPacket();

    byte[] makeResponsePacket(short cid, short serialNum, byte result);

    List<byte[]> makeDataPacket(List<ProtocolModel> models);

    List<ReciveMsg> decodeRecivePacket(byte[] datas);
}
