/*
 * Checks that MinutesToArriveConfig offers built-in minute choices until the server's
 * MinutesToArrive setting replaces them. It also checks that parse turns an empty string into no
 * choices and that the config is tied to the Order model.
 */
package com.torvirex.taximan;

import com.torvirex.taximan.db.data.models.Order;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class MinutesToArriveConfigTest extends AppTestCase {

    @Test
    public void serverChoiceElseBuiltInMinutes() throws Exception {
        MinutesToArriveConfig config = MinutesToArriveConfig.getInstance();
        assertArrayEquals(new int[]{1, 4, 7, 10, 15}, config.getConfig());
        app.getSettings().updateFromJSON(new JSONObject().put("MinutesToArrive", "2,5,8,12,20"));
        // The instance taken before the update already returns the new list, so it follows later
        // setting changes.
        assertArrayEquals(new int[]{2, 5, 8, 12, 20}, config.getConfig());
        assertArrayEquals(new int[0], MinutesToArriveConfig.parse(""));
        assertEquals(Order.class, config.getOrderClass());
    }
}
