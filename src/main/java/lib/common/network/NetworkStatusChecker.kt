/*
 * Reports connectivity through the application's ConnectivityManager.
 */
package lib.common.network

import android.content.Context
import android.net.ConnectivityManager
import com.pridador.video.application.MeiShiApplication

object NetworkStatusChecker {

    // Whether the device is online now.
    fun check(): Boolean {
        val manager = MeiShiApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, which is not equal to true, so the result is false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
