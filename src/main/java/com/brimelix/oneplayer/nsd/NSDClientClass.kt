/*
 * Makes this device discoverable over network service discovery and takes commands from a peer
 * over a plain TCP socket. Construction binds a server socket to a free port and starts a
 * background accept loop; registerDevice then advertises that port under the device's name. Each
 * accepted connection carries one 8-byte message: either a positive file size followed by the file
 * bytes, or a non-positive playback command for the shared player. Once a file is saved, the
 * service is unregistered and a player is prepared from the cached copy. shutdown releases the
 * player and closes the sockets, which ends the loop.
 */
package com.brimelix.oneplayer.nsd

import android.content.Context
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.airbnb.lottie.LottieAnimationView
import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.NSDClienter
import com.brimelix.oneplayer.R
import com.brimelix.oneplayer.nsd.NsdPlayerClassClient.Companion.exoplayer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket

/**
 * mContext serves as the Context for system services and the cache directory, and as the activity
 * whose views, UI thread and fullPageAd the socket thread updates.
 */
class NSDClientClass(val mContext: NSDClienter) {

    /**
     * Bound to a system-chosen port in SocketServerConnection's init; it stays uninitialized if
     * that bind throws.
     */
    lateinit var discoverableServerSocket: ServerSocket
    /**
     * -1 means no port is bound, and registerDevice will not advertise until this holds the server
     * socket's real port.
     */
    private var selectedPort: Int
    private var currentRegistrationStatus: RegistrationStat

    val nsdManager: NsdManager = mContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    var discoveryServiceName: String
    private val extensions = Extensions()
    private val deviceName = extensions.deviceName(mContext)
    private val socketServerConnection: SocketServerConnection

    val mRegistrationListener: NsdManager.RegistrationListener
    var msgHost: String = ""
    var msgPort: Int = -1
    /**
     * Created when the first file arrives; later files reuse it and skip the unregister step.
     */
    var nsd: NsdPlayerClassClient? = null;


    init {
        discoveryServiceName = "oneplayer"
        // This reset must run before SocketServerConnection is constructed below, because that
        // init overwrites it with the bound port; swapping the order would leave -1 and block
        // registration.
        selectedPort = -1
        currentRegistrationStatus = RegistrationStat.NON_REGISTERED
        // This overrides the value assigned just above, so "oneplayer" never becomes the service
        // name.
        discoveryServiceName = if (deviceName == null) "Empty" else deviceName
        socketServerConnection = SocketServerConnection()
        // The accept thread starts here, so a peer can connect even before the service is
        // advertised.
        socketServerConnection.openConnection()
        mRegistrationListener = object : NsdManager.RegistrationListener {

            override fun onServiceRegistered(info: NsdServiceInfo) {
                // Keep the name the service was actually registered under.
                discoveryServiceName = info.serviceName
                Log.e("MyFlow", "Through NSD...:$discoveryServiceName")
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            }
        }
    }

    fun registerDevice() {
        // Once registration has been requested, repeat calls do nothing.
        if (currentRegistrationStatus == RegistrationStat.REGISTERED) {
            return
        }
        if (selectedPort > -1) setupDeviceRegistration() else Log.d(TAG, "No Socket available...,")
    }

