/*
 * Finds peers advertising Constants.SERVICE_TYPE through NsdManager, resolves each whose name
 * differs from this device's, and mirrors found and lost peers into the host activity's device
 * list on the UI thread. Peers chosen through setHostAndPortValues are kept in parallel name, host
 * and port lists. sayHello then opens one SocketConnection thread per chosen peer: 999 streams the
 * selected video prefixed by its length, while a negative value sends that long alone. Each
 * connection then waits for one long reply: -1000 reports completion and -1 starts playback.
 * unregister and shutdown stop the listener that discoverServices registers.
 */
package com.brimelix.oneplayer.nsd

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.util.Log
import android.widget.Toast
import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.NsdHoster
import com.brimelix.oneplayer.R
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress

class NSDHostClass(
    private val mContext: NsdHoster,
    private val mListener: DiscoveryListener?
) {
    private var adapter:NsdAdapter? =null
    private var filesent=false
    /**
     * Last peer addressed; sayHello treats a non-null host with a port above zero as proof that a
     * peer was chosen, and its loops leave the last list entry here.
     */
    private var hostFound: String? = null
    private var portFound: Int = 0
    val nsdManager: NsdManager
    private val deviceName = Extensions().deviceName(mContext)
    /**
     * Replaced in init by the device name; services carrying this name are skipped as this
     * device's own.
     */
    var discoveryServiceName: String ="oneplayer"
    /**
     * Set to ON before discoverServices registers the listener, so a second call cannot register
     * it twice; start failure and unregister reset it.
     */
    private var currentDiscoveryStatus = DiscoveryStat.OFF
    /**
     * Only the most recent connection is kept; every send replaces it.
     */
    private var sc = SocketConnection()

    /**
     * Parallel to serviceListName and the host's device list; all three are appended together, so
     * one index names the same peer in each.
     */
    private val serviceList = ArrayList<NsdServiceInfo>()
    private val finalServiceList = ArrayList<NsdServiceInfo>()
    private val finalServiceListName = ArrayList<String>()


    private enum class DiscoveryStat{
        ON,
        OFF
    }

    private val mDiscoveryListener: NsdManager.DiscoveryListener =
        object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) {
                 Extensions.elog("DiscoveryStarted")
            }
            override fun onServiceFound(service: NsdServiceInfo) {
                Extensions.elog(service)
                when {
                    // The type must match exactly, including the trailing dot.
                    service.serviceType != Constants.SERVICE_TYPE -> {
                        Extensions.elog("Unknown Service Type: ${service.serviceType}")
                    }
                    service.serviceName == discoveryServiceName -> {
                        Extensions.elog("Same machine: $discoveryServiceName")
                    }
                    else -> {
                        // Reusing mResolveListener while an earlier resolve is pending makes
                        // NsdManager throw IllegalArgumentException; it is swallowed, so that
                        // service is not resolved this time.
                        try {
                            nsdManager.resolveService(service, mResolveListener)
                        }
                        catch (e:IllegalArgumentException){}
                    }
                }
            }
            override fun onServiceLost(service: NsdServiceInfo) {
                Extensions.elog("service lost$service")
                // Removal runs on the UI thread, the same thread that appends in
                // onServiceResolved, so the three lists stay aligned.
                mContext.runOnUiThread{
                try {
                    // An unknown name gives -1, so removeAt throws IndexOutOfBoundsException and
                    // its message is shown as a toast instead.
                    val index = serviceListName.indexOf(service.serviceName)
                    serviceListName.removeAt(index)
                    serviceList.removeAt(index)
                    logss("service lost $serviceList")
                    mContext.getDeviceList().removeAt(index)
                    mContext.getDeviceAdapter()?.notifyDataSetChanged()

                }
                catch (e:IndexOutOfBoundsException){
                    mContext.runOnUiThread {
                        Toast.makeText(mContext ,e.message.toString(),Toast.LENGTH_SHORT).show()
                    }
                }
                catch (e:Exception){

                }
                }
            }
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // NsdManager has already dropped this listener, so stopping it would throw; the
                // status is reset so a later discoverServices call can try again.
                currentDiscoveryStatus = DiscoveryStat.OFF
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                currentDiscoveryStatus = DiscoveryStat.OFF
                nsdManager.stopServiceDiscovery(this)
            }
            override fun onDiscoveryStopped(serviceType: String) {
            }
        }

    /**
     * A failed resolve is ignored, so that peer never reaches the device list.
     */
    var mResolveListener: NsdManager.ResolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            }
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                Extensions.elog("Resolve Succeeded. $serviceInfo")
                if (serviceInfo.serviceName == discoveryServiceName) {
                    Log.d(TAG, "Same IP.")
                    return
                }
                mContext.runOnUiThread{
                    Toast.makeText(mContext,"New Device Available",Toast.LENGTH_SHORT).show()
                    serviceList.add(serviceInfo)
                    serviceListName.add(serviceInfo.serviceName)
                    mContext.getDeviceList().add(NsdModel(serviceInfo))
                    mContext.getDeviceAdapter()?.notifyDataSetChanged()
                }
            }
        }


    private val portList = ArrayList<Int>()
    private val hostList = ArrayList<String>()
    internal val serviceListName = ArrayList<String>()

    /**
     * Returns at once while discovery is ON, so repeated calls are harmless.
     */
    fun discoverServices(){
        if (currentDiscoveryStatus == DiscoveryStat.ON) {
            return
        }
        currentDiscoveryStatus = DiscoveryStat.ON
        nsdManager.discoverServices(
            Constants.SERVICE_TYPE,
            NsdManager.PROTOCOL_DNS_SD,
            mDiscoveryListener
        )
    }
    /**
     * Unlike shutdown, any exception from stopServiceDiscovery reaches the caller.
     */
    fun unregister(){
        currentDiscoveryStatus = DiscoveryStat.OFF
        nsdManager.stopServiceDiscovery(mDiscoveryListener)
    }
    /**************************************************************************************************************************************************************
    Responsible for Sending Process
     */
    fun setHostAndPortValues(serviceInfo: NsdServiceInfo) {
        // A re-chosen name is moved to the end with fresh host and port: names [A, B] with A
        // chosen again become [B, A].
        if (finalServiceListName.contains(serviceInfo.serviceName)) {
            val index = finalServiceListName.indexOf(serviceInfo.serviceName)
            finalServiceListName.removeAt(index)
            hostList.removeAt(index)
            portList.removeAt(index)
        }
        finalServiceListName.add(serviceInfo.serviceName)

        // Relies on a resolved service; a null host makes the later non-null assertion throw.
        hostFound = serviceInfo.host.hostAddress
        portFound = serviceInfo.port
        portList.add(portFound)
        hostList.add(hostFound!!)
        // A fresh connection with 999 means the chosen video is streamed to this host at once.
        if (NsdHoster.videoUri != null) {
            filesent=false
            sc = SocketConnection()
            sc.sayHello(hostFound!!, portFound,999)
        }
    }
    /**
     * Only 999 and negative values act; for example 0 or 5 passes the peer check and sends
     * nothing.
     */
    fun sayHello(msg: Long) {
        if (hostFound != null && portFound > 0) {
            if (msg == 999L) {
                // Shown once; each file-sending thread hides it on success or failure, so the
                // first to finish clears it.
                mListener?.showRelax(true)
                var i=0;
                while (i<portList.size){
                    hostFound  = hostList[i]
                    portFound  = portList[i]
                    filesent  = false
                    sc = SocketConnection()
                    sc.sayHello(hostFound!!, portFound,msg)
                    Extensions.elog("up and running")
                    i++
                }
            }

            else if(msg<0){
                var i=0;
                while (i<portList.size){
                    Extensions.elog("run.......................")
                    hostFound  = hostList[i]
                    portFound  = portList[i]
                    // A negative value makes each connection write only the command long instead
                    // of the file.
                    filesent  = true
                    sc = SocketConnection()
                    sc.sayHello(hostFound!!, portFound,msg)
                    i++
                }
            }
        } else {
            Toast.makeText(mContext,mContext.getString(R.string.devices_not_found_toast), Toast.LENGTH_LONG).show()
            return
        }
    }
    /*****************************************************************************************************************************************************
    Responsible for Socket Connection and Data transfer
     */

    inner class SocketConnection {
        var mSocket: Socket? = null
        fun  sayHello(host:String,port:Int,longMsg:Long) {
            val connectionThread = Thread {
                // connect without a timeout blocks until the connection succeeds or the system
                // reports failure.
                mSocket = Socket()
                val address: SocketAddress = InetSocketAddress(host, port)
                try {
                    mSocket!!.connect(address)
                    Log.e("TrackingFlow", "Trying to connect to: " + mSocket!!.port)
                    val os = DataOutputStream(mSocket!!.getOutputStream())
                    val socketInput = DataInputStream(
                        this.mSocket!!.getInputStream()
                    )
                    // Each connection decides from its own value: 999 sends the file.
                    if(longMsg==999L){
                        try {
                            // A null uri or path makes the assertion throw; the general Exception
                            // catch then hides the waiting sheet and shows a toast.
                            val videoPath = NsdHoster.videoUri?.let { Extensions().absoultePath(mContext, it) }
                            val myFile = File(videoPath!!)
                            val input = DataInputStream(FileInputStream(myFile))
                            val buffer = ByteArray(8192)
                            // Wire format is an 8-byte big-endian length followed by raw bytes; a
                            // 10,000-byte file goes as 10000, then chunks of 8192 and 1808.
                            os.writeLong(myFile.length())
                            var read = 0
                            // read returns -1 at end of file, which ends the loop.
                            while (input.read(buffer).also { read = it } > 0) {
                                os.write(buffer, 0, read)
                            }

                            input.close()
                            filesent=true
                            mListener?.showRelax(false)
                        }
                        catch (e:OutOfMemoryError){
                            Handler(mContext.mainLooper).post {
                                Toast.makeText(mContext,e.message.toString(),Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    else{
                        os.writeLong(longMsg)
                        os.flush()
                    }
                  // Blocks until the peer sends eight bytes; a closed stream raises EOFException,
                  // handled by the IOException catch.
                  val reply = socketInput.readLong()
                    if(reply==-1000L){


                        mContext.runOnUiThread{


                            Toast.makeText(mContext, "File Sending Complete", Toast.LENGTH_SHORT).show()
                            // The stream is closed here on the -1000 reply; every connection's
                            // socket is closed when its thread ends.
                            os.close()
                        }
                    }
                    else if(reply==-1L){

                       mContext.runOnUiThread {
                           try {
                               // Any exception from setting the player is ignored.
                               NsdPlayerClassHost.player.playWhenReady=true
                           }
                           catch (e:Exception){}
                       }
                    }

                } 
                catch (e: IOException) {
                    // For command values the failure is only logged.
                    e.printStackTrace()
                    // A failed file send clears the waiting sheet and says why.
                    if (longMsg == 999L) {
                        mListener?.showRelax(false)
                        mContext.runOnUiThread { Toast.makeText(mContext, e.message.toString(), Toast.LENGTH_SHORT).show() }
                    }
                }
                catch (e: Exception) {
                    if (longMsg == 999L) {
                        mListener?.showRelax(false)
                        mContext.runOnUiThread { Toast.makeText(mContext, e.message.toString(), Toast.LENGTH_SHORT).show() }
                    }
                }
                finally {
                    // This may run before the posted os.close, so the stream can already be closed
                    // by then.
                    mSocket?.close()
                }
            }
            connectionThread.start()
        }
        /**
         * Closes the socket of the latest connection held in sc; earlier ones close when their
         * thread ends.
         */
        @Throws(IOException::class)
        fun release() {
            mSocket?.close()
        }
    }
    /**
     * Exceptions, for example from stopping a listener that is not registered, are only printed;
     * the discovery status is left as it is.
     */
    fun shutdown(){
        try {
            sc.release()
            nsdManager.stopServiceDiscovery(mDiscoveryListener)
        }catch (e:Exception){
            e.printStackTrace()
       }
    }
    private fun logss(message:Any){
        Log.e("MyFlow",message.toString())
    }
    /**
     * showRelax is toggled around file sends, true before sending and false when a connection
     * ends.
     */
    interface DiscoveryListener {
        fun serviceDiscovered(host:String,port: Int)
        fun showRelax(show:Boolean)
    }
    companion object {
        const val TAG = "MyFlow"
    }
    /**
     * Property initializers above run first; nsdManager is read only inside callbacks and methods,
     * which cannot run before this block assigns it.
     */
    init {
        discoveryServiceName=deviceName
        nsdManager  = mContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    }
}
