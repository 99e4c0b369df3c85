package com.teldarel.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.teldarel.app.vpn.XrayVpnService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Does the host's part that Robolectric leaves out: runs the XrayVpnService intents the app
 * started, all on one service instance as Android would.
 */
class VpnHost {
    private var service: ServiceController<XrayVpnService>? = null

    fun deliverStartedServices() {
        val application = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // Drains every queued intent, not just one, so a start and a stop queued in one poll both
        // arrive.
        while (true) {
            val intent = application.nextStartedService ?: return
            // The first intent creates the service with start id 1; later ones reuse that
            // instance, so onCreate runs once.
            service = service?.withIntent(intent)?.startCommand(0, 2)
                ?: Robolectric.buildService(XrayVpnService::class.java, intent).create().startCommand(0, 1)
        }
    }
}
