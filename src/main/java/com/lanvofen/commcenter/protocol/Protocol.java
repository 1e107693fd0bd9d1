/*
 * Builds and parses the framed binary packets exchanged with the server. Each outgoing message
 * writes its fields with SendPacketOper and compresses them with ZLib. It then passes the result
 * to createPacket with a HeadInfo from createHeader. createPacket writes the command id, attribute
 * word, BCD identity, serial number, an optional 4-byte piece word and the body, then appends a
 * check byte, escapes the whole and wraps it in 0x7e flags. decodeRecivePacket reverses this for
 * one incoming frame. Split messages go out as several frames, and incoming pieces are gathered
 * across calls in the shared mSubBody buffer until the last one arrives, so pieces must be fed in
 * order.
 */
package com.lanvofen.commcenter.protocol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvofen.commcenter.dataOperator.RecPacketOper;
import com.lanvofen.commcenter.dataOperator.SendPacketOper;
import com.lanvofen.commcenter.databuffer.ByteUtil;
import com.lanvofen.commcenter.service.Device;
import com.lanvofen.commcenter.service.LoginDataSource;
import com.lanvofen.commcenter.utils.BCDUtil;
import com.lanvofen.commcenter.utils.ByteUtils;
import com.lanvofen.commcenter.utils.ZLibUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Protocol implements ProtocolInterface {
    private static final String TAG = "Protocol";
    protected Context mContext;
    /**
     * 0x3ff = 1023 is the largest value the 10-bit body length field of the attribute word can
     * hold, so it is the largest body one frame can carry.
     */
    private static final int MAX_BODY_LENGTH = 0x3ff;
    /**
     * Holds received pieces of a split message between calls to decodeRecivePacket; it is cleared
     * when piece 1 arrives and again after the last piece is combined.
     */
    private final ByteArrayOutputStream mSubBody = new ByteArrayOutputStream();

    public Protocol(Context context){
        this.mContext = context;
    }


    public enum Encryption{
        RSA,
        NONE
    }
    public static final byte FLAG = 0x7e;
    public static final short CID_RESPONE_TO_SEREVER = 0x0001;
    public static final short CID_HEARTBEAT = 0x0002;
    public static final short CID_LOGOUT = 0x1003;
    public static final short CID_LOGIN = 0x1100;
    public static final short CID_DATA = 0x1102;
    public static final short CID_RESPONE_SERVER_TO_CLIENT =(short)0x8001;
    public static final short CID_DATA_SERVER_TO_CLIENT =(short)0x9101;

    /**
     * Header of one frame: cid (2 bytes), attribute (2), identity as BCD (10), serial number (2)
     * and, for split messages only, option (4), which gives the 16- and 20-byte head lengths
     * below.
     */
    public static class HeadInfo{
        public static final int MAX_HEADINFO_LENGTH = 20;
        public static final int MIN_HEADINFO_LENGTH = 16;
        public short cid;
        public short attribute;
        public String identity;
        public short serialNumber;
        /**
         * -1 means no piece word is written; otherwise decodeRecivePacket takes the high 16 bits
         * as the piece count and the low 16 bits as the piece number, e.g. piece 2 of 3 is
         * 0x00030002.
         */
        public int option = -1;

        /**
         * Set only by the splitting constructor or by needSub(); createPacket uses it to pick the
         * head length, so a header from the no-argument constructor counts as unsplit until
         * needSub() is called.
         */
        private boolean needSub = false;
        public HeadInfo(){

        }
        /**
         * A message is split only when the piece count is above 1; a count of 1 leaves option at
         * -1 and gives a 16-byte head. Each header takes a new serial from Increaser, so every
         * piece of a split message gets its own serial.
         */
        public HeadInfo(short cid, Encryption encryption, SubcontractOption subcontractOption, String identity){
            needSub = (subcontractOption.subCount>1);
            this.cid = cid;
            attribute = handleAttribute(encryption,subcontractOption.subLength,needSub);
            this.identity = identity;
            serialNumber = Increaser.increase();
            if(needSub){
                byte[] bytes = new byte[4];
                byte[] subCount = ByteUtils.shortToByte(subcontractOption.subCount);
                bytes[0] = subCount[0];
                bytes[1] = subCount[1];

                byte[] subNum = ByteUtils.shortToByte(subcontractOption.subNum);

                bytes[2] = subNum[0];
                bytes[3] = subNum[1];

                this.option = ByteUtils.bytesToInt(bytes);
            }
        }
        public int getHeadLength(){
            return getHeadLength(needSub);
        }

        // Bit string: 2 reserved bits, subpackage flag, encryption bits, body length bits
        private short handleAttribute(Encryption encryption, short subLength,boolean needSub){
            // The leading "00" keeps bit 15 clear, which Short.parseShort in base 2 needs, because
            // a 16-digit string starting with 1 exceeds Short.MAX_VALUE; getBodySize,
            // getEncryption and needSub read back bits 0–9, 10–12 and 13.
            String attributeStr;
            if(needSub){
                attributeStr = "00" + "1";
            }else{
                attributeStr = "00" + "0";
            }


            int encryptionFlag = 0;
            switch (encryption){
                case RSA:
                    encryptionFlag = 1;
                    break;
                case NONE:
                    encryptionFlag = 0;
                    break;
            }
            attributeStr += ByteUtil.getBitArr(encryptionFlag,0,2);

            // subLength must fit the 10-bit field; makeDataPacket keeps every piece at or below
            // MAX_BODY_LENGTH.
            attributeStr += ByteUtil.getBitArr(subLength,0 , 9);
            return Short.parseShort(attributeStr,2);
        }
        public Encryption getEncryption(){
            if(ByteUtil.readByte(attribute,10,12) == 1){
                return Encryption.RSA;
            }else{
                return Encryption.NONE;
            }

        }
        public int getBodySize(){
            // Body length of this frame alone, not of the whole split message.
            return ByteUtil.readByte(attribute,0,9);
        }

        public boolean needSub(){
            boolean needSub = false;
            // Reads bit 13 and also stores the result in the needSub field, so getHeadLength()
            // without arguments agrees with the parsed attribute afterwards.
            if(ByteUtil.readByte(attribute,13,13) == 1){
                needSub = true;
            }
            this.needSub = needSub;
            return needSub;
        }
        public int getHeadLength(boolean isSub){
            return isSub? MAX_HEADINFO_LENGTH : MIN_HEADINFO_LENGTH;
        }
    }

    public static class SubcontractOption{
        public short subCount;
        public short subNum;
        public short subLength;

        public SubcontractOption(short count, short num, short length){
            this.subCount = count;
            this.subNum = num;
            this.subLength = length;
        }

    }
    /**
     * With no size the body is empty, and with no piece numbers the message counts as piece 1 of
     * 1, so no option word is written; encryption is always NONE on this path.
     */
    protected HeadInfo createHeader(short cid, String identity){
        return createHeader(cid,(short)0,identity);
    }
    protected HeadInfo createHeader(short cid, short bodySize, String identity){
        return createHeader(cid,bodySize,(short)1,(short)1,identity);
    }
    protected HeadInfo createHeader(short cid, short bodySize, short subCount, short subNum, String identity){
        return new HeadInfo(cid,Encryption.NONE,new SubcontractOption(subCount,subNum,bodySize),identity);
    }
    protected byte[] createPacket(HeadInfo headInfo){
       return  createPacket(headInfo,null);
    }
    protected byte[] createPacket(HeadInfo headInfo, byte[] bodyBytes){
        int bodyLength = 0;
        if(bodyBytes != null){
            bodyLength = bodyBytes.length;
        }
        // The operator is sized to the exact unescaped content: head plus body, without the check
        // byte or flags.
        int length = headInfo.getHeadLength(headInfo.needSub) + bodyLength;
        SendPacketOper operator = new SendPacketOper(length);
        operator.write(headInfo.cid);
        operator.write(headInfo.attribute);
        byte[] identityBytes =BCDUtil.str2Bcd(headInfo.identity);
        Log.e(TAG,"sourceidentityStr:"+headInfo.identity);
        Log.e(TAG,"identityBytes:"+bytesToHexString(identityBytes));
        Log.e(TAG,"identityStr:"+BCDUtil.bcd2Str(identityBytes));
        operator.write(identityBytes);
        operator.write(headInfo.serialNumber);
        // The option word is written only for split headers, which makes the head 20 bytes instead
        // of 16.
        if(headInfo.option != -1){
            operator.write(headInfo.option);
        }
        if(bodyLength > 0){
            operator.write(bodyBytes);
        }
        byte[] allBytes = operator.getData();
        // The check byte covers all unescaped content before it; decodeRecivePacket recomputes it
        // over the same span.
        byte checkCode = ByteUtils.genCode(allBytes);
        byte[] end = new byte[allBytes.length + 1];
        System.arraycopy(allBytes,0,end,0,allBytes.length);
        end[end.length - 1] = checkCode;
        // Escaping happens after the check byte is appended, so the check byte is escaped too and
        // the frame can grow beyond content length + 3.
        end = ByteUtils.escape(end);
        // Two extra slots hold the leading and trailing FLAG.
        byte[] frame = new byte[end.length+2];
        frame[0] = FLAG;
        System.arraycopy(end,0,frame,1,frame.length-2);
        frame[frame.length-1] = FLAG;
        return frame;
    }

    /**
     * 创建登录包
     */
    @Override
    public byte[] makeLoginPacket(){
        SendPacketOper operator = new SendPacketOper(9);
        operator.write(Calendar.getInstance());

        // The login counter comes from Increaser; makeLogoutPacket reuses its last value through
        // getLastLoginIncrease, so a logout refers to the most recent login.
        byte increase = Increaser.increase_login();
        operator.write(increase);
        // The body is time stamp, login counter and connection type 0, compressed before framing.
        byte connectType = 0;
        operator.write(connectType);
        byte[] data = operator.getData();
        byte[] compressData = ZLibUtils.compress(data);
        HeadInfo headInfo = createHeader(CID_LOGIN,(short)compressData.length,getDeviceIdentfy());
        return createPacket(headInfo,compressData);
    }


    /**
     * 创建退出包
     */
    @Override
    public byte[] makeLogoutPacket() {
        SendPacketOper operator = new SendPacketOper(8);
        operator.write(Calendar.getInstance());
        byte increase = Increaser.getLastLoginIncrease();
        operator.write(increase);
        byte[] data = operator.getData();
        byte[] compressData = ZLibUtils.compress(data);
        HeadInfo headInfo = createHeader(CID_LOGOUT,(short)compressData.length,getDeviceIdentfy());
        return createPacket(headInfo,compressData);
    }


    /**
     * 创建心跳包
     */
    @Override
    public byte[] makeHeartbeatPacket(){
        // Heartbeats carry no body: body size 0, a 16-byte head and the check byte.
        HeadInfo headInfo = createHeader(CID_HEARTBEAT,getDeviceIdentfy());
        return createPacket(headInfo);
    }

    /**
     *  创建响应包
     * @param cid 回复的包的cid
     * @param serialNum 回复包的序列号
     * @param result 回复结果
     */
    @Override
    public byte[] makeResponsePacket(short cid,short serialNum,byte result) {
        // 5 bytes: the answered cid (2), its serial number (2) and the result (1).
        SendPacketOper operator = new SendPacketOper(5);
        operator.write(cid);
        operator.write(serialNum);
        operator.write(result);
        byte[] data = operator.getData();
        byte[] compressData = ZLibUtils.compress(data);
        HeadInfo headInfo = createHeader(CID_RESPONE_TO_SEREVER,(short)compressData.length,getDeviceIdentfy());
        return createPacket(headInfo,compressData);
    }

    /**
     * 生成数据包：数据压缩后按消息体最大长度(10位)分包
     */
    @Override
    public List<byte[]> makeDataPacket(List<ProtocolModel> models){
        List<byte[]> packetlist = new ArrayList<>();
        // All model data is joined before compressing, so the pieces split the compressed whole
        // rather than individual models.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ProtocolModel model : models) {
            out.write(model.data, 0, model.data.length);
        }
        byte[] compressData = ZLibUtils.compress(out.toByteArray());
        // Ceiling division, e.g. 2500 compressed bytes: (2500 + 1022) / 1023 = 3 pieces of 1023,
        // 1023 and 454 bytes.
        short subCount = (short) ((compressData.length + MAX_BODY_LENGTH - 1) / MAX_BODY_LENGTH);
        for (short subNum = 1; subNum <= subCount; subNum++) {
            int from = (subNum - 1) * MAX_BODY_LENGTH;
            byte[] body = Arrays.copyOfRange(compressData, from, Math.min(from + MAX_BODY_LENGTH, compressData.length));
            // Each piece header carries its own body length plus the count and its 1-based number;
            // a single piece yields an unsplit 16-byte header.
            HeadInfo headInfo = createHeader(CID_DATA, (short) body.length, subCount, subNum, getDeviceIdentfy());
            packetlist.add(createPacket(headInfo, body));
        }
       return packetlist;
    }

    /**
     * Uses the serial number of the logged-in device, or the fixed string "unknow" when there is
     * no device or its sn is empty; createPacket BCD-encodes the result into the identity field.
     */
    protected String getDeviceIdentfy() {
        Device device =  LoginDataSource.getInstance().getDevice();
        if(device == null){
            return "unknow";
        }
        if(TextUtils.isEmpty(device.sn)) return  "unknow";
        return device.sn;
    }
    /**
     * Lower-case hex, two digits per byte, e.g. {0x0A, (byte)0xFF} gives "0aff"; null or empty
     * input returns null rather than "".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
    /**
     * 解析收到的一帧（已还原转义，首尾为0x7e）：校验码不对或长度不符的帧丢弃；分包收齐后合并解压
     */
    @Override
    public List<ReciveMsg> decodeRecivePacket(byte[] datas) {
        List<ReciveMsg> msgs = new ArrayList<>();
        // The shortest frame is two flags, a 16-byte head and a check byte, i.e. 19 bytes;
        // anything shorter yields an empty list.
        if (datas == null || datas.length < HeadInfo.MIN_HEADINFO_LENGTH + 3) {
            return msgs;
        }
        // Drops the leading flag and the trailing check byte and flag, leaving the span the check
        // byte was computed over.
        byte[] content = Arrays.copyOfRange(datas, 1, datas.length - 2);
        if (ByteUtils.genCode(content) != datas[datas.length - 2]) {
            Log.e(TAG, "校验码错误，丢弃:" + bytesToHexString(datas));
            return msgs;
        }
        RecPacketOper reader = new RecPacketOper(content, content.length);
        HeadInfo headInfo = new HeadInfo();
        // Fields are read in the order createPacket writes them, with the identity taken as 10 BCD
        // bytes.
        headInfo.cid = (short) ByteUtils.bytesToInt(read(reader, 2));
        headInfo.attribute = (short) ByteUtils.bytesToInt(read(reader, 2));
        headInfo.identity = BCDUtil.bcd2Str(read(reader, 10));
        headInfo.serialNumber = (short) ByteUtils.bytesToInt(read(reader, 2));
        boolean isSub = headInfo.needSub();
        // Content must equal head plus the attribute's body size exactly, e.g. an unsplit frame
        // with a 30-byte body needs 16 + 30 = 46 content bytes.
        if (content.length != headInfo.getHeadLength(isSub) + headInfo.getBodySize()) {
            Log.e(TAG, "长度不符，丢弃:" + bytesToHexString(datas));
            return msgs;
        }
        if (isSub) {
            headInfo.option = ByteUtils.bytesToInt(read(reader, 4));
        }
        byte[] body = read(reader, headInfo.getBodySize());
        // Piece 1 clears mSubBody, and every piece is appended; nothing is returned until the
        // piece number reaches the count, and then the combined body is decompressed as one.
        if (isSub) {
            int subNum = headInfo.option & 0xffff;
            if (subNum == 1) {
                mSubBody.reset();
            }
            mSubBody.write(body, 0, body.length);
            if (subNum < (headInfo.option >>> 16)) {
                return msgs;
            }
            body = mSubBody.toByteArray();
            mSubBody.reset();
        }
        // An empty body is passed on without decompression; the list holds at most one message.
        msgs.add(new ReciveMsg(headInfo, body.length > 0 ? ZLibUtils.decompress(body) : body));
        return msgs;
    }

    /**
     * Reads exactly len bytes from the reader's current position, moving it forward for the next
     * field.
     */
    private static byte[] read(RecPacketOper reader, int len) {
        byte[] bytes = new byte[len];
        reader.readPacket(bytes, len);
        return bytes;
    }

}
