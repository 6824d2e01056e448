/*
 * Shows a list of title strings, placing each one in the nsd_list_title text view of a custom_list
 * row.
 */
package com.brimelix.oneplayer.nsd

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.brimelix.oneplayer.NsdHoster
import com.brimelix.oneplayer.R

class NsdAdapter(private val context:NsdHoster, private val title:ArrayList<String>):
    ArrayAdapter<String>(context,R.layout.custom_list,title) {
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
         // A fresh row is inflated on every call; the recycled view passed in is not reused.
         val rowView = context.layoutInflater.inflate(R.layout.custom_list,parent,false)
         val textview = rowView.findViewById<TextView>(R.id.nsd_list_title)
         textview.text=title[position]
        return rowView
    }


}
