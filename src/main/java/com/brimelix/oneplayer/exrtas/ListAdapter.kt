/*
 * Lists ModelVideo rows with tap-to-play and long-press multi-selection. Selection lives in two
 * companion lists shared by every ListAdapter instance. moreOptions appends to both and unselect
 * removes the same index from both, so selectedPositions and selectedUri stay index-aligned. With
 * nothing selected, a tap starts ActivityPlayer and copies the whole list into Extensions. Once
 * anything is selected, taps toggle selection instead. The host is cast to AllVideoActivity unless
 * Extensions.isMain() is true, in which case it is cast to MainActivity.
 */
package com.brimelix.oneplayer.exrtas

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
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
import com.brimelix.oneplayer.AllVideoActivity
import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.MainActivity
import com.brimelix.oneplayer.OnSwipeTouchListener
import com.brimelix.oneplayer.R

class ListAdapter(
    var context: Activity, var videoList: ArrayList<ModelVideo>) : RecyclerView.Adapter<ListAdapter.MyViewHolder>() {
    private val extensions = Extensions()
    companion object{
        // Entries are adapter positions, not ids, so after the list changes they mark whatever
        // rows now sit at those positions.
        var selectedPositions = ArrayList<Int>()
        var selectedUri = ArrayList<ModelVideo>()
    }


    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgViewthumbnail: ImageView
        var textViewDuration: TextView
        var textViewTitle: TextView
        var textViewPath: TextView
        var textViewSize: TextView
        var detail: LinearLayout
        var golden: LinearLayout


        init {
            imgViewthumbnail = itemView.findViewById(R.id.list_imageView)
            textViewDuration = itemView.findViewById(R.id.list_duration)
            textViewTitle = itemView.findViewById(R.id.list_title)
            textViewPath = itemView.findViewById(R.id.list_path)
            textViewSize = itemView.findViewById(R.id.list_size)
            detail = itemView.findViewById(R.id.detail)
            golden = itemView.findViewById(R.id.rv_golden)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_video, parent, false))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val video: ModelVideo = videoList.get(position)
        // Holders are recycled, so the detail view and highlight are reset on every bind before
        // the selection state is applied.
        holder.detail.visibility = View.VISIBLE
        holder.golden.setBackgroundResource(0)

        holder.textViewDuration.text = video.duration
        holder.textViewTitle.text = video.title
        holder.textViewPath.text = extensions.absoultePath(context, video.data)
        holder.textViewSize.text = video.size
        Glide.with(context).load(video.data).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(holder.imgViewthumbnail)

        // If positions 2 and 5 are selected, only rows 2 and 5 get the rv_golden background and
        // every other row is cleared.
        if(selectedPositions.contains(holder.adapterPosition)){
            holder.golden.setBackgroundResource(R.drawable.rv_golden)
        }
        else{
            holder.golden.setBackgroundResource(0)
        }

        // A new listener is set on each bind and captures this bind's video. Positions are re-read
        // from holder.adapterPosition when the event fires.
        holder.itemView.setOnTouchListener(object: OnSwipeTouchListener(context){
            override fun onLongClick() {
                // A long press only adds a selection; on an already selected row it just falls
                // through to the base handling.
                if(!selectedPositions.contains(holder.adapterPosition)){
                    moreOptions(holder, video, holder.adapterPosition)
                }
                super.onLongClick()
            }

            override fun onClick() {
                // Selection mode holds whenever any position is selected: a tap then toggles the
                // row rather than playing it.
                if(selectedPositions.size != 0){
                    if(selectedPositions.contains(holder.adapterPosition)){
                        unselect(holder, holder.adapterPosition)
                    }
                    else{
                        moreOptions(holder, video, holder.adapterPosition)
                    }
                }
                else{
                    // REORDER_TO_FRONT brings an existing ActivityPlayer forward instead of
                    // stacking a new one. The intent carries only this single Uri plus its
                    // position.
                    val play = Intent(context, ActivityPlayer::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    play.putExtra("videoId", video.id)
                    play.putExtra("videoTitle", video.title)
                    val uris = arrayListOf<Uri>()
                    uris.add(video.data)
                    play.putParcelableArrayListExtra("uri", uris)
                    play.putExtra("position", holder.adapterPosition)
                    context.startActivity(play)
                    // The whole videoList and the tapped position are copied into Extensions'
                    // shared fields on a separate thread, started after startActivity returns.
                    object: Thread(){
                        override fun run() {
                            Extensions.exlist.clear()
                            Extensions.exlist.addAll(videoList)
                            Extensions.exPosition = holder.adapterPosition
                            super.run()
                        }
                    }.start()
                }
                super.onClick()
            }

        })
    }

    fun unselect(holder: MyViewHolder, position: Int) {
        // Index is looked up before removal so the matching entry in selectedUri can be dropped;
        // position is an Int, so remove(position) deletes by value here. If position is not
        // selected, index is -1 and removeAt throws.
        val index = selectedPositions.indexOf(position)
        selectedPositions.remove(position)
        selectedUri.removeAt(index)
        holder.golden.setBackgroundResource(0)
        // Once the last selection is removed, AllVideoActivity is told to hide its selection
        // actions.
        if(selectedPositions.size == 0){
            if(!Extensions.isMain()){
                (context as AllVideoActivity).showSelectionActions(false)
            }
            else
                // MainActivity only gets the cast, no further action
                context as MainActivity
        }
    }

    /**
     * Highlights the row and appends position and video at the same index in both lists. It does
     * not check for duplicates, so callers test selectedPositions first. Only AllVideoActivity is
     * asked to show its selection actions.
     */
    fun moreOptions(holder: MyViewHolder, video: ModelVideo, position: Int) {
        holder.golden.setBackgroundResource(R.drawable.rv_golden)
        selectedPositions.add(position)
        selectedUri.add(video)
        if(!Extensions.isMain()){
            (context as AllVideoActivity).showSelectionActions(true)
        }
        else
            // MainActivity only gets the cast, no further action
            context as MainActivity
    }

    /**
     * This count bounds the positions RecyclerView passes to onBindViewHolder.
     */
    override fun getItemCount(): Int {
        return videoList.size
    }
}