    private fun setupDeviceRegistration() {
        val serviceInfo = NsdServiceInfo()
        serviceInfo.port = selectedPort
        serviceInfo.serviceName = discoveryServiceName
        val nsd_client_device_name = mContext.findViewById<TextView>(R.id.nsd_client_device_name)
        nsd_client_device_name.text = discoveryServiceName
        logss(discoveryServiceName)
        serviceInfo.serviceType = Constants.SERVICE_TYPE
        // The status is set before the listener reports back, so a second call returns early even
        // while the request is pending.
        currentRegistrationStatus = RegistrationStat.REGISTERED
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener)
    }

    fun shutdown() {
        try {
            // The sockets go first: after a file arrived the service is already unregistered, and
            // unregistering again throws.
            if (socketServerConnection != null) {
                socketServerConnection.release()
            }
            nsdManager.unregisterService(mRegistrationListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun logss(msg : Any) { Log.e(TAG, msg.toString()) }
    private enum class RegistrationStat { REGISTERED, NON_REGISTERED }

    /**
     * Holds the current peer connection; each accept thread overwrites socket and both streams for
     * its own connection, and release reads them from the caller's thread.
     */
    inner class SocketServerConnection {
        var socket: Socket? = null
        var socketInput: DataInputStream? = null
        var socketOutput: DataOutputStream? = null
        var isReady = false

        init {
            try {
                // Port 0 lets the system pick any free port, which the next line reads back.
                discoverableServerSocket = ServerSocket(0)
                selectedPort = discoverableServerSocket.localPort
            } catch (e: IOException) { e.printStackTrace() }
        }

        fun openConnection() {
            // Each call serves one connection on a new thread: accept, handle one message, close
            // the streams, then call itself again to wait for the next peer.
            Thread {
                try {
                    Log.e(TAG,"Waiting...")
                    // Blocks until a peer connects; closing the server socket makes this throw,
                    // and the isClosed check below then stops the chain.
                    socket = discoverableServerSocket.accept()
                    Log.e(TAG, "Done " + socket!!.localAddress.toString() + " , "+ socket!!.port)
                    isReady = true
                    socketOutput = DataOutputStream(socket!!.getOutputStream())
                    socketInput = DataInputStream(socket!!.getInputStream())
                    listenForMessages()
                } catch (e : IOException) {
                    Log.e(TAG, "Error creating ServerSocket: ", e)
                    e.printStackTrace()
                } finally {
                    // Closing a socket's stream also closes the socket, so each connection carries
                    // exactly one message.
                    if (socketInput != null) {
                        try { socketInput!!.close() }
                        catch (e: Exception) { e.printStackTrace() }
                    }
                    if (socketOutput != null) {
                        try { socketOutput!!.close() }
                        catch (e: Exception) { e.printStackTrace() }
                    }
                }

                // RE-OPEN THE CONNECTION, UNLESS SHUTDOWN CLOSED THE SERVER SOCKET..!!
                if (!discoverableServerSocket.isClosed) openConnection()
            }.start()
        }

        /**
         * Reads one signed 64-bit big-endian value and branches on it; only the file case reads
         * further, and only the -1 case replies.
         */
        fun listenForMessages() {
            if (isReady && socketInput != null) {
                try {
                    var message = socketInput!!.readLong()
                    Log.e(TAG, message.toInt().toString())
                    var fileSize : Long = 0

                    // A positive value is the size of an incoming file
                    if (message > 0) {
                        mContext.runOnUiThread {
                            Extensions.elog("client..............////////////")
                            exoplayer?.playWhenReady = false

                            val main_linear = mContext.findViewById<LinearLayout>(R.id.nsd_main_linear)
                            main_linear.visibility = View.VISIBLE
                            val videoContainer = mContext.findViewById<FrameLayout>(R.id.nsd_client_video_container)
                            videoContainer.visibility = View.GONE
                            val clientReceiveProgressBar = mContext.findViewById<ProgressBar>(R.id.client_receive)
                            clientReceiveProgressBar.visibility = View.VISIBLE
                            val lottie_view = mContext.findViewById<LottieAnimationView>(R.id.lottie_view);
                            lottie_view.setAnimation(R.raw.relax)
                            lottie_view.playAnimation()
                            val nsd_status = mContext.findViewById<TextView>(R.id.nsd_status)
                            val nsd_status_2 = mContext.findViewById<TextView>(R.id.nsd_status_2)
                            nsd_status.text = "Relax..."
                            nsd_status_2.text = "We are setting up everything for you."
                        }

                        // The name is fixed and FileOutputStream truncates, so each received file
                        // replaces the previous one in the cache.
                        val file = File(mContext.cacheDir, "yourVideoName.mp4")
                        val fos = FileOutputStream(file)

                        // Each chunk is at most the socket's receive buffer size.
                        val buffer = ByteArray(socket!!.receiveBufferSize)
                        var count = 0
                        // Replies -1000 to the size header before reading any file bytes; this is
                        // sent right after the UI work is posted, not after it runs.
                        socketOutput!!.writeLong(-1000L)
                        socketOutput!!.flush()


                        // READ AND SAVE THE FILE TILL COMPLETION..!!
                        while (socketInput!!.read(buffer).also { count = it } > 0) {
                            // The loop ends only when read returns -1 at end of stream, so the
                            // peer has to close its side; the announced size does not bound the
                            // read.
                            fos.write(buffer, 0, count)
                            fileSize += count
                            // message is the announced total and fileSize the running byte count,
                            // and both go to getPercentage for the progress bar.
                            val progress = extensions.getPercentage(message, fileSize)
                            // Posts one UI update per chunk, looking the bar up again each time.
                            mContext.runOnUiThread {
                                val clientReceiveProgressBar = mContext.findViewById<ProgressBar>(R.id.client_receive)
                                clientReceiveProgressBar.progress = progress
                            }
                        }
                        fos.close()
                        mContext.runOnUiThread {
                            // On the first file the service is unregistered so this device is no
                            // longer advertised, then the player client is built; later files only
                            // load into the existing client.
                            if (nsd == null) {
                                nsdManager.unregisterService(mRegistrationListener)
                                nsd = NsdPlayerClassClient(mContext)
                                // Uri.parse on a bare absolute path gives a Uri with no scheme.
                                nsd?.prepareExoPlayerFromFileUri(Uri.parse(file.absolutePath))
                            } else {
                                nsd?.prepareExoPlayerFromFileUri(Uri.parse(file.absolutePath))
                            }
                            // The ad is shown only if it has already loaded; nothing is requested
                            // here.
                            mContext.fullPageAd?.let {
                                if (it.isLoaded) {
                                    it.show()
                                }
                            }
                        }

                        // This also closes the socket; the finally block then closes both streams
                        // again, with any errors caught.
                        socketInput!!.close()
                    }

                    // -1 resumes playback, -2 pauses it, any other negative value is a seek position
                    else if (message == -1L) {
                        // Player calls are posted to the main looper because this code runs on the
                        // accept thread.
                        Handler(mContext.mainLooper).post { exoplayer?.playWhenReady = true }
                        // -1 is the only command echoed back to the sender.
                        socketOutput!!.writeLong(-1L)
                        socketOutput!!.flush()
                    }
                    else if (message ==-2L) {
                        Handler(mContext.mainLooper).post { exoplayer?.playWhenReady = false }
                    }
                    else {
                        // Zero and every negative value other than -1 and -2 land here; for
                        // example -5000 pauses and seeks to 5000, and 0 seeks to the start.
                        Handler(mContext.mainLooper).post {
                            exoplayer?.playWhenReady = false
                            exoplayer?.seekTo(message * -1)
                        }
                    }
                }

                catch (e: IOException) {
                    // Covers socket and file errors, including the socket being closed
                    // mid-transfer, by showing the failed animation with the exception's message
                    // and cause.
                    Handler(mContext.mainLooper).post {
                        val lottie_view = mContext.findViewById<LottieAnimationView>(R.id.lottie_view);
                        lottie_view.setAnimation(R.raw.failed)
                        lottie_view.playAnimation()
                        val nsd_status = mContext.findViewById<TextView>(R.id.nsd_status)
                        val nsd_status_2 = mContext.findViewById<TextView>(R.id.nsd_status_2)
                        nsd_status.text = "Oops..."
                        nsd_status_2.text = "Something Went Wrong..." + "\n" + e.message + "\n" + e.cause
                    }
                    e.printStackTrace()
                }
                catch (e: OutOfMemoryError) {
                    // OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
                    // the task is ended instead of showing the error screen.
                    mContext.runOnUiThread {
                        Toast.makeText(mContext,"Out of Ram memory.File too big", Toast.LENGTH_SHORT).show()
                        mContext.finishAndRemoveTask()
                    }
                    e.printStackTrace()
                }
                catch (e: Exception) {
                    // Any other exception gets the same failure screen as an IOException.
                    Handler(mContext.mainLooper).post {
                        val lottie_view = mContext.findViewById<LottieAnimationView>(R.id.lottie_view)
                        lottie_view.setAnimation(R.raw.failed)
                        lottie_view.playAnimation()
                        val nsd_status = mContext.findViewById<TextView>(R.id.nsd_status)
                        val nsd_status_2 = mContext.findViewById<TextView>(R.id.nsd_status_2)
                        nsd_status.text = "Oops..."
                        nsd_status_2.text = "Something Went Wrong..." + "\n" + e.message + "\n" + e.cause
                    }
                    e.printStackTrace()
                }
            }
        }

        /**
         * Runs on the caller's thread while the accept thread may still be blocked in accept or
         * read.
         */
        fun release() {
            if (socketOutput != null) {
                try {
                    // The player is cleared and released later on the main looper, possibly after
                    // this method returns.
                    Handler(mContext.mainLooper).post {
                        exoplayer?.clearMediaItems()
                        exoplayer?.release() }
                    // Closing the output stream closes the connected socket, so a read in progress
                    // on the accept thread fails with an IOException.
                    socketOutput!!.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Closing the server socket ends the thread waiting in accept.
            discoverableServerSocket.close()
        }
    }

    companion object {
        private const val TAG = "MyFlow"
    }

}
