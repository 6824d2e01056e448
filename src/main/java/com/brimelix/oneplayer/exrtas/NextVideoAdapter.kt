/*
 * Shows the player screen's list of upcoming videos as rows with a title and a thumbnail. The row
 * whose adapter position equals the shared Extensions.exPosition gets a bouncing indicator.
 * Tapping a row writes its position into that same shared field and hands the video to the player
 * activity's playNext. The highlight therefore moves to the last picked row whenever rows are
 * bound again.
 */
package com.brimelix.oneplayer.exrtas

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.brimelix.oneplayer.ActivityPlayer
import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.R

class NextVideoAdapter(
    private var nextModel: List<ModelVideo>,
    private var context: ActivityPlayer,

) : RecyclerView.Adapter<NextVideoAdapter.MyViewHolder>() {

    /**
     * Looks up each row view once per holder, so binding only has to set values.
     */
    inner class MyViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.next_name_rv)
        var time: TextView = itemView.findViewById(R.id.next_time_rv)
        var thumbnail: ImageView = itemView.findViewById(R.id.next_thumbnail_rv)
        var image : ImageView = itemView.findViewById(R.id.img_next)
        var next : LinearLayout = itemView.findViewById(R.id.next_item)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_next,parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Logs the bind position, the holder's adapter position and the shared playing position,
        // which can differ while the list changes.
        Extensions.elog(position.toString() + " , " + holder.adapterPosition.toString() + " , " + Extensions.exPosition)
        val videoPlayModel = nextModel[position]
        holder.title.text = videoPlayModel.title
        // Highlight the item that is currently playing
        if (Extensions.exPosition==holder.adapterPosition){
            holder.image.visibility = View.VISIBLE
            holder.image.startAnimation(Extensions().animation(holder.image.context,R.anim.bounce))
        } else {
            // A recycled holder may have shown the indicator for another row.
            holder.image.visibility = View.GONE
        }
        // Disk caching is off, so each bind loads the thumbnail again unless Glide still holds it
        // in memory.
        Glide.with(context).load(videoPlayModel.data).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.thumbnail)
        holder.next.setOnClickListener {
            // Stores the position captured when the row was bound, not a fresh adapter position.
            Extensions.exPosition = position
            context.playNext(videoPlayModel)
        }
    }

    override fun getItemCount(): Int {
        return nextModel.size
    }
}
