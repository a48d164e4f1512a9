package com.torvirex.taximan.db.data.models;

import android.os.SystemClock;

import com.torvirex.taximan.lib.db.Model;

/**
 * An order (table orders). Status: 12 offer, 3 driving to the client, 4 at the address, 5 client
 * in the taxi, 6 finished, 7 cancelled. ts_local is the local time (elapsedRealtime, ms) of the
 * last status change.
 */
public class Order extends Model<Order> {
    public Order() {
        super("orders", "remote_id", "status", "driver", "vehicle", "from_address", "to_address",
                "from_lat", "from_lon", "to_lat", "to_lon", "phone", "timer_passed", "seconds_arrive",
                "minutes_arrive", "has_voucher", "price", "distance", "added_on", "ts", "ts_local");
    }

    @Override
    public void set(String name, Object value) {
        if (name.equals("status") && !String.valueOf(value).equals(getString("status")))
            super.set("ts_local", SystemClock.elapsedRealtime());
        super.set(name, value);
    }

    public boolean attainedFinalStatus() {
        Integer status = getInteger("status");
        return status != null && (status == 6 || status == 7);
    }
}
