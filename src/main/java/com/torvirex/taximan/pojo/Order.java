package com.torvirex.taximan.pojo;

/**
 * An open order on the plot board, as the server sends it.
 */
public class Order {
    public Long remoteId;
    public int status;
    public String districtName;
    public boolean isMine;
    public String addedOn;
    public Address startAddress;
    public Address endAddress;
}
