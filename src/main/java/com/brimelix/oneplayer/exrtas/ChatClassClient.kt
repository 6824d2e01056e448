/*
 * Shows and sends chat messages for one session through a single Firebase node, Messages/<port>.
 * init finds the node, wires the send button, attaches dataChange and then builds the RecyclerView
 * around messageList and chatAdapter. Each send and each setStatus call overwrites that one node.
 * dataChange turns each value it receives into a new row at the top of messageList, so the history
 * is built on this device from successive snapshots rather than read back from the database.
 * removeListener detaches the listener when the chat is no longer needed.
 */
package com.brimelix.oneplayer.exrtas

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.brimelix.oneplayer.ClientActivity
import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.R

class ChatClassClient(private val activity : ClientActivity, val port : String) {

    private val extensions = Extensions()
    private val deviceName = extensions.deviceName(activity)
    private val inputMethodManager : InputMethodManager = activity.getSystemService(
        Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    private lateinit var myRef : DatabaseReference

    /**
     * The node holds only its latest value, so each onDataChange call sees one message, and this
     * device's own sends come back through here too. A null value, as for an empty node, adds
     * nothing.
     */
    private val dataChange = object : ValueEventListener {
        @SuppressLint("RestrictedApi")
        override fun onDataChange(p0: DataSnapshot) {
            val data = p0.getValue(MsgStructure::class.java)
            if (data != null) {
                extensions.logs(data.msg)
                // Inserting at index 0 keeps the newest message first. messageList is the list the
                // adapter reads, so the add must come before notifyItemInserted(0).
                messageList.add(0, MsgModel(data.msg, data.deviceName, data.status))
                chatAdapter.notifyItemInserted(0)
                activity.findViewById<RecyclerView>(R.id.recyclerView_client_chat).scrollToPosition(0)
                val frameLayout = activity.findViewById<FrameLayout>(R.id.client_chat_frame)
                // Only entries whose status is "status", which the send button writes, raise a
                // snackbar, and only while the chat frame is hidden. Entries from setStatus with
                // another status are still listed, but without an alert.
                if (frameLayout.visibility != View.VISIBLE && data.status == "status"){
                    val snackBar = Snackbar.make((activity.window.decorView as View).rootView,
                            "Message: ${data.deviceName}", Snackbar.LENGTH_LONG)
                    snackBar.setAction("Show") {
                        activity.findViewById<FrameLayout>(R.id.client_chat_frame).visibility = View.VISIBLE
                    }
                    snackBar.show()
                }
            }
        }

        // Runs when the database refuses or cancels the listener; it shows the error details, and
        // no further messages arrive through dataChange.
        override fun onCancelled(databaseError: DatabaseError) {
            Toast.makeText(activity, databaseError.details, Toast.LENGTH_LONG).show()
        }
    }

    private val messageList = ArrayList<MsgModel>()

    private lateinit var chatAdapter: ChatClassAdapter

    init {
        val database = FirebaseDatabase.getInstance()
        myRef = database.reference.child("Messages").child(port)
        registerSend()
        // The listener is attached before chatAdapter is assigned below; this relies on Firebase
        // delivering callbacks later on the main thread, after init has finished.
        myRef.addValueEventListener(dataChange)

        val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView_client_chat)
        chatAdapter = ChatClassAdapter(messageList, activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = chatAdapter

    }

    private fun registerSend() {

        @SuppressLint("RestrictedApi")
        activity.findViewById<ImageView>(R.id.client_send_btn).setOnClickListener {
            val text = activity.findViewById<TextInputEditText>(R.id.client_edit_text).text.toString()
            // Only an exact empty string is refused, so text made only of spaces is still sent.
            // The field is cleared and the keyboard hidden in both cases.
            if (text != ""){
                val message = MsgStructure(msg = text, deviceName = deviceName, status = "status")
                // changeColor runs only once the database confirms the write.
                myRef.setValue(message).addOnSuccessListener{
                    chatAdapter.changeColor()
                }
            } else{
                Toast.makeText(activity, "You cannot send empty message", Toast.LENGTH_SHORT).show()
            }
            activity.findViewById<TextInputEditText>(R.id.client_edit_text).setText(extensions.editable(""))
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Detaches dataChange but leaves the last message stored in the node.
     */
    fun removeListener(){
        myRef.removeEventListener(dataChange)
    }

    /**
     * Overwrites the current message with a status entry, which every listener on this node,
     * including dataChange here, then receives as a new row.
     */
    fun setStatus(status: String){
        myRef.setValue(MsgStructure(status = status, deviceName = deviceName))
    }
}
