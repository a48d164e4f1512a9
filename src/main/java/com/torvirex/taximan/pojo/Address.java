package com.torvirex.taximan.pojo;

/**
 * An address of a plot order, as the server sends it.
 */
public class Address {
    public float latitude;
    public float longitude;
    public long remoteId;
    public String text;

    @Override
    public String toString() {
        return text;
    }
}
