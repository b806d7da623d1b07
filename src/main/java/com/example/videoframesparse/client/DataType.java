/*
 * Maps each payload type to the one-byte code sent in packet headers; fromCode returns null for
 * any unknown code.
 */
package com.example.videoframesparse.client;

public enum DataType {
    BYTE((byte) 1),
    STRING((byte) 2),
    JSON((byte) 3);

    byte code;
    DataType(byte code) {
        this.code = code;
    }
    public static DataType fromCode(byte code) {
        for (DataType dt : values()) {
            if (dt.code == code) return dt;
        }
        return null;
    }

    public byte getCode() {
        return code;
    }
}
