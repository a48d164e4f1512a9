package com.torvirex.taximan.pojo;

/**
 * One row of the local message table.
 */
public class Message {
    public long rowId;
    public long remoteId;
    public long addedBy;
    public String text;
    public String sentOn;
}
