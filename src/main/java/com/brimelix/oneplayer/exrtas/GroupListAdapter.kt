/*
 * Shows a list of ModelVideo items in a RecyclerView, one row per entry, and passes a tapped
 * video's Uri to the hosting GroupActivity through uploadHelper. onCreateViewHolder inflates
 * group_list_video rows, MyViewHolder caches their child views once, and onBindViewHolder fills
 * them from videoList at the requested position. videoList is read on every bind and count, so
 * changes to it are redrawn only after the adapter is notified.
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
import com.brimelix.oneplayer.GroupActivity
import com.brimelix.oneplayer.R

class GroupListAdapter(var context: GroupActivity, var videoList: ArrayList<ModelVideo>) : RecyclerView.Adapter<GroupListAdapter.MyViewHolder>() {
    private val extensions = Extensions()
    /**
     * Finds the five row views once per inflated row, so each bind only sets their contents.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgViewthumbnail: ImageView
        var textViewDuration: TextView
        var textViewTitle: TextView
        var textViewPath: TextView
        var textViewSize: TextView


        init {
            imgViewthumbnail = itemView.findViewById(R.id.list_imageView)
            textViewDuration = itemView.findViewById(R.id.list_duration)
            textViewTitle = itemView.findViewById(R.id.list_title)
            textViewPath = itemView.findViewById(R.id.list_path)
            textViewSize = itemView.findViewById(R.id.list_size)
        }
    }

    init{
        this.videoList = videoList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.group_list_video, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // Position must be below videoList.size, which getItemCount reports.
        val video: ModelVideo = videoList.get(position)
        holder.textViewDuration.text = video.duration
        holder.textViewTitle.text = video.title
        holder.textViewPath.text = extensions.absoultePath(context, video.data)
        holder.textViewSize.text = video.size
        // The thumbnail is loaded asynchronously from the video Uri itself; RESOURCE caches only
        // the decoded result on disk, not the source file.
        Glide.with(context).load(video.data).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(holder.imgViewthumbnail)
        holder.itemView.setOnClickListener {

            // video is captured per bind, so a recycled holder uploads the item it was last bound to.
            context.uploadHelper(video.data)
        }

    }

    /**
     * This count bounds the positions RecyclerView passes to onBindViewHolder.
     */
    override fun getItemCount(): Int {
        return videoList.size
    }
}
