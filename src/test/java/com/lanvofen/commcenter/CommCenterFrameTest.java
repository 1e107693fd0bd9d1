/*
 * Unit checks for the framing layer of a binary protocol: escaping, the XOR check code, BCD,
 * big-endian ints, splitting data into sub-packets and joining them again, and the decoder that
 * cuts frames out of arbitrary reads. setUp registers a device whose serial becomes the identity
 * of every frame Protocol builds, so it must run before a Protocol is made.
 */
package com.lanvofen.commcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvofen.commcenter.databuffer.ByteUtil;
import com.lanvofen.commcenter.decoder.Decoder_808;
import com.lanvofen.commcenter.network.OnLineManager;
import com.lanvofen.commcenter.protocol.Protocol;
import com.lanvofen.commcenter.protocol.ProtocolModel;
import com.lanvofen.commcenter.protocol.ReciveMsg;
import com.lanvofen.commcenter.service.Device;
import com.lanvofen.commcenter.service.LoginDataSource;
import com.lanvofen.commcenter.utils.BCDUtil;
import com.lanvofen.commcenter.utils.ByteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CommCenterFrameTest {
    private Protocol protocol;

    @Before
    public void setUp() {
        Device device = new Device();
        // Twenty digits, ten BCD bytes; decoded messages must give it back unchanged.
        device.sn = "13800138000123456789";
        LoginDataSource.getInstance().setDevice(device);
        protocol = new Protocol(RuntimeEnvironment.getApplication());
    }

    @Test
    public void escapeAndDescape() {
        // Each 0x7e becomes 7d 02 and each 0x7d becomes 7d 01, so five bytes grow to eight.
        byte[] raw = {0x7e, 0x30, 0x7d, 0x7d, 0x02};
        byte[] escaped = ByteUtils.escape(raw);
        assertArrayEquals(new byte[]{0x7d, 0x02, 0x30, 0x7d, 0x01, 0x7d, 0x01, 0x02}, escaped);
        byte[] frame = new byte[escaped.length + 2];
        System.arraycopy(escaped, 0, frame, 1, escaped.length);
        frame[0] = frame[frame.length - 1] = 0x7e;
        // descape is given a whole frame, flags included, and leaves the outer 0x7e bytes in
        // place, so only the inside is compared with raw.
        byte[] back = ByteUtils.descape(frame);
        assertArrayEquals(raw, Arrays.copyOfRange(back, 1, back.length - 1));
        assertEquals(0x7e, back[0]);
        assertEquals(0x7e, back[back.length - 1]);
    }

    @Test
    public void checkCodeKeepsGoodFramesAndDropsBadOnes() {
        assertEquals((byte) (0x12 ^ 0x34 ^ 0xf0), ByteUtils.genCode(new byte[]{0x12, 0x34, (byte) 0xf0}));
        // makeResponsePacket returns an escaped frame, so it is descaped before decoding.
        byte[] frame = ByteUtils.descape(protocol.makeResponsePacket((short) 0x9101, (short) 513, (byte) 0));
        List<ReciveMsg> msgs = protocol.decodeRecivePacket(frame);
        assertEquals(1, msgs.size());
        assertEquals(Protocol.CID_RESPONE_TO_SEREVER, msgs.get(0).headInfo.cid);
        assertEquals("13800138000123456789", msgs.get(0).headInfo.identity);
        // Big-endian body: the answered id 0x9101, the serial 513 as 02 01, then the result byte
        // 0.
        assertArrayEquals(new byte[]{(byte) 0x91, 0x01, 0x02, 0x01, 0x00}, msgs.get(0).body);
        // Flipping one bit of the check code, second byte from the end, makes decoding return an
        // empty list rather than throw.
        frame[frame.length - 2] ^= 1;
        assertTrue(protocol.decodeRecivePacket(frame).isEmpty());
    }

    @Test
    public void bcd() {
        assertArrayEquals(new byte[]{0x13, (byte) 0x80, 0x01, 0x38, 0x00, 0x01, 0x23, 0x45, 0x67, (byte) 0x89},
                BCDUtil.str2Bcd("13800138000123456789"));
        // Eleven digits come back as twenty, filled with zeros on the left.
        assertEquals("00000000013800138000", BCDUtil.bcd2Str(BCDUtil.str2Bcd("13800138000")));
    }

    @Test
    public void fourBytesMakeAWholeInt() throws Exception {
        // The first byte is the most significant one.
        assertEquals(0x12345678, ByteUtil.bytesToInt(new byte[]{0x12, 0x34, 0x56, 0x78}));
    }

    @Test
    public void dataIsSplitIntoSubPacketsAndJoinedAgain() {
        List<byte[]> one = protocol.makeDataPacket(List.of(new ProtocolModel("abc".getBytes()), new ProtocolModel("def".getBytes())));
        assertEquals(1, one.size());
        ReciveMsg msg = protocol.decodeRecivePacket(ByteUtils.descape(one.get(0))).get(0);
        // A packet that was not split decodes with option -1, and the two models' bytes are joined
        // in order.
        assertEquals(-1, msg.headInfo.option);
        assertArrayEquals("abcdef".getBytes(), msg.body);

        // 2500 bytes need three packets; the decoder keeps the first two and returns nothing for
        // them, then gives the whole body with the last.
        byte[] data = new byte[2500];
        new Random(3).nextBytes(data);
        List<byte[]> packets = protocol.makeDataPacket(List.of(new ProtocolModel(data)));
        assertEquals(3, packets.size());
        for (int i = 0; i < packets.size(); i++) {
            List<ReciveMsg> msgs = protocol.decodeRecivePacket(ByteUtils.descape(packets.get(i)));
            if (i < 2) {
                assertTrue(msgs.isEmpty());
                continue;
            }
            Protocol.HeadInfo head = msgs.get(0).headInfo;
            assertEquals(Protocol.CID_DATA, head.cid);
            // For the last of three packets option holds 3 in both its high and its low 16 bits.
            assertEquals((3 << 16) | 3, head.option);
            assertArrayEquals(data, msgs.get(0).body);
        }
    }

    @Test
    public void brokenFrames() {
        List<byte[]> frames = new ArrayList<>();
        Decoder_808 decoder = new Decoder_808(new OnLineManager(RuntimeEnvironment.getApplication(), "127.0.0.1", 0) {
            @Override
            public void onTransactData(byte[] data) {
                // Captures each frame the decoder hands on instead of processing it.
                frames.add(data);
            }
        });
        // Message id 0x7e7d is made of the two values that need escaping, so this frame tests
        // escaping inside the body.
        byte[] a = protocol.makeResponsePacket((short) 0x7e7d, (short) 1, (byte) 0);
        byte[] b = protocol.makeHeartbeatPacket();
        // split in three reads, the first one short, with noise before the first flag
        byte[] stream = new byte[a.length + b.length + 2];
        stream[0] = 0x11;
        stream[1] = 0x22;
        System.arraycopy(a, 0, stream, 2, a.length);
        System.arraycopy(b, 0, stream, 2 + a.length, b.length);
        // decode takes a buffer and a count; the calls cover bytes 0 to 9, 10 to 29 and the rest,
        // so a frame's bytes may arrive over several calls.
        decoder.decode(stream, 10);
        decoder.decode(Arrays.copyOfRange(stream, 10, 30), 20);
        decoder.decode(Arrays.copyOfRange(stream, 30, stream.length), stream.length - 30);
        assertEquals(2, frames.size());
        // Frames are handed on already descaped, flags included.
        assertArrayEquals(ByteUtils.descape(a), frames.get(0));
        assertArrayEquals(ByteUtils.descape(b), frames.get(1));
        assertEquals(1, protocol.decodeRecivePacket(frames.get(0)).size());

        // one body byte short, with a check code that fits what is left
        byte[] content = Arrays.copyOfRange(frames.get(0), 1, frames.get(0).length - 3);
        byte[] broken = new byte[content.length + 3];
        System.arraycopy(content, 0, broken, 1, content.length);
        broken[0] = broken[broken.length - 1] = 0x7e;
        broken[broken.length - 2] = ByteUtils.genCode(content);
        assertTrue(protocol.decodeRecivePacket(broken).isEmpty());
    }
}
