package com.brimelix.oneplayer.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Holds the section index of one tab; PlaceholderFragment observes it through sectionIndex.
 */
class PageViewModel : ViewModel() {

    private val index = MutableLiveData<Int>()
    val sectionIndex: LiveData<Int> = index

    fun setIndex(index: Int) {
        // LiveData.setValue must run on the main thread and notifies active observers at once.
        this.index.value = index
    }
}
