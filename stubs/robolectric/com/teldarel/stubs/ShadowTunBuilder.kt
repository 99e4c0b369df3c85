// Stand-in for the TUN device under Robolectric, where VpnService.Builder.establish() gives null and
// the per-app calls find no package service: it hands the service a descriptor of a temporary file
// and keeps the apps routed in or out of the last interface. Registered in robolectric.properties,
// so it applies to Robolectric runs only.
package com.teldarel.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.teldarel.app.vpn.XrayAppRouting
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
open class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val allowed = mutableSetOf<String>()
    private val disallowed = mutableSetOf<String>()

    /**
     * Unlike Android, this does not refuse an uninstalled package or a mix of allowed and
     * disallowed apps.
     */
    @Implementation
    protected fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowed += packageName }

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        lastRouting = XrayAppRouting(allowed.toSet(), disallowed.toSet())
        return ParcelFileDescriptor.open(
            File.createTempFile("tun", null).apply { deleteOnExit() },
            ParcelFileDescriptor.MODE_READ_WRITE,
        )
    }

    companion object {
        var lastRouting: XrayAppRouting? = null
            private set
    }
}
