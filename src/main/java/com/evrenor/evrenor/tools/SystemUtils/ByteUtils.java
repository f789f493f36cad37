/*
 * Converts one byte between signed, unsigned and bit forms. Both bit-array methods put the most
 * significant bit at index 0.
 */
package com.evrenor.evrenor.tools.SystemUtils;

public class ByteUtils {
    // 字节转换为二进制数组
    public static byte[] byteToBitArr(byte bByte) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            // Fills from the last slot and shifts right, so the lowest bit lands at index 7; for
            // example, 5 gives 0,0,0,0,0,1,0,1.
            b[i] = (byte) (bByte & 1);
            bByte >>= 1;
        }
        return b;
    }
    // 字节转换为二进制数组
    public static int[] byteToIntArr(byte bByte) {
        int[] b = new int[8];
        for (int i = 7; i >= 0; i--) {
            // Index 7-i mirrors bit i, so bit 7 (the sign bit) goes to index 0.
            b[Math.abs(i-7)] = bByte >> i & 1;
        }
        return b;
    }
    // 字节转换为二进制字符串显示形式
    public static String byteToBitString(byte b) {
        // Rebuilds the array for every digit; -1 yields "11111111".
        return "" + ByteUtils.byteToIntArr(b)[0] +
                ByteUtils.byteToIntArr(b)[1] +
                ByteUtils.byteToIntArr(b)[2] +
                ByteUtils.byteToIntArr(b)[3] +
                ByteUtils.byteToIntArr(b)[4] +
                ByteUtils.byteToIntArr(b)[5] +
                ByteUtils.byteToIntArr(b)[6] +
                ByteUtils.byteToIntArr(b)[7];
    }

    // byte转无符号值
    public static int byteToInt(byte b){
        // Masking drops sign extension, so -1 becomes 255.
        return b & 0xFF;
    }
    //无符号字节转化为有符号字节
    public static byte intToByte(int value) {
        // Keeps only the low 8 bits, so 200 becomes -56.
        return (byte)value;
    }
}
