/*
 * Gives AllVideoActivity's view pager one PlaceholderFragment per position and that position's
 * title from TAB_TITLES. The array's length sets the tab count, so a new tab needs only a new
 * title here.
 */
package com.brimelix.oneplayer.ui.main

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.brimelix.oneplayer.R

/**
 * Array order is tab order and matches the position each PlaceholderFragment is given.
 */
private val TAB_TITLES = arrayOf(R.string.tab_text_1, R.string.tab_text_3, R.string.tab_text_2)

/**
 * The three tabs of AllVideoActivity: 0 all videos, 1 favourites, 2 folders.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = PlaceholderFragment.newInstance(position)

    override fun getPageTitle(position: Int): CharSequence = context.resources.getString(TAB_TITLES[position])

    override fun getCount(): Int = TAB_TITLES.size
}
