/*
 * Renders chat messages and status lines in a RecyclerView, choosing for each item between an
 * incoming bubble, an own-message bubble or a one-line status. The local device name, fetched when
 * rows are created, decides which bubble a message uses. The last own-message bubble to be bound
 * is kept so that changeColor can restyle it.
 */
package com.brimelix.oneplayer.exrtas

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.R

class ChatClassAdapter(private var messages: List<MsgModel>, private val context:Context) :
    RecyclerView.Adapter<ChatClassAdapter.MyViewHolder>() {
    /**
     * Set in onCreateViewHolder, so it is null until the first row has been created.
     */
    private var deviceName:String?=null
    var msgSent:LinearLayout?=null

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var msg: TextView = view.findViewById(R.id.msg_item_text)
        var deviceName: TextView = view.findViewById(R.id.msg_item_deviceName)
        var msg2: TextView = view.findViewById(R.id.msg_item_text2)
        var deviceName2: TextView = view.findViewById(R.id.msg_item_deviceName2)
        var linear: LinearLayout = view.findViewById(R.id.linearLayout_msg_item)
        var linear2: LinearLayout = view.findViewById(R.id.linearLayout_msg_item2)
        var status:TextView=view.findViewById(R.id.msg_item_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        deviceName= Extensions().deviceName(context)
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.msg_item, parent, false)
        return MyViewHolder(itemView)

    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val message = messages[position]
        Log.i("extension",message.status)
        // A status of "status" marks an ordinary message; any other value is shown as "device:
        // status" text, with both bubbles hidden.
        if (message.status=="status"){
            if (message.deviceName!=deviceName){
                holder.linear.visibility=VISIBLE
                holder.linear2.visibility=GONE
                holder.status.visibility= GONE

                holder.msg.text = message.msg
                holder.deviceName.text = message.deviceName



            }else{
                holder.linear.visibility= GONE
                holder.linear2.visibility= VISIBLE
                // Overwritten on each own-message bind, so it holds the most recently bound
                // bubble, which is the one changeColor restyles.
                msgSent=holder.linear2
                holder.status.visibility= GONE
                holder.msg2.text = message.msg
                holder.deviceName2.text = message.deviceName


            }
        }else{
            holder.linear.visibility=GONE
            holder.linear2.visibility=GONE
            holder.status.text=message.deviceName+": "+message.status
            holder.status.visibility= VISIBLE
        }
    }

   /**
    * Does nothing if no own message has been bound yet.
    */
   fun changeColor(){
       msgSent?.background=ContextCompat.getDrawable(context,R.drawable.gradient_text_item_reversed)
   }


    override fun getItemCount(): Int {
        return messages.size
    }
}
