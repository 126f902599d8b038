package com.evnomex.saludconectadaplugin.util;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Locale;

public class ByteUtils {

    private static final String TAG = "ByteUtils";

    /**
     * Reads 7 bytes from offset: a 2-byte year in the byte order picked by isLittleEndian, then one byte
     * each for month, day, hour, minute and second. Needs at least offset + 7 bytes.
     */
    public static String parse7BytesAsDateString(byte[] bytes, int offset, boolean isLittleEndian) {
        byte[] tempbuf = new byte[2];
        System.arraycopy(bytes, offset, tempbuf, 0, 2);
        int year = parse2BytesAsInt(tempbuf, 0, isLittleEndian);
        byte month = bytes[offset + 2];
        byte day = bytes[offset + 3];
        byte hour = bytes[offset + 4];
        byte minute = bytes[offset + 5];
        byte seconds = bytes[offset + 6];
        return String.format(Locale.US,"%04d-%02d-%02d %02d:%02d:%02d",
                year, month, day, hour, minute, seconds);
    }

    public static int parse2BytesAsInt(byte[] bytes, int offset, boolean isLittleEndian) {
        ByteBuffer wrap = parseBytesAsByteBuffer(bytes, offset, isLittleEndian, 2);
        // getShort is signed, so values above 32767 come back negative.
        return wrap.getShort();
    }

    /**
     * isLittleEndian selects little-endian, otherwise big-endian. For example, bytes E8 07 read
     * little-endian give 0x07E8 = 2024.
     */
    private static ByteBuffer parseBytesAsByteBuffer(byte[] bytes, int offset, boolean isLittleEndian, int length) {
        byte[] tempbuf = new byte[length];
        System.arraycopy(bytes, offset, tempbuf, 0, length);
        ByteBuffer wrap = ByteBuffer.wrap(tempbuf);
        if (isLittleEndian) {
            wrap.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            wrap.order(ByteOrder.BIG_ENDIAN);
        }
        return wrap;
    }

    /**
     * Builds a 10-byte date-time buffer with the year low byte first. to[9] is never assigned and
     * stays 0.
     */
    public static byte[] getSysDateOnBytes() {
        byte[] to = new byte[10];
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        to[0] = (byte)year;
        to[1] = (byte)(year >> 8 & 0xff);
        to[2] = (byte)(calendar.get(Calendar.MONTH)+1);
        to[3] = (byte)calendar.get(Calendar.DAY_OF_MONTH);
        to[4] = (byte)calendar.get(Calendar.HOUR_OF_DAY);
        to[5] = (byte)calendar.get(Calendar.MINUTE);
        to[6] = (byte)calendar.get(Calendar.SECOND);
        // Calendar counts Sunday=1 to Saturday=7. Sunday gives (1+5)%7+1 = 7 and Monday gives
        // (2+5)%7+1 = 1.
        to[7] = (byte)(((calendar.get(Calendar.DAY_OF_WEEK)+5) % 7) + 1); //Set to 1 for Monday, 2 for Tuesday, 3 for Wednesday, 4 for Thursday, 5 for Friday, 6 for Saturday, and 7 for Sunday, and 0 for an invalid value.
        // Scales milliseconds to 1/256 s units: 500 ms gives 128, and 999 ms gives 255.
        to[8] = (byte) (calendar.get(Calendar.MILLISECOND) *256 / 1000);
        String message = String.format(Locale.US,
                "%04d-%02d-%02d %02d:%02d:%02d WeekOfDay:%d Fractions256:%d AdjustReason:0x%02x",
                year, to[2], to[3], to[4], to[5], to[6], to[7], to[8], to[9]);

        StringBuilder sb = new StringBuilder("");
        for (int i=0; i<10; i++){
            sb.append(String.format(Locale.US,"%02x ", to[i] ));
        }
        Log.i(TAG, "CTS Tx Time:"+message);
        Log.i(TAG, "CTS Tx Data:"+sb.toString());
        return to;
    }
}
