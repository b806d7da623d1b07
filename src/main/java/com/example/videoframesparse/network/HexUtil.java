/*
 * Converts between byte arrays and hex text, mainly for logging packets. Output is uppercase with
 * two digits per byte; parsing accepts either case.
 */
package com.example.videoframesparse.network;

import android.util.Log;

public class HexUtil {
    /**
     * Example: the bytes 0x0A and 0xFF become "0A FF"; the trailing space after the last byte is
     * trimmed.
     */
    public static String toHexSpaced(byte[] b) {
        String result = "";
        if(b==null){
            return "is null";
        }
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result += hex + " ";
        }
        result=result.toUpperCase().trim();
        return result;
    }
    /**
     * Formats only the first len bytes, with no separators, so a reused receive buffer logs just
     * the current datagram; a len beyond the array throws.
     */
    public static String toHex(byte[] b,int len) {
        String result = "";
        if(b==null){
            return "is null";
        }
        for (int i = 0; i < len; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result += hex;
        }
        result=result.toUpperCase().trim();
        return result;
    }

    /**
     * Returns null for an odd length, for any non-hex character, and for the empty string, which
     * the regex rejects. Example: "0aFF" gives 0x0A, 0xFF.
     */
    public static byte[] fromHex(String strIn) {
        if(1 == strIn.length()%2){
            //判断输入的格式是否正确
            Log.d("ByteUtils", "格式错误,长度不是2的倍数！");
            return null;
        }

        if(!strIn.matches("^[A-Fa-f0-9]+$")){
            //判断输入的格式是否非法字符
            Log.d("ByteUtils", "格式错误,输入了非法字符！");
            return null;
        }

        int len = strIn.length() / 2;
        byte[] b = new byte[len];

        //对byte[]进行初始化
        for(int k = 0; k < len; k++) {
            b[k] = 0;
        }

        for(int i = 0, j = 0; i < strIn.length(); i+=2){
            int highDigit = strIn.codePointAt(i);
            int lowDigit = strIn.codePointAt(i+1);
            b[j++] = (byte) (hexDigitValue(highDigit) << 4 | hexDigitValue(lowDigit));
        }
        return b;
    }

    /**
     * Digits map to 0-9 and letters to 10-35 in either case, so 'b' gives 11; any other code point
     * is returned unchanged. fromHex passes only validated hex digits here.
     */
    public  static int hexDigitValue(int ch) {
        if (ch >= 0x30 && ch <= 0x39) {
            return ch - 0x30;//字符 0~9 的值
        } else if (ch >= 0x41 && ch <= 0x5a) {
            return ch - 0x41 + 10; //字符 A~Z 的值
        } else if (ch >= 0x61 && ch <= 0x7a) {
            return ch - 0x61 + 10; //字符 a~z 的值
        }
        return ch;//字符本身的值
    }
}
