// Stands in for the local network behind NsdManager (DNS-SD), which Robolectric's own ShadowNsdManager
// lacks: every service registered in this process is reported to the discovery listeners of its type,
// resolves to the loopback address and its port, and is reported lost when unregistered.
// Callbacks run on the main looper. Applied through robolectric.properties `shadows=`.
package com.brimelix.oneplayer.host

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.net.InetAddress

@Implements(NsdManager::class)
class LoopbackNsdManager {
    @Implementation
    fun registerService(info: NsdServiceInfo, protocolType: Int, listener: NsdManager.RegistrationListener) {
        post {
            registered[listener] = info
            listener.onServiceRegistered(info)
            for ((d, t) in discoverers) if (t == type(info.serviceType)) d.onServiceFound(found(info))
        }
    }

    @Implementation
    fun unregisterService(listener: NsdManager.RegistrationListener) {
        post {
            registered.remove(listener)?.let { info ->
                listener.onServiceUnregistered(info)
                for ((d, t) in discoverers) if (t == type(info.serviceType)) d.onServiceLost(found(info))
            }
        }
    }

    @Implementation
    fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        post {
            discoverers[listener] = type(serviceType)
            listener.onDiscoveryStarted(serviceType)
            for (info in registered.values) if (type(info.serviceType) == type(serviceType)) listener.onServiceFound(found(info))
        }
    }

    @Implementation
    fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        post { discoverers.remove(listener)?.let { listener.onDiscoveryStopped(it) } }
    }

    @Implementation
    fun resolveService(service: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        post {
            val info = registered.values.firstOrNull {
                it.serviceName == service.serviceName && type(it.serviceType) == type(service.serviceType)
            }
            if (info == null) listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR)
            else listener.onServiceResolved(found(info).apply { host = InetAddress.getLoopbackAddress(); port = info.port })
        }
    }

    companion object {
        private val registered = LinkedHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val discoverers = LinkedHashMap<NsdManager.DiscoveryListener, String>()
        private var app: Any? = null

        @Resetter
        @JvmStatic
        fun reset() {
            registered.clear()
            discoverers.clear()
        }

        // State is touched only on the main looper. Robolectric runs @Resetter only for shadows known
        // to its annotation processor, so the registry also starts afresh with each test's application.
        private fun post(r: () -> Unit) {
            Handler(Looper.getMainLooper()).post {
                val a = RuntimeEnvironment.getApplication()
                if (a !== app) { reset(); app = a }
                r()
            }
        }

        // Android reports types with a trailing dot ("_x._tcp.") whether or not it was registered with one.
        private fun type(t: String?) = t.orEmpty().trimEnd('.') + "."

        private fun found(info: NsdServiceInfo) = NsdServiceInfo().apply {
            serviceName = info.serviceName
            serviceType = type(info.serviceType)
        }
    }
}
