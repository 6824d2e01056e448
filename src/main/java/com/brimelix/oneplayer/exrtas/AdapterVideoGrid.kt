/*
 * Shows video thumbnails in a RecyclerView grid, opens a tapped video in ActivityPlayer and, on
 * long press, reveals a per-row panel for sharing the video and toggling it as a favourite.
 * Favourites live in one shared-preference string of comma-separated URIs, which both the
 * long-press rendering and the toggle read, with "no" standing for an empty set. Tapping also
 * copies the whole list and the row position into Extensions' shared fields, and removing a
 * favourite deletes the row from videosList and redraws every row.
 */
package com.brimelix.oneplayer.exrtas

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.brimelix.oneplayer.ActivityPlayer
import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.R

class AdapterVideoGrid(context: Context, videosList: ArrayList<ModelVideo>): RecyclerView.Adapter<AdapterVideoGrid.MyViewHolder>() {
    var context = context
    /**
     * Keeps the reference it is given, so removals made here also change the caller's list.
     */
    var videosList = videosList
    val extensions=Extensions()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView=LayoutInflater.from(parent.context).inflate(R.layout.row_video,parent,false)
        return  MyViewHolder(itemView)

    }

    override fun getItemCount(): Int {
        return videosList.size

    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Rows are recycled, so the long-press panel and golden background left by another item
        // must be cleared before this one is bound.
        holder.more.visibility=View.GONE
        holder.grid.setBackgroundResource(0)
        val modelVideo=videosList[position]
        holder.tv_duration.text=modelVideo.duration
        Glide.with(context).load(modelVideo.data).diskCacheStrategy(
            DiskCacheStrategy.RESOURCE).into(holder.imgView_thumbnail)
        // The intent carries only this one URI; the full list and index reach the player through
        // Extensions.exlist and exPosition, which are replaced on every tap.
        holder.itemView.setOnClickListener {
            val uris= ArrayList<Uri>()
            uris.add(modelVideo.data)
            val intent= Intent(it.context,ActivityPlayer::class.java)
            intent.putExtra("videoId",modelVideo.id)
            intent.putExtra("videoTitle",modelVideo.title
            )
            intent.putParcelableArrayListExtra("uri",uris)
            it.context.startActivity(intent)
            Extensions.exlist.clear()
            Extensions.exlist.addAll(videosList)
            Extensions.exPosition=position
        }
        holder.itemView.setOnLongClickListener(object :View.OnLongClickListener{
            override fun onLongClick(view: View?): Boolean {
                holder.more.visibility=View.VISIBLE
                holder.grid.setBackgroundResource(R.drawable.rv_golden)
                holder.more.startAnimation(extensions.animation(context,R.anim.lefttoright))
                // The icon is chosen by exact match among the comma-separated entries, so a URI
                // that is only a substring of another entry does not count as a favourite.
                val fav=extensions.readSharedPreference(context,"fav","uri",0) as String
                if (fav.split(",").contains(modelVideo.data.toString())){
                    holder.fav.setImageResource(R.drawable.favourite_filled)
                }else{
                    holder.fav.setImageResource(R.drawable.abc_fav)
                }
                holder.fav.setOnClickListener{
                    val favour = extensions.readSharedPreference(context, "fav", "uri", 0) as String
                    if (favour.split(",").contains(modelVideo.data.toString())) {
                       // With stored "a,b", removing a replaces "a," and stores "b"; removing b
                       // finds no "b,", keeps "a,b", and the suffix check below then stores "a"; a
                       // lone "a" with no comma is stored as "no".
                       val remaining= if (!favour.contains(",",true)&&favour.contains(modelVideo.data.toString(),false)){
                            val remaining = favour.replace(modelVideo.data.toString(), "", false)
                            extensions.sharedPreference(context, "no", "fav", "uri", 0)
                            remaining
                        } else {
                            val remaining = favour.replace(modelVideo.data.toString() + ",", "", false)
                            extensions.sharedPreference(context, remaining, "fav", "uri", 0)
                            remaining
                        }
                        // Covers the last entry, which has a comma before it but none after it.
                        if (remaining.endsWith(","+modelVideo.data.toString())) {
                            extensions.sharedPreference(context,remaining.removeSuffix(","+modelVideo.data.toString()),"fav","uri", 0)
                        }
                        holder.fav.setImageResource(R.drawable.abc_fav)
                        // An index that no longer fits the list is ignored; notifyDataSetChanged
                        // then rebinds every row, so the rows after it shift up.
                        try {
                            videosList.removeAt(position)

                        }catch (e: IndexOutOfBoundsException) {

                        }
                        catch (e: UninitializedPropertyAccessException) {

                        }
                        notifyDataSetChanged()
                        Toast.makeText(context, "Removed from Favourite", Toast.LENGTH_SHORT).show()
                    }
                    else{
                        holder.fav.setImageResource(R.drawable.favourite_filled)
                        Toast.makeText(context,"Added to favourite", Toast.LENGTH_SHORT).show()

                        // New favourites are prepended, so adding c to "a,b" stores "c,a,b", while
                        // the "no" marker is replaced rather than kept.
                        if (favour=="no"){
                            extensions.sharedPreference(context, modelVideo.data.toString(),"fav","uri", 0)

                        }else {
                            extensions.sharedPreference(context, modelVideo.data.toString() + "," + favour, "fav", "uri", 0)


                        }

                    }

                }
                // Sends the video URI as a stream of any video type through the system chooser.
                holder.share.setOnClickListener { val intent= Intent()
                    intent.action=Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_STREAM,  modelVideo.data)
                    intent.type="video/*"
                    context.startActivity(Intent.createChooser(intent,"Select App"))
                }
                // Returning true consumes the press, so the click listener does not also start the
                // player.
                return true
            }

        })

    }
    class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var imgView_thumbnail: ImageView = itemView.findViewById(R.id.imageView_thumbnail)
        var tv_duration: TextView = itemView.findViewById(R.id.tv_duration)
        var share = itemView.findViewById<View>(R.id.grid_share) as ImageView
        var fav = itemView.findViewById<View>(R.id.grid_fav) as ImageView
        var more = itemView.findViewById<View>(R.id.grid_more) as LinearLayout
        var grid = itemView.findViewById<View>(R.id.grid) as ConstraintLayout

    }
}
