/*
 * Lists videos for the NsdHoster screen, with each row showing duration, title, a path resolved
 * through Extensions, size and a Glide thumbnail. A tap hands the video's data string back to the
 * host's adapterHelper.
 */
package com.brimelix.oneplayer.exrtas

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.NsdHoster
import com.brimelix.oneplayer.R

class NsdListAdapter(
    var context: NsdHoster,
    var videoList: ArrayList<ModelVideo>
) :
    RecyclerView.Adapter<NsdListAdapter.MyViewHolder>() {
    /**
     * One helper instance is reused for every bind instead of creating one per row.
     */
    private val extensions = Extensions()
    class MyViewHolder(itemView : View) :RecyclerView.ViewHolder(itemView){
        var imgViewthumbnail : ImageView = itemView.findViewById(R.id.list_imageView)
        var textViewDuration : TextView = itemView.findViewById(R.id.list_duration)
        var textViewTitle : TextView = itemView.findViewById(R.id.list_title)
        var textViewPath : TextView = itemView.findViewById(R.id.list_path)
        var textViewSize : TextView = itemView.findViewById(R.id.list_size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.group_list_video,parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val videoPlayModel = videoList[position]
        holder.textViewDuration.text = videoPlayModel.duration
        holder.textViewTitle.text = videoPlayModel.title
        // Displays what absoultePath returns for the host and the video's data value.
        holder.textViewPath.text = extensions.absoultePath(context,videoPlayModel.data)
        holder.textViewSize.text = videoPlayModel.size
        // RESOURCE caches the decoded thumbnail on disk, so scrolling back does not decode the
        // video again.
        Glide.with(context).load(videoPlayModel.data).diskCacheStrategy(
            DiskCacheStrategy.RESOURCE).into(holder.imgViewthumbnail)
        holder.itemView.setOnClickListener {
            // Passes only the data value, not the whole ModelVideo.
            context.adapterHelper(videoPlayModel.data)
        }
    }

    override fun getItemCount(): Int {
         // videoList is read on each bind, so edits to it appear only after the adapter is
         // notified.
         return videoList.size
    }
}
