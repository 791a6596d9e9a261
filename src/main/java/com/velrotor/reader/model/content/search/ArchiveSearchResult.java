package com.velrotor.reader.model.content.search;

/**
 * One archive search hit. As a SearchResult, id is the catalog, title the customer, width the page
 * and text the date (yyyy-MM-dd). Hits of the same article are equal, so a hit repeated on a later
 * page is shown once.
 */
public class ArchiveSearchResult implements SearchResult {

    private final String customer;
    private final int catalog;
    private final int page;
    private final String date;
    private final String headline;
    private final String snippet;
    private final String thumbUrl;

    public ArchiveSearchResult(String customer, int catalog, int page, String date, String headline, String snippet, String thumbUrl) {
        this.customer = customer;
        this.catalog = catalog;
        this.page = page;
        this.date = date;
        this.headline = headline;
        this.snippet = snippet;
        this.thumbUrl = thumbUrl;
    }

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public int getCatalogId() {
        return catalog;
    }

    @Override
    public String getCustomer() {
        return customer;
    }

    @Override
    public String getPublished() {
        return date;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ArchiveSearchResult)) {
            return false;
        }
        ArchiveSearchResult that = (ArchiveSearchResult) o;
        // Date, snippet and thumbnail are left out, so hits differing only there count as one.
        // Customer and headline must not be null.
        return catalog == that.catalog && page == that.page && customer.equals(that.customer) && headline.equals(that.headline);
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal hits give equal hashes.
        return ((customer.hashCode() * 31 + catalog) * 31 + page) * 31 + headline.hashCode();
    }
}
