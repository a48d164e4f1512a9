/*
 * Runs on the main looper and logs only tile-failure messages, giving the name of the map's
 * current tile source; every other message is ignored.
 */
package com.torvirex.taximan.osm

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import org.osmdroid.tileprovider.MapTileProviderBase
import org.osmdroid.views.MapView

/**
 * Logs tiles the tile server failed to deliver.
 */
internal class MapTileRequestListener(private val map: MapView) : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
        if (msg.what == MapTileProviderBase.MAPTILE_FAIL_ID) {
            Log.d("MapTileRequestListener", "Tile request failed: " + map.tileProvider.tileSource.name())
        }
    }
}
