/*
 * Serializable pairing of a query string with the search hits it returned.
 */
package com.velrotor.reader.model.content.search

import java.io.Serializable

interface SearchResultSet : Serializable {
    fun getResults(): List<SearchResult>
    fun getQuery(): String
}
