/*
 * Represents one article of a catalog as a page zone with text fields, images, bylines, videos and
 * related articles, and maps it to database rows. toContentValues builds the row for the articles
 * table, while the two toContentValuesWith methods build HTML-stripped text plus image captions
 * keyed by an article id. Search terms set through setSearchTerms drive the getHighlighted
 * getters, which use findSearchHits to find each occurrence of each term and wrap it in a
 * search_hit span. Bylines and videos load from DatabaseHelper by articleId on first access, so
 * articleId must be settled before those getters are first called. Three nested comparators order
 * articles in lists.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.util.SparseArray;

import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.StringHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The Zone fields are reused here: name is written as the refid column and coordinates as the path
 * column, and equality combines articleId with name.
 */
public class Article extends Zone implements Container, SearchResult {

    /**
     * Orders by page ascending, then by priority descending. Pages 3 and 5 put the page 3 article
     * first, and on the same page priority 7 comes before priority 2. A null on either side yields
     * 0, so a null counts as equal to anything.
     */
    public static class PageAndPriorityComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return comparePageAndPriority((Article) object1, (Article) object2);
        }

        public int comparePageAndPriority(Article article1, Article article2) {
            if (article1 != null && article2 != null) {
                int compare = article1.getPage() - article2.getPage();
                if (compare != 0) {
                    return compare;
                }
                return article2.getPriority() - article1.getPriority();
            }

            return 0;
        }
    }

    /**
     * Orders by priority alone, highest first: priorities 7 and 2 give 2 - 7 = -5, which places 7
     * ahead. A null argument yields 0.
     */
    public static class PriorityComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareByPriority((Article) object1, (Article) object2);
        }

        public int compareByPriority(Article article1, Article article2) {
            if (article1 != null && article2 != null) {
                return article2.getPriority() - article1.getPriority();
            }

            return 0;
        }
    }

    /**
     * Orders by published string descending, then page ascending, then getName() ascending, so the
     * name breaks ties between articles on the same page of the same issue. Each article needs a
     * catalog set, because getPublished reads it.
     */
    public static class PublishedPageRefComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return comparePublishedPageRef((Article) object1, (Article) object2);
        }

        public int comparePublishedPageRef(Article article1, Article article2) {
            if (article1 != null && article2 != null) {
                // Newer catalogs come first when the published strings sort chronologically.
                int compare = article2.getPublished().compareTo(article1.getPublished());
                if (compare != 0) {
                    return compare;
                }

                compare = article1.getPage() - article2.getPage();
                if (compare != 0) {
                    return compare;
                }

                return article1.getName().compareTo(article2.getName());
            }

            return 0;
        }
    }

    private static final String TAG = Article.class.getSimpleName();

    /**
     * Null or empty means no highlighting. It is set through setSearchTerms and read by
     * highlightSearchHits and findSearchHits.
     */
    private String[] searchTerms = null;
    private final String title;
    private final String supertitle;
    private final String subtitle;
    private final String blurb;
    private final String byline;
    private final String content;
    private String extra;
    private final String externalId;
    private List<Image> images;
    private final int priority;
    private int articleId;
    private Catalog catalog;
    private List<Byline> bylines;
    private String type;
    private int parentArticleId;
    private List<Article> relatedArticles;
    private List<Video> videos;

    private final int categoryNumber;
    private String categoryName;
    /**
     * Ratio margin for image orientation. An image is portrait when its height exceeds its width
     * by more than this factor and landscape in the reverse case. It is square when height over
     * width lies between 1/1.1 and 1.1.
     */
    private final float aspectTolerance = 1.1f;

    public Article(int articleId, Catalog catalog, int page, String refId, String title, String path, String blurb, String byline, String content, String extra, String subtitle, String supertitle, int zPosition, String externalId, List<Image> images, int priority, List<Byline> bylines, String type, int parentArticleId, List<Article> relatedArticles, List<Video> videos, int categoryNumber, String categoryName) {
        super(refId, path, page, zPosition);
        this.articleId = articleId;
        this.catalog = catalog;
        this.supertitle = supertitle;
        this.title = title;
        this.subtitle = subtitle;
        this.blurb = blurb;
        this.byline = byline;
        this.content = content;
        // A null extra becomes the empty string, so the stored extra is never null when it reaches
        // toContentValues or stripHtml.
        this.extra = extra != null ? extra : "";
        this.externalId = externalId;
        this.images = images;
        this.priority = priority;
        this.bylines = bylines;
        this.type = type;
        this.parentArticleId = parentArticleId;
        this.relatedArticles = relatedArticles;
        this.videos = videos;
        this.categoryNumber = categoryNumber;
        this.categoryName = categoryName;

        // Gives each image a back-reference to this article. setImages does not repeat this step
        // for images it installs.
        if (images != null) {
            for (Image image : images) {
                image.setArticle(this);
            }
        }
    }

    @Override
    public String getTableName() {
        return "articles";
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        // getCatalogId returns the catalog's database row id, which is the catalogID
        // foreign key.
        values.put("catalogID", catalog.getCatalogId());
        // page, name, coordinates and zPosition come from Zone, and name and coordinates are
        // stored under the refid and path columns.
        values.put("page", page);
        values.put("refid", name);
        values.put("title", title);
        values.put("path", coordinates);
        values.put("blurb", blurb);
        values.put("byline", byline);
        values.put("content", content);
        values.put("extra", extra);
        values.put("subtitle", subtitle);
        values.put("supertitle", supertitle);
        values.put("z_position", zPosition);
        values.put("external_id", externalId);
        values.put("priority", priority);
        values.put("type", type);
        values.put("parent_article", parentArticleId);
        values.put("category_number", categoryNumber);
        values.put("category_name", categoryName);

        return values;
    }

    @Override
    public String toString() {
        // Checks catalog for null, unlike the other catalog-backed methods here, so it works
        // before setCatalog has been called.
        return "Article (" + (catalog != null ? catalog.getCatalogId() : "no catalog") + "): page " + page + ", refID: '" + name + "', Title: '" + title + "', path: '" + coordinates + "'";
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof Article)) {
            return false;
        }

        final Article that = (Article) object;

        // Two articles are equal when both the article id and the ref id match.
        if (this.articleId != that.articleId || !this.name.equals(that.name)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal articles get equal hashes.
        // name must be non-null for this and for equals.
        return 31 * articleId + name.hashCode();
    }

    public String getFolderId() {
        return catalog.getFolderId();
    }

    @Override
    public String getPublished() {
        // Reads through catalog, so PublishedPageRefComparator depends on every compared article
        // having a catalog.
        return catalog.getPublished();
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public String getHighlightedTitle() {
        // Highlights hits before capitalizing. A null title becomes the empty string.
        return StringHelper.capitalize(highlightSearchHits(this.title));
    }

    public String getHighlightedSupertitle() {
        return StringHelper.capitalize(highlightSearchHits(this.supertitle));
    }

    public String getHighlightedSubtitle() {
        return StringHelper.capitalize(highlightSearchHits(this.subtitle));
    }

    public String getHighlightedBlurb() {
        return highlightSearchHits(this.blurb);
    }

    public String getHighlightedContent() {
        return highlightSearchHits(this.content);
    }

    public String getContent() {
        return this.content;
    }

    public String getType() {
        return type;
    }

    public String getExternalId() {
        return externalId;
    }

    public List<Image> getImages() {
        // Returns a fresh empty list when images is null so callers can iterate, but adding to
        // that list does not attach images to the article.
        return images != null ? images : new ArrayList<Image>();
    }

    public List<Image> getPortraitImages() {
        // Returns null when images is null, unlike getImages. A 100 wide, 120 high image passes
        // because 100 times 1.1 is 110, which is below 120. A 100 by 105 image fails here and
        // counts as square instead.
        List<Image> portraitImages = null;

        if (images != null) {
            portraitImages = new ArrayList<>(images.size());

            for (Image image : images) {
                if (image.getWidth() * aspectTolerance < image.getHeight()) {
                    portraitImages.add(image);
                }
            }
        }

        return portraitImages;
    }

    public List<Image> getLandscapeImages() {
        // Mirrors getPortraitImages with width and height swapped: 120 wide and 100 high
        // qualifies, since 100 times 1.1 = 110 < 120. It also returns null when images is null.
        List<Image> landscapeImages = null;

        if (images != null) {
            landscapeImages = new ArrayList<>(images.size());

            for (Image image : images) {
                if (image.getHeight() * aspectTolerance < image.getWidth()) {
                    landscapeImages.add(image);
                }
            }
        }

        return landscapeImages;
    }

    public List<Image> getSquareImages() {
        List<Image> squareImages = null;

        if (images != null) {
            squareImages = new ArrayList<>(images.size());

            for (Image image : images) {
                // The ratio is height over width in float. For 100 wide and 105 high it is 1.05,
                // which lies inside 1/1.1 (about 0.909) to 1.1, so the image is square.
                float ratio = (float) image.getHeight() / (float) image.getWidth();
                if (ratio <= aspectTolerance && ratio >= 1 / aspectTolerance) {
                    squareImages.add(image);
                }
            }
        }

        return squareImages;
    }

    public int getArticleId() {
        return articleId;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Builds HTML-stripped text values keyed by the given article id and by
     * catalog.getCatalogId(), the catalog's row id. image_captions holds the joined captions from
     * getImageCaptions. catalog must be set.
     */
    public ContentValues toContentValuesWithArticleId(long articleId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("article_id", articleId);
        contentValues.put("catalogID", catalog.getCatalogId());
        contentValues.put("title", StringHelper.stripHtml(title));
        contentValues.put("blurb", StringHelper.stripHtml(blurb));
        contentValues.put("byline", StringHelper.stripHtml(byline));
        contentValues.put("content", StringHelper.stripHtml(content));
        contentValues.put("extra", StringHelper.stripHtml(extra));
        contentValues.put("subtitle", StringHelper.stripHtml(subtitle));
        contentValues.put("supertitle", StringHelper.stripHtml(supertitle));
        contentValues.put("image_captions", StringHelper.stripHtml(getImageCaptions()));

        return contentValues;
    }

    /**
     * Uses the same columns as toContentValuesWithArticleId, but catalogID comes from the caller,
     * so this variant never reads the catalog field.
     */
    public ContentValues toContentValuesWithCatalogId(long articleId, int catalogID) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("article_id", articleId);
        contentValues.put("catalogID", catalogID);
        contentValues.put("title", StringHelper.stripHtml(title));
        contentValues.put("blurb", StringHelper.stripHtml(blurb));
        contentValues.put("byline", StringHelper.stripHtml(byline));
        contentValues.put("content", StringHelper.stripHtml(content));
        contentValues.put("extra", StringHelper.stripHtml(extra));
        contentValues.put("subtitle", StringHelper.stripHtml(subtitle));
        contentValues.put("supertitle", StringHelper.stripHtml(supertitle));
        contentValues.put("image_captions", StringHelper.stripHtml(getImageCaptions()));

        return contentValues;
    }

    /**
     * Walks subject once, opening a search_hit span wherever findSearchHits recorded a hit and
     * closing it after as many characters as that term has. For subject abc and term b the output
     * is a, an opening span, b, a closing span, then c. A null subject gives the empty string, and
     * no terms returns subject unchanged.
     */
    private String highlightSearchHits(String subject) {
        if (subject == null) {
            return "";
        }

        if (searchTerms == null || searchTerms.length == 0) {
            return subject;
        }

        SparseArray<String> searchHits = findSearchHits(subject);
        StringBuilder stringBuilder = new StringBuilder();
        String searchTerm = null;
        boolean inHighlight = false;
        int currentLength = 0;
        for (int index = 0; index < subject.length(); index++) {
            // SparseArray.get returns null for indices that have no hit.
            String highlight = searchHits.get(index);

            if (highlight != null) {
                stringBuilder.append("<span class=\"search_hit\">");
                // A hit that starts inside a running highlight restarts the character count for
                // the new term.
                searchTerm = highlight;
                inHighlight = true;
                currentLength = 0;
            }
            stringBuilder.append(subject.charAt(index));
            if (inHighlight) {
                currentLength++;
                if (currentLength == searchTerm.length()) {
                    stringBuilder.append("</span>");
                    inHighlight = false;
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Maps each start index of every non-empty term to that term. Each search resumes one past the
     * previous hit, so overlapping hits are found. For subject abab and term ab, hits land at 0
     * and 2, then indexOf from 3 returns -1 and the loop ends. When two terms hit at the same
     * index, the SparseArray keeps the later term.
     */
    private SparseArray<String> findSearchHits(String subject) {
        SparseArray<String> searchHits = new SparseArray<>();

        for (String term : searchTerms) {
            if (term.isEmpty()) {
                continue;
            }
            boolean firstHit = true;
            int hitIndex = 0;

            while (hitIndex != -1) {
                if (firstHit) {
                    firstHit = false;
                } else {
                    hitIndex++;
                }

                // An empty term matches at every index and indexOf never returns -1 for it, so
                // empty terms are skipped above.
                hitIndex = subject.indexOf(term, hitIndex);

                if (hitIndex != -1) {
                    searchHits.append(hitIndex, term);
                }
            }
        }

        return searchHits;
    }

    /**
     * Puts a space after each caption, so captions A and B give A B followed by a space.
     */
    private String getImageCaptions() {
        String captions = "";
        List<Image> images = getImages();

        if (images != null) {
            for (Image i : images) {
                captions += i.getCaption() + " ";
            }
        }

        return captions;
    }

    /**
     * Loads bylines from DatabaseHelper on the first call and caches them. A later setArticleId
     * does not reload them, so set the id before the first call or replace the list with
     * setBylines.
     */
    public List<Byline> getBylines() {
        if (bylines == null) {
            bylines = DatabaseHelper.getInstance().getBylines(articleId);
        }

        return bylines;
    }

    /**
     * Loads lazily like getBylines, keyed by the articleId at the first call. No setter exists for
     * videos, so the cached list stays for the life of the object.
     */
    public List<Video> getVideos() {
        if (videos == null) {
            videos = DatabaseHelper.getInstance().getVideos(articleId);
        }

        return videos;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    public List<Article> getRelatedArticles() {
        return relatedArticles;
    }

    public void setParentArticleId(int parentArticleId) {
        this.parentArticleId = parentArticleId;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public void setBylines(ArrayList<Byline> bylines) {
        this.bylines = bylines;
    }

    public void setRelatedArticles(List<Article> relatedArticles) {
        this.relatedArticles = relatedArticles;
    }

    public int getCategoryNumber() {
        return categoryNumber;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void updateStatus() {
        // Records this article in ArticleStatusHelper keyed by getCatalogId() and getName().
        // isStatusSet checks the same pair.
        ArticleStatusHelper.addArticle(getCatalogId(), getName());
    }

    public boolean isStatusSet() {
        return ArticleStatusHelper.containsArticle(getCatalogId(), getName());
    }

    @Override
    public String getCustomer() {
        return catalog.getCustomer();
    }

    /**
     * Returns the catalog number from Catalog.getCatalog(), not the database row id that
     * toContentValues writes as catalogID.
     */
    @Override
    public int getCatalogId() {
        return catalog.getCatalog();
    }

    public String getArticleRef() {
        return name;
    }

    public String getHeadline() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Takes effect on the next getHighlighted call, and the text fields themselves are never
     * altered.
     */
    public void setSearchTerms(String[] searchTerms) {
        this.searchTerms = searchTerms;
    }

    // reader: the pages this article's zones lie on (set by the reader), else its own page
    private transient List<Integer> pages;

    public List<Integer> getPages() {
        // Falls back to a one-element list of the article's own page, which cannot be modified.
        return pages != null ? pages : java.util.Collections.singletonList(page);
    }

    public void setPages(List<Integer> pages) {
        this.pages = pages;
    }
}
