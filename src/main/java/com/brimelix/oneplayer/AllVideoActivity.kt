/*
 * Lists the device's videos in tabbed pages and lets the user act on a multi-selection by
 * deleting, sharing or playing it. Selection state is not held here: ListAdapter.selectedPositions
 * and ListAdapter.selectedUri are static lists filled by the list adapter.
 * PlaceholderFragment.videosList and PlaceholderFragment.listAdapter are also static, and this
 * activity edits them directly to keep the visible list in step with deletions. Deletion that
 * needs user consent leaves through a system intent sender and comes back in onActivityResult,
 * which finishes the cleanup. The delete flag then makes onResume hide the action bar.
 */
package com.brimelix.oneplayer

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentSender
import android.app.RecoverableSecurityException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.brimelix.oneplayer.exrtas.ListAdapter
import com.brimelix.oneplayer.ui.main.PlaceholderFragment
import com.brimelix.oneplayer.ui.main.SectionsPagerAdapter

class AllVideoActivity : AppCompatActivity() {
    private val extensions: Extensions = Extensions()
    /**
     * Set by the delete button and read in onResume, where it hides the action buttons once
     * control returns after a delete.
     */
    private var delete: Boolean = false
    private var reTry: IntentSender? = null

    @SuppressLint("PrivateResource")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_video)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title = " "
        val mainColor = ContextCompat.getColor(this, R.color.app_default)
        window.statusBarColor = mainColor

        val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
        val pages = findViewById<ViewPager>(R.id.view_pager)
        pages.adapter = sectionsPagerAdapter
        val tabs: TabLayout = findViewById(R.id.tabs)
        tabs.setupWithViewPager(pages)
        // Starts the screen with an empty shared video list so entries from an earlier visit are
        // not kept.
        PlaceholderFragment.videosList.clear()

    }

    override fun onResume() {
        // The flag is cleared before hiding, so the actions are hidden only once per delete.
        if (delete) {
            delete = false
            showSelectionActions(false)
        }
        Extensions.main = false
        super.onResume()
    }

    override fun onBackPressed() {
        val tab = findViewById<TabLayout>(R.id.tabs)
        // Back is handled in three steps. On the first tab with a selection, it drops the
        // selection. On the first tab with no selection, it leaves the screen. On any other tab,
        // it returns to the first tab.
        if (tab.selectedTabPosition == 0) {
            if (ListAdapter.selectedPositions.size > 0) {
                // The selected rows are redrawn before the lists are cleared, so their selected
                // look is removed while their positions are still known.
                for (position in ListAdapter.selectedPositions) {
                    PlaceholderFragment.listAdapter?.notifyItemChanged(position)
                }
                ListAdapter.selectedPositions.clear()
                ListAdapter.selectedUri.clear()
                if (findViewById<LinearLayout>(R.id.fab_all).visibility != View.GONE) {
                    findViewById<LinearLayout>(R.id.fab_all).startAnimation(
                        extensions.animation(this, R.anim.toptobtm))
                    findViewById<LinearLayout>(R.id.fab_all).visibility = View.GONE
                }
            } else {
                // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a
                // new one.
                startActivity(Intent(this, MainActivity::class.java) .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        } else {
            findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.select()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK means the user approved the system delete prompt. Anything else cancels,
        // restores the rows and drops the selection.
        if (resultCode == RESULT_OK) {
            //Deletes the video if user gives permission
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // On Android 10 the approval only grants access, so each file is deleted here
                // again. On Android 11 and later, the request from MediaStore.createDeleteRequest
                // has already deleted the files, so only the in-memory list is updated.
                try {
                    // The loop index is used to read selectedUri. The row is looked up again on
                    // each pass because every removal shifts later rows up. For example, if items
                    // sit at rows 3 and 7, removing the first moves the second to row 6, and
                    // indexOf returns 6.
                    for ((pos, _) in ListAdapter.selectedPositions.withIndex()) {
                        val vdo = ListAdapter.selectedUri[pos]
                        this@AllVideoActivity.contentResolver.delete(vdo.data, null, null)
                        val row = PlaceholderFragment.videosList.indexOf(vdo)
                        PlaceholderFragment.videosList.remove(vdo)
                        PlaceholderFragment.listAdapter?.notifyItemRemoved(row)
                    }
                    ListAdapter.selectedPositions.clear()
                    ListAdapter.selectedUri.clear()
                    Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show()

                } catch (e: SecurityException) {
                    Toast.makeText(this, "Unable to Delete", Toast.LENGTH_SHORT).show()
                }
            } else {
                for ((pos, _) in ListAdapter.selectedPositions.withIndex()) {
                    val vdo = ListAdapter.selectedUri[pos]
                    val row = PlaceholderFragment.videosList.indexOf(vdo)
                    PlaceholderFragment.videosList.remove(vdo)
                    PlaceholderFragment.listAdapter?.notifyItemRemoved(row)
                }
                ListAdapter.selectedPositions.clear()
                ListAdapter.selectedUri.clear()
                Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show()
            }
        } else {
            // The selected rows are redrawn to drop their highlight before the selection is
            // cleared.
            for (position in ListAdapter.selectedPositions) {
                PlaceholderFragment.listAdapter?.notifyItemChanged(position)
            }
            ListAdapter.selectedPositions.clear()
            ListAdapter.selectedUri.clear()
            Toast.makeText(this, "Delete Canceled", Toast.LENGTH_SHORT).show()

        }

    }

    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    fun showSelectionActions(show: Boolean) {
        findViewById<FloatingActionButton>(R.id.fab_delete).setOnClickListener {
            delete = true
            // Tries a direct delete first. A SecurityException is thrown when the app may not
            // change another app's media, and it is handled below by asking the user.
            try {
                for ((pos, _) in ListAdapter.selectedPositions.withIndex()) {
                    val vdo = ListAdapter.selectedUri[pos]
                    this@AllVideoActivity.contentResolver.delete(vdo.data, null, null)
                    val row = PlaceholderFragment.videosList.indexOf(vdo)
                    PlaceholderFragment.videosList.remove(vdo)
                    PlaceholderFragment.listAdapter?.notifyItemRemoved(row)
                }
                ListAdapter.selectedPositions.clear()
                ListAdapter.selectedUri.clear()
                Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show()
            } catch (e: SecurityException) {
                // On Android 10 the system supplies a consent intent through
                // RecoverableSecurityException. Its result arrives in onActivityResult with
                // request code 0.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    val intentSender = if (e is RecoverableSecurityException) {
                        e.userAction.actionIntent.intentSender
                    } else null

                    if (intentSender != null) {
                        reTry = intentSender
                        ActivityCompat.startIntentSenderForResult(this, intentSender, 0,null, 0, 0, 0,  null)
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On Android 11 and later, one system prompt covers every selected URI. When
                    // approved, the system performs the deletion itself.
                    try {
                        val uriList = mutableListOf<Uri>()
                        for (vdo in ListAdapter.selectedUri) {
                            uriList.add(vdo.data)
                        }
                        val pi = MediaStore.createDeleteRequest(contentResolver, uriList)
                        ActivityCompat.startIntentSenderForResult(this, pi.intentSender, 0,null, 0, 0, 0,  null)
                    } catch (e1: IntentSender.SendIntentException) {
                        Toast.makeText(
                            this,
                            "Unable to delete. " + e1.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }


        // Sends all selected videos to one chooser as a multi-item video share.
        findViewById<FloatingActionButton>(R.id.fab_share).setOnClickListener {
            val share = Intent()
            share.action = Intent.ACTION_SEND_MULTIPLE
            val uriList = ArrayList<Uri>()
            for (vdo in ListAdapter.selectedUri) {
                uriList.add(vdo.data)
            }
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
            share.type = "video/*"
            startActivity(Intent.createChooser(share, "Select App"))
        }

        findViewById<FloatingActionButton>(R.id.fab_play).setOnClickListener {
            val intent = Intent(this, ActivityPlayer::class.java)
            val uriList = ArrayList<Uri>()
            for (vdo in ListAdapter.selectedUri) {
                uriList.add(vdo.data)
            }
            // The player reads the shared Extensions.exlist and starts from index 0. The URIs also
            // go in the "uri" extra, and the selection is cleared once the player has been
            // launched.
            Extensions.exPosition=0
            val list = Extensions.exlist
            list.clear()
            list.addAll(ListAdapter.selectedUri)
            intent.putParcelableArrayListExtra("uri", uriList)
            startActivity(intent)
            ListAdapter.selectedPositions.clear()
            ListAdapter.selectedUri.clear()

        }
        if (show) {
            if (findViewById<LinearLayout>(R.id.fab_all).visibility == View.GONE) {
                findViewById<LinearLayout>(R.id.fab_all).startAnimation(
                    extensions.animation(this, R.anim.btmtotop)
                )
                findViewById<LinearLayout>(R.id.fab_all).visibility = View.VISIBLE
            }
        } else {
            if (findViewById<LinearLayout>(R.id.fab_all).visibility != View.GONE) {
                findViewById<LinearLayout>(R.id.fab_all).startAnimation(
                    extensions.animation(this, R.anim.toptobtm)
                )
                findViewById<LinearLayout>(R.id.fab_all).visibility = View.GONE
            }
        }
    }
}
