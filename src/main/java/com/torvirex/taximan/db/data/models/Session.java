package com.torvirex.taximan.db.data.models;

import com.torvirex.taximan.lib.db.Model;

/**
 * The driver's session (table session). login_status: 1 free, 2 busy, 4 logged out; in_order 1
 * while an order is taken.
 */
public class Session extends Model<Session> {
    public Session() {
        super("session", "remote_id", "user_id", "vehicle_id", "order_id", "queue", "login_status",
                "in_order", "name", "logged_out");
    }
}
