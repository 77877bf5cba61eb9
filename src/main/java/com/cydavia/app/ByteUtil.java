/*
 * Converts between bytes and hex text or big-endian integers. The hex writer calls findHex once
 * per nibble, and the other helpers are independent static conversions.
 */
package com.cydavia.app;

public class ByteUtil {

    /**
     * 字节传化成16进制
     */
    public static String byteToString(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking before the shift keeps the high nibble in 0..15 even for negative bytes, so
            // 0xAB gives 'A' then 'B' and is printed as "AB ".
            byte high = (byte)((bytes[i] & 0xF0)>>4);
            byte low = (byte)(bytes[i] & 0x0F);
            buffer.append(findHex(high));
            buffer.append(findHex(low));
            buffer.append(" ");
        }
        return buffer.toString();
    }

    public static char findHex(byte b) {
        int t = Byte.valueOf(b).intValue();
        // A negative value is moved up by 16, so -4 becomes 12 and prints 'C'.
        t = t < 0 ? t + 16 : t;

        if ((0 <= t) && (t <= 9)) {
            return (char)(t + '0');
        }

        return (char)(t - 10 + 'A');
    }

    /**
     * 将short转化byte[]
     */
    public static byte[] shortToBytes(Short n) {
        byte[] b = new byte[2];
        b[0] = (byte) ((n.shortValue() >> 8) & 0xff);
        b[1] = (byte) (n.shortValue() & 0xff);
        return b;
    }
    /**
     * int转字节
     */
    public static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n >> 24);
        b[1] = (byte) (n >> 16);
        b[2] = (byte) (n >> 8);
        b[3] = (byte) (n);
        return b;
    }

    /**
     * 四个字节按大端顺序转int
     */
    public static int bytesToInt(byte b1, byte b2, byte b3,byte b4) {
        byte[] bytes = new byte[4];
        bytes[0] = b1;
        bytes[1] = b2;
        bytes[2] = b3;
        bytes[3] = b4;
        int out = 0;
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            // Each byte is masked to 0..255 before shifting, so 0x00, 0x00, 0x01, 0x02 gives 258.
            out += (bytes[i] & 0x000000FF) << shift;
        }
        return out;
    }
    public static int bytesToShort(byte b1, byte b2) {
        // Only b2 is masked, and the short cast keeps the sign, so 0xFF, 0xFE gives -2.
        return (short)((b1 << 8) | b2 & 0xff);
    }
}
