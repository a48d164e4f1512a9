package com.torvirex.taximan.db.data.models;

import com.torvirex.taximan.lib.db.Model;

/**
 * A named value (table setting).
 */
public class Setting extends Model<Setting> {
    public Setting() {
        super("setting", "name", "value");
    }

    /**
     * @param attributes names and values in turn, e.g. "name", "order_id", "value", "1"
     */
    public Setting(String... attributes) {
        this();
        for (int i = 0; i + 1 < attributes.length; i += 2)
            set(attributes[i], attributes[i + 1]);
    }
}
