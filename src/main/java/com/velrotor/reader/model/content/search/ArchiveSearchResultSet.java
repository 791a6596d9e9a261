package com.velrotor.reader.model.content.search;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of archive search hits: the offset of the next page (negative at the end), the total
 * hit count of the query and the hits.
 */
public class ArchiveSearchResultSet implements SearchResultSet {

    private final int offset;
    private final int totalCount;
    private final ArrayList<SearchResult> results;
    /**
     * Empty until setQuery is called, so getQuery doesn't return null unless null is set.
     */
    private String query = "";

    public ArchiveSearchResultSet(int offset, int totalCount, List<? extends SearchResult> results) {
        this.offset = offset;
        this.totalCount = totalCount;
        // A copy, so later changes to the caller's list don't reach this set.
        this.results = new ArrayList<>(results);
    }

    public int getNextOffset() {
        return offset;
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public List<SearchResult> getResults() {
        return results;
    }

    @Override
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
