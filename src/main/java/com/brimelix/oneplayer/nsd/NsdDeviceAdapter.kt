/*
 * Shows each discovered network service as a RecyclerView row labelled with its service name.
 * Tapping a row passes that row's NsdServiceInfo to the hosting screen's mNSDHostClass through
 * setHostAndPortValues. The adapter reads deviceList directly, so the row count and contents
 * follow that list.
 */
package com.brimelix.oneplayer.nsd

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.NsdHoster
import com.brimelix.oneplayer.R

class NsdDeviceAdapter(
    var context:NsdHoster,
    var deviceList:ArrayList<NsdModel>
):RecyclerView.Adapter<NsdDeviceAdapter.MyViewHolder>(){
    private val extensions = Extensions()
    init {
        this.deviceList = deviceList
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.custom_list,parent,false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val data = deviceList[position]
        holder.tvName.text = data.service.serviceName
        // The click listener is set again on every bind, so a recycled row always reports the
        // service it currently shows.
        holder.itemView.setOnClickListener {
            context.mNSDHostClass.setHostAndPortValues(data.service)
        }
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    class MyViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView){
        var tvName: TextView = itemView.findViewById(R.id.nsd_list_title)
    }

}
