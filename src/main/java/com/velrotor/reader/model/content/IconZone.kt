/*
 * Zone built with null as its first argument that also keeps the Article passed in.
 */
package com.velrotor.reader.model.content

open class IconZone(article: Article, path: String, width: Int, height: Int) : Zone(null, path, width, height) {
    val article: Article
    init {
        this.article = article
    }
}
