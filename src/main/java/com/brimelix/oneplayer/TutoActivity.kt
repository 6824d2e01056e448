/*
 * Runs a tutorial inside a ViewAnimator, where each tap on the next button moves to the following
 * page and, a quarter second later, recolours the status bar for that page. The field position
 * records which page is showing and picks the branch for the next tap. It is updated before
 * showNext, so the tap after that takes the following branch. The tap that finds position 3 closes
 * the activity.
 */
package com.brimelix.oneplayer

import android.os.Bundle
import android.os.Handler
import android.widget.ViewAnimator
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

class TutoActivity : AppCompatActivity() {
    /**
     * Starts at 1, matching the tuto_video colour set in onCreate. Taps only raise it, so 3 marks
     * the last page.
     */
    var position = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tutorial)
        window.statusBarColor = ContextCompat.getColor(this, R.color.tuto_video)

        val animator = findViewById<ViewAnimator>(R.id.animator)
        // With this set, the first child also plays the in animation when it is first shown, not
        // only the pages that follow.
        animator.setAnimateFirstView(true)
        animator.inAnimation = Extensions().animation(this, R.anim.lefttoright)
        animator.outAnimation = Extensions().animation(this, R.anim.right_out)

        findViewById<MaterialButton>(R.id.tut_next).setOnClickListener {
            when (position) {
                0 -> {
                    // The colour change is posted 250 ms later on the main looper, so it lands
                    // after the tap has started the page transition.
                    Handler(mainLooper).postDelayed(
                        {
                            window.statusBarColor =
                                ContextCompat.getColor(this, R.color.tuto_video)
                        },
                        250
                    )
                    position = 1
                }
                1 -> {
                    Handler(mainLooper).postDelayed(
                        {
                            window.statusBarColor =
                                ContextCompat.getColor(this, R.color.tuto_online)
                        },
                        250
                    )
                    position = 2
                }
                2 -> {
                    Handler(mainLooper).postDelayed(
                        {
                            window.statusBarColor =
                                ContextCompat.getColor(this, R.color.tuto_host)
                        },
                        250
                    )
                    position = 3
                }
                3 -> {
                    finish()
                    // Returning here skips showNext, so the closing tap does not advance past the
                    // last page.
                    return@setOnClickListener
                }
            }
            // Reached from every branch except 3. For example, a first tap with position 1 sets
            // position 2, schedules tuto_online and shows the next child.
            animator.showNext()
        }
    }
}
