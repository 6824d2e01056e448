// Stand-in for the kotlin-android-extensions synthetic views of activity_main (the plugin was
// removed from Kotlin): the names MainActivity uses, each looked up by its id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.brimelix.oneplayer.R
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Each access calls findViewById anew, whereas the plugin's synthetic properties cached each view
 * per activity.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.toolbar_layout: CollapsingToolbarLayout get() = findViewById(R.id.toolbar_layout)
val Activity.isList: ImageView get() = findViewById(R.id.isList)
val Activity.all_video_card: CardView get() = findViewById(R.id.all_video_card)
val Activity.main_status: TextView get() = findViewById(R.id.main_status)
val Activity.my_template: TemplateView get() = findViewById(R.id.my_template)
val Activity.recyclerView_videos: RecyclerView get() = findViewById(R.id.recyclerView_videos)
val Activity.fab_main: FloatingActionButton get() = findViewById(R.id.fab_main)
val Activity.main_empty_lottie: LottieAnimationView get() = findViewById(R.id.main_empty_lottie)
val Activity.scroll_main: NestedScrollView get() = findViewById(R.id.scroll_main)
val Activity.scroll_rv: NestedScrollView get() = findViewById(R.id.scroll_rv)
val Activity.last_time: TextView get() = findViewById(R.id.last_time)
val Activity.last_text: TextView get() = findViewById(R.id.last_text)
val Activity.last_thumbnail: ImageView get() = findViewById(R.id.last_thumbnail)
