/*
 * Keeps the library screen's catalogs, covers keyed by Long, articles, loading flag, state and
 * search query in a ViewModel, so they survive configuration changes.
 */
package com.velrotor.reader.ui.librarycontent

import android.arch.lifecycle.ViewModel
import com.velrotor.reader.model.content.Article
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.ui.LibraryActivity
import java.util.HashMap

class LibraryViewModel : ViewModel() {

    val catalogs: MutableList<Catalog> = mutableListOf()
    val topStoryCovers: HashMap<Long, TopStoryCoverData> = HashMap(0)
    val articles: MutableList<Article> = mutableListOf()
    /**
     * The getter is exposed to Java as isLoading().
     */
    @get:JvmName("isLoading") var loading: Boolean = false
    var state: LibraryActivity.StateOfLibrary = LibraryActivity.StateOfLibrary.NORMAL
    var searchQuery: String? = null

}
