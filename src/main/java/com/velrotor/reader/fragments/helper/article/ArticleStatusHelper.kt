/*
 * Stores, per article id, the set of reference ids already seen, keyed by the id as a string;
 * removeArticles drops the whole set at once.
 */
@file:JvmName("ArticleStatusHelper")

package com.velrotor.reader.fragments.helper.article

import android.content.Context
import com.velrotor.reader.Application

/**
 * Keeps track of article reference ids per article id. Stores the article reference ids in shared preferences.
 */
private val preferencesName = "article_preferences"

fun addArticle(articleId: Int, articleRefId: String) {
    if (containsArticle(articleId, articleRefId)) {
        return
    }

    val visitedArticles = Application.getAppContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    val currentArticles = visitedArticles.getStringSet(articleId.toString(), HashSet()).orEmpty()
    // The set returned by getStringSet must not be changed in place, so it is copied before
    // adding.
    val newArticles = HashSet(currentArticles)
    newArticles.add(articleRefId)

    // apply writes to disk asynchronously, but a following containsArticle already sees the new id
    // in memory.
    visitedArticles.edit().putStringSet(articleId.toString(), newArticles).apply()
}

fun containsArticle(articleId: Int, articleRefId: String): Boolean {
    val visitedArticles = Application.getAppContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    val visitedArticlesId = visitedArticles.getStringSet(articleId.toString(), HashSet()).orEmpty()
    return visitedArticlesId.contains(articleRefId)
}

fun removeArticles(articleId: Int) {
    val visitedArticles = Application.getAppContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    visitedArticles.edit().remove(articleId.toString()).apply()
}
