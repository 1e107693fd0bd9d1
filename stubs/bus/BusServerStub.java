package bus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Stands in for the bus server the comm center logs in to (a remote service not available here).
 * A TCP server on 127.0.0.1 at the port given at its start (0 = a free one). It splits the stream
 * at the 0x7e flags, undoes the escapes, checks the XOR check code and reads the head (cid,
 * attribute, 10-byte BCD identity, serial, sub-packet counts) and the zlib body. Every valid frame
 * but a general response is answered with 0x8001 (that frame's cid and serial, result 0); after the
 * last packet of a data upload (0x1102) it sends a data message 0x9101 naming the length and CRC32
 * of the data; after a logout (0x1003) it closes the link. It prints each frame it receives.
 * Run alone: java -cp target/test-classes bus.BusServerStub PORT
 */
public class BusServerStub implements Closeable {

    /** One frame as received. */
    public static class Frame {
        public int cid, serial, subCount, subNum;
        public String identity;
        public boolean checkOk;
        /** The unzipped body; for a data upload, the whole data on its last packet, else null. */
        public byte[] body;

        @Override
        public String toString() {
            return String.format("cid=0x%04x serial=%d identity=%s check=%s sub=%d/%d body=%s", cid, serial,
                    identity, checkOk ? "ok" : "BAD", subNum, subCount, body == null ? "-" : body.length + " bytes");
        }
    }

    public final List<Frame> received = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private short serial;

    public BusServerStub(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "bus-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                System.out.println("bus server: connected " + socket.getRemoteSocketAddress());
                serve(new BufferedInputStream(socket.getInputStream()), socket.getOutputStream());
                System.out.println("bus server: link closed");
            } catch (IOException e) {
                if (!server.isClosed()) System.out.println("bus server: " + e);
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        boolean inFrame = false;
        int b;
        while ((b = in.read()) != -1) {
            if (b != 0x7e) {
                if (inFrame) raw.write(b);
                continue;
            }
            if (raw.size() == 0) { // a start flag
                inFrame = true;
                continue;
            }
            Frame frame = decode(descape(raw.toByteArray()));
            raw.reset();
            inFrame = false;
            received.add(frame);
            System.out.println("bus server: received " + frame);
            if (!frame.checkOk || frame.cid == 0x0001) continue;
            byte[] answer = ByteBuffer.allocate(5).putShort((short) frame.cid).putShort((short) frame.serial).put((byte) 0).array();
            out.write(frame(0x8001, frame.identity, answer));
            if (frame.cid == 0x1102 && frame.body != null) {
                CRC32 crc = new CRC32();
                crc.update(frame.body);
                String text = String.format("received %d bytes, crc32 %08x", frame.body.length, crc.getValue());
                out.write(frame(0x9101, frame.identity, text.getBytes(StandardCharsets.UTF_8)));
            }
            out.flush();
            if (frame.cid == 0x1003) return;
        }
    }

    private Frame decode(byte[] content) {
        Frame f = new Frame();
        byte code = 0;
        for (int i = 0; i < content.length - 1; i++) code ^= content[i];
        f.checkOk = content.length >= 17 && code == content[content.length - 1];
        if (!f.checkOk) return f;
        ByteBuffer bb = ByteBuffer.wrap(content, 0, content.length - 1);
        f.cid = bb.getShort() & 0xffff;
        int attribute = bb.getShort();
        byte[] identity = new byte[10];
        bb.get(identity);
        StringBuilder sb = new StringBuilder();
        for (byte x : identity) sb.append(String.format("%02x", x));
        f.identity = sb.toString();
        f.serial = bb.getShort() & 0xffff;
        if ((attribute >> 13 & 1) == 1) {
            f.subCount = bb.getShort();
            f.subNum = bb.getShort();
        }
        byte[] body = new byte[attribute & 0x3ff];
        f.checkOk = bb.remaining() == body.length;
        if (!f.checkOk || body.length == 0) return f;
        bb.get(body);
        if (f.subCount == 0) {
            f.body = inflate(body);
            return f;
        }
        if (f.subNum == 1) upload.reset();
        upload.write(body, 0, body.length);
        if (f.subNum == f.subCount) f.body = inflate(upload.toByteArray());
        return f;
    }

    private byte[] frame(int cid, String identity, byte[] plain) {
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        byte[] buf = new byte[plain.length + 64];
        int len = deflater.deflate(buf);
        deflater.end();
        ByteBuffer bb = ByteBuffer.allocate(17 + len).putShort((short) cid).putShort((short) len);
        for (int i = 0; i < 10; i++) bb.put((byte) Integer.parseInt(identity.substring(2 * i, 2 * i + 2), 16));
        bb.putShort(serial++).put(buf, 0, len);
        byte code = 0;
        for (int i = 0; i < bb.position(); i++) code ^= bb.get(i);
        bb.put(code);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7e);
        for (byte x : bb.array()) {
            if (x == 0x7e || x == 0x7d) {
                out.write(0x7d);
                out.write(x == 0x7e ? 0x02 : 0x01);
            } else {
                out.write(x);
            }
        }
        out.write(0x7e);
        return out.toByteArray();
    }

    private static byte[] descape(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0x7d && i + 1 < data.length) out.write(data[++i] == 0x02 ? 0x7e : 0x7d);
            else out.write(data[i]);
        }
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] data) {
        try {
            Inflater inflater = new Inflater();
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && inflater.needsInput()) return null;
                out.write(buf, 0, n);
            }
            inflater.end();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        BusServerStub stub = new BusServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("bus server: listening on 127.0.0.1:" + stub.getPort());
        Thread.currentThread().join();
    }
}
