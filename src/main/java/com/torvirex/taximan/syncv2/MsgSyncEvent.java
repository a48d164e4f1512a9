package com.torvirex.taximan.syncv2;

import com.torvirex.taximan.pojo.Message;

/**
 * An unread message found by the message sync, with its local row id.
 */
public class MsgSyncEvent {
    public final Message row;
    public final long rowId;

    public MsgSyncEvent(Message row, long rowId) {
        this.row = row;
        this.rowId = rowId;
    }
}
