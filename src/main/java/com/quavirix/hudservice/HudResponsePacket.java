/*
 * Parses a response frame: a 12-byte header whose multi-byte fields are little endian, followed by
 * the payload. The constructor decodes everything at once, the getters only read the stored
 * fields, and getData returns the payload only when the constructor copied one.
 */
package com.quavirix.hudservice;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HudResponsePacket {

    private static final String TAG = "ResponsePacket";

    short _id;
    HUD_CommandBYTE _cmd;
    byte _status;
    HUD_ErrorBYTE _err;
    byte _reserved;
    short _len;
    int _crc;
    ByteBuffer mData = null;

    public HudResponsePacket(byte[] data){
        // Inputs shorter than the header get fixed error values instead of being parsed, and mData
        // stays null, so getData returns null.
        if(data == null || data.length < 12){
            Log.e(TAG, "Not a valid response packet");
            _id = 0;
            _cmd = HUD_CommandBYTE.HC_ERROR;
            _status = (byte)0xff;
            _err = HUD_ErrorBYTE.HE_INVALID_PKT;
            _reserved = 0;
            _len = 0;
            _crc = 0;
            mData = null;
            return;
        }

        ByteBuffer bb = ByteBuffer.wrap(data);
        // Header layout: id at bytes 0-1, command 2, status 3, error 4, reserved 5, length 6-7,
        // CRC 8-11. A command byte not in HUD_CommandBYTE becomes null.
        _id = bb.order(ByteOrder.LITTLE_ENDIAN).getShort(0);
        _cmd = HUD_CommandBYTE.forValue(bb.get(2));
        _status = bb.get(3);
        _err = HUD_ErrorBYTE.forValue(bb.get(4));
        _reserved = bb.get(5);
        // As a signed short, a length above 32767 reads as negative and no payload is copied.
        _len = bb.order(ByteOrder.LITTLE_ENDIAN).getShort(6);
        _crc = bb.order(ByteOrder.LITTLE_ENDIAN).getInt(8);

        bb.position(12);

        // The payload is copied only if the declared length is positive and fits after the header;
        // for example, a 20-byte input allows at most 8.
        if((_len >0 ) && (_len <= data.length - 12)) {
            mData = ByteBuffer.allocate(_len);
            mData.put(data, 12, _len);
        }
    }


    //id of packet
	public short getID(){ return _id;}

    //command byte for packet type
    public HUD_CommandBYTE getCommand(){ return _cmd;}

    //status of the packet after processing
    public byte getSatus(){return _status;}

    //error type
    public HUD_ErrorBYTE getError(){ return _err;}

    //reserved byte
    public byte getReserved() {return _reserved;}

    //length of the packet data
    public short getDataLength() {return _len;}

    //crc of packet
    public int getCrc() {return _crc;}


    //Packet data, returned only if its length matches the data length
    public byte[] getData(){
        // This returns mData's backing array itself, not a copy.
        if((_len>0) && (mData!=null) && (mData.array().length == _len)) {
            return mData.array();
        }
        else {
            Log.e(TAG, "check mdata something is wrong");
            return null;
        }
    }
}
