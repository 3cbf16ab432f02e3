package com.quavirix.hudservice;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Header layout: byte 0 start, byte 1 control, bytes 2-3 packet length, bytes 4-7 data length,
 * bytes 8-11 CRC, then user data.
 */
public class HudPacket {

    private static final String TAG = "HUD_BASE_PACKET";
    HUD_StartBYTE _start;          //start byte denoting type of packet
    HUD_ControlBYTE _ctrl;               //ctrl byte denoting auth type of packet
    short _packet_len;          //length of packet
    int _data_len;              //length of the user data
    int _data_crc;              //CRC of the data
    ByteBuffer mData = null;    //user data

    //empty constructor
    public HudPacket(){

    }

    //constructor with the data, parses a 12 byte little endian header followed by the user data
    public HudPacket(byte[] data){
        // Short or null input gets error markers and no data, so getData later returns null.
        if(data == null || data.length < 12){
            Log.e(TAG, "Not a valid Base packet");
            _start = HUD_StartBYTE.SB_ERROR;
            _ctrl = HUD_ControlBYTE.CB_ERROR;
            _packet_len = 0;
            _data_len = 0;
            _data_crc = 0;
            mData = null;
            return;
        }

        ByteBuffer bb = ByteBuffer.wrap(data);
        // forValue may give null for an unlisted start or control byte.
        _start = HUD_StartBYTE.forValue(bb.get(0));
        _ctrl = HUD_ControlBYTE.forValue(bb.get(1));
        // order() switches bb itself. The single-byte reads above do not depend on byte order.
        _packet_len = bb.order(ByteOrder.LITTLE_ENDIAN).getShort(2);
        _data_len = bb.order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        _data_crc = bb.order(ByteOrder.LITTLE_ENDIAN).getInt(8);

        bb.position(12);
        // Data is copied only when the packet length is 1..500 and the declared data length fits
        // after the header. Otherwise the parsed header fields are kept and mData stays null.
        // Example: a 30-byte array with data length 10 copies bytes 12..21.
        if((_packet_len >0 ) && (_packet_len <= 500)
                && (_data_len >= 0) && (_data_len <= data.length - 12)) {
            mData = ByteBuffer.allocate(_data_len);
            mData.put(data, 12, _data_len);
        }
    }

    //length of packet
    public short getPacketLen(){
        return _packet_len;
    }

    //start byte denoting type of packet
    public HUD_StartBYTE getStartCommandByte(){
        return _start;
    }

    //start byte denoting type of packet
    public void setStartCommandByte(HUD_StartBYTE start){
        _start = start;
    }

    //ctrl byte denoting auth type of packet
    public HUD_ControlBYTE getControlByte(){return _ctrl;}

    //ctrl byte denoting auth type of packet
    public void setControlByte(HUD_ControlBYTE ctrl){
        _ctrl = ctrl;
    }

    //length of packet
    public short getPacketDataLength(){
        return _packet_len;
    }
    //length of packet
    public void setPacketDataLength(short packet_len){
        _packet_len=packet_len;
    }

    //length of the user data
    public int getDataLength(){
        return _data_len;
    }

    //length of the user data
    public void setDataLength(int data_len){
        _data_len=data_len;
    }

    //CRC of the data
    public int getCrc(){
        return _data_crc;
    }

    //CRC of the data
    public void setCrc(int crc){
        _data_crc=crc;
    }


    //User data, at most 500 bytes; also sets the user data length
    public void setData(byte[] data) throws IllegalAccessException {
        // A null array throws NullPointerException. This does not set the packet length, so
        // getData needs a matching setPacketDataLength.
        if(data.length > 500)
            throw new  IllegalAccessException("Invalid Packet Size > 500");

        ByteBuffer bb = ByteBuffer.allocate(data.length);
        mData = bb;
        _data_len = data.length;
        mData.put(data);
    }


    //User data, returned only if its length matches the packet length
    public byte[] getData(){
        // This compares against the packet length, not the data length. A parsed packet with
        // packet length 20 and data length 16 returns null. The backing array itself is returned.
        if((_packet_len >0 ) && (mData!=null) && (mData.array().length == _packet_len)) {
            return mData.array();
        }
        else {
            Log.e(TAG, "check mdata something is wrong");
            return null;
        }
    }


}
