package com.torvirex.taximan.db.data.models;

/**
 * An order offered without a choice of minutes to arrive.
 */
public class OrderNoMinutes extends Order {
}
