package ext

import android.content.Context

/**
 * Car routes from the OSRM service at the routing URL the server's settings give.
 */
class OSRMRoadManager(context: Context, routingUrl: String) :
    org.osmdroid.bonuspack.routing.OSRMRoadManager(context, "com.torvirex.taximan") {
    init {
        setService(routingUrl)
        setMean(MEAN_BY_CAR)
    }
}
