package com.torvirex.taximan.db.data.models;

import com.torvirex.taximan.lib.db.Model;

/**
 * A position sent with a change (lat, lng); not stored.
 */
public class LatLng extends Model<LatLng> {
    public LatLng() {
        super(null, "lat", "lng");
    }
}
