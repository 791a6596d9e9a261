/*
 * Serializable view of one search hit: page, catalog id, customer and published text.
 */
package com.velrotor.reader.model.content.search

import java.io.Serializable

interface SearchResult : Serializable {
    fun getPage(): Int
    fun getCatalogId(): Int
    fun getCustomer(): String
    fun getPublished(): String
}
