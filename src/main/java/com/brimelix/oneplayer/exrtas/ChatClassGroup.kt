/*
 * Runs the chat for a group session over one Firebase node, Messages/<port>, which every send and
 * every setStatus call overwrites. init wires the send button, attaches dataChange and sets up the
 * RecyclerView over messageList and chatAdapter. Each value the listener receives becomes a new
 * top row, so the history exists only on this device. isPause is set from outside and lets message
 * alerts appear even while the chat frame is showing. removeListener deletes the node and then
 * detaches the listener, which clears the stored message for every reader of that node.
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
import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.GroupActivity
import com.brimelix.oneplayer.R

class ChatClassGroup(private val activity : GroupActivity, val port : String) {

    private val extensions = Extensions()
    private val deviceName = extensions.deviceName(activity)
    private val inputMethodManager : InputMethodManager = activity.getSystemService(
        Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    private lateinit var myRef : DatabaseReference
    /**
     * When true, incoming "status" messages raise a snackbar even if the chat frame is visible.
     */
    var isPause = false

    private val dataChange = object : ValueEventListener {
        override fun onDataChange(p0: DataSnapshot) {
            // Each call carries the node's single current value. A null result, as for an empty
            // node, is skipped.
            val data = p0.getValue(MsgStructure::class.java)
            if (data != null) {
                extensions.logs(data.msg)
                // The newest message goes first. The add must come before notifyItemInserted(0),
                // because the adapter reads this same list.
                messageList.add(0, MsgModel(data.msg, data.deviceName, data.status))
                chatAdapter.notifyItemInserted(0)
                activity.findViewById<RecyclerView>(R.id.recyclerView_group_chat).scrollToPosition(0)
                val frameLayout = activity.findViewById<FrameLayout>(R.id.group_chat_frame)
                if ((frameLayout.visibility != View.VISIBLE || isPause) && data.status == "status"){
                    val snackBar = Snackbar.make((activity.window.decorView as View).rootView,
                            "Message: ${data.deviceName}", Snackbar.LENGTH_LONG)
                    snackBar.setAction("Show") {
                        activity.findViewById<FrameLayout>(R.id.group_chat_frame).visibility = View.VISIBLE
                    }
                    // Uses a fade in place of the default slide animation.
                    snackBar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE)
                    snackBar.show()
                }
            }
        }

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
        // Callbacks arrive after init completes, so chatAdapter is assigned before dataChange
        // uses it.
        myRef.addValueEventListener(dataChange)
        val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView_group_chat)
        chatAdapter = ChatClassAdapter(messageList, activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = chatAdapter

    }

    private fun registerSend() {

        @SuppressLint("RestrictedApi")
        activity.findViewById<ImageView>(R.id.group_send_btn).setOnClickListener {
            val text = activity.findViewById<TextInputEditText>(R.id.group_edit_text).text.toString()
            // Only an exact empty string is refused. The field is cleared and the keyboard hidden
            // whether or not anything was sent.
            if (text != ""){
                // Unlike the client, status is not passed here, so it takes whatever value
                // MsgStructure supplies when the field is omitted. The snackbar check above fires
                // only for "status".
                val message = MsgStructure(text, deviceName)
                myRef.setValue(message).addOnSuccessListener {
                    chatAdapter.changeColor()
                }
            } else{
                Toast.makeText(activity, "You cannot send empty message", Toast.LENGTH_SHORT).show()
            }
            activity.findViewById<TextInputEditText>(R.id.group_edit_text).setText(extensions.editable(""))
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }
    fun removeListener(){
        // The node is deleted before the listener is detached. This clears the last stored message
        // for every device reading Messages/<port>.
        myRef.removeValue()
        myRef.removeEventListener(dataChange)
    }

    /**
     * Overwrites the current message with a status entry, which every listener on the node then
     * receives as a new row.
     */
    fun setStatus(status: String){
        myRef.setValue(MsgStructure(status = status, deviceName = deviceName))
    }
}
