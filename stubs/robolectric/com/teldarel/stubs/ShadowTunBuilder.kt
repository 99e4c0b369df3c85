// Stand-in for the TUN device under Robolectric, where VpnService.Builder.establish() gives null:
// it hands the service a descriptor of a temporary file. Registered in robolectric.properties, so
// it applies to Robolectric runs only.
package com.teldarel.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
open class ShadowTunBuilder {
    @Implementation
    protected fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() },
        ParcelFileDescriptor.MODE_READ_WRITE,
    )
}
