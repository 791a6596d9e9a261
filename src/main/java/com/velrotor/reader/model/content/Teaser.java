/*
 * Holds one article teaser from a catalog page, with its image metadata, and moves it between the
 * database, parcels and Java serialization. The constructor resolves an empty category to the
 * section title or to a numbered section label. toContentValues and writeToParcel carry that
 * resolved value. Image getters classify the single image as portrait, landscape or square against
 * a fixed 1.1 aspect tolerance, and two comparators order teasers for display.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.utilities.StringHelper;

import java.io.Serializable;
import java.util.Comparator;

public class Teaser implements Parcelable, Container, Serializable {

    private static final String TAG = Teaser.class.getSimpleName();

    /**
     * Sorts by page ascending, then by priority descending within a page: page 2 priority 5 comes
     * first, then page 2 priority 1, then page 3.
     */
    public static class PageAndPriorityComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByPageAndPriority((Teaser) lhs, (Teaser) rhs);
        }

        public int compareByPageAndPriority(Teaser teaser1, Teaser teaser2) {
            // A null on either side makes the pair compare equal.
            if (teaser1 != null && teaser2 != null) {
                return teaser1.getPage() != teaser2.getPage()
                        ? teaser1.getPage() - teaser2.getPage()
                        : teaser2.getPriority() - teaser1.getPriority();
            }
            return 0;
        }
    }

    /**
     * Sorts by priority alone, highest first; a null on either side compares equal.
     */
    public static class PriorityComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByPriority((Teaser) lhs, (Teaser) rhs);
        }

        public int compareByPriority(Teaser teaser1, Teaser teaser2) {
            if (teaser1 != null && teaser2 != null) {
                return teaser2.getPriority() - teaser1.getPriority();
            }
            return 0;
        }
    }

    public final String customer;
    private final int catalog;
    private final int page;
    private final String title;
    private final String blurb;
    private final String image;
    private final int version;
    private final String published;
    private final String refId;
    private final int imageWidth;
    private final int imageHeight;
    private final String externalId;
    private final String folder;
    private final int priority;
    private final String sectionName;
    private final int sectionNumber;
    private final String category;
    /**
     * Aspect tolerance used by the portrait, landscape and square checks, always set to 1.1 by the
     * constructor.
     */
    private final float ratio;

    public Teaser(String customer,
                  int catalog,
                  int page,
                  String refId,
                  String folder,
                  String title,
                  String blurb,
                  String externalId,
                  String image,
                  int version,
                  String published,
                  int imageWidth,
                  int imageHeight,
                  int priority,
                  String category,
                  String sectionTitle,
                  int sectionId) {
        this.ratio = 1.1f;
        this.customer = customer;
        this.catalog = catalog;
        this.page = page;
        this.refId = refId;
        this.folder = folder;
        this.title = title;
        this.blurb = blurb;
        this.externalId = externalId;
        this.image = image;
        this.version = version;
        this.published = published;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.priority = priority;
        // An empty category takes the section title; if that is also empty, the section_name
        // resource formatted with sectionId is used. sectionName keeps the raw title.
        if (TextUtils.isEmpty(category)) {
            if (TextUtils.isEmpty(sectionTitle)) {
                category = Application.getAppResources().getString(R.string.section_name, sectionId);
            } else {
                category = sectionTitle;
            }
        }
        this.category = category;
        this.sectionName = sectionTitle;
        this.sectionNumber = sectionId;
    }

    @Override
    public String getTableName() {
        return "teasers";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("customer", customer);
        values.put("catalog", catalog);
        values.put("page", page);
        values.put("refid", refId);
        values.put("folder", folder);
        values.put("title", title);
        values.put("blurb", blurb);
        values.put("external_id", externalId);
        values.put("image", image);
        values.put("version", version);
        values.put("published", published);
        values.put("image_width", imageWidth);
        values.put("image_height", imageHeight);
        values.put("priority", priority);
        values.put("category", category);
        values.put("section_name", sectionName);
        values.put("section_number", sectionNumber);
        return values;
    }

    public String getCustomer() {
        return customer;
    }

    public int getCatalog() {
        return catalog;
    }

    public int getPage() {
        return page;
    }

    public String getRefId() {
        return refId;
    }

    /**
     * Passes the stored title through StringHelper.capitalize on each call; the stored value stays
     * unchanged.
     */
    public String getTitle() {
        return StringHelper.capitalize(title);
    }

    public String getBlurb() {
        return blurb;
    }

    public String getImage() {
        return image;
    }

    public int getVersion() {
        return version;
    }

    public String getPublished() {
        return published;
    }

    /**
     * Returns the published text up to the first space, or the whole text when no space lies past
     * index 0; published must not be null.
     */
    public String getPublishedDay() {
        String date = getPublished();
        int day = date.indexOf(' ');
        return (day > 0) ? getPublished().substring(0, day) : date;
    }

    public boolean hasImage() {
        // image must not be null, or this throws NullPointerException.
        return image.length() > 0;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getPriority() {
        return priority;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Uses the same numbered fallback as the constructor when the raw section title is empty.
     */
    public String getSectionName() {
        return !TextUtils.isEmpty(sectionName)
                ? sectionName
                : Application.getAppResources().getString(R.string.section_name, sectionNumber);
    }

    public String getPortraitImage() {
        // Portrait when height exceeds 1.1 times width: an image 100 wide and 120 high gives 110 <
        // 120, so it is returned; otherwise null.
        return (imageWidth * ratio) < imageHeight ? image : null;
    }

    public String getLandscapeImage() {
        // Landscape when width exceeds 1.1 times height: an image 120 wide and 100 high qualifies.
        return (imageHeight * ratio) < imageWidth ? image : null;
    }

    public String getSquareImage() {
        // Square when height over width lies between 1/1.1 (about 0.909) and 1.1: an image 100
        // wide and 105 high gives 1.05 and qualifies. A zero width gives infinity or NaN, both of
        // which fail the range check, so null is returned.
        final float heightWidthRatio = ((float) imageHeight / (float) imageWidth);
        return heightWidthRatio <= ratio && heightWidthRatio >= (1.0f / ratio)
                ? image
                : null;
    }

    public boolean isRead() {
        // Looks up the read state by catalog and refId through ArticleStatusHelper on each call.
        return ArticleStatusHelper.containsArticle(getCatalog(), getRefId());
    }

    private Teaser(Parcel source) {
        // Reads in writeToParcel's order. The category read back is already resolved, so the
        // constructor's fallback applies again only if it was empty.
        this(source.readString(),
                source.readInt(),
                source.readInt(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readInt(),
                source.readString(),
                source.readInt(),
                source.readInt(),
                source.readInt(),
                source.readString(),
                source.readString(),
                source.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes plain sequential fields in the order the Parcel constructor reads them.
        dest.writeString(customer);
        dest.writeInt(catalog);
        dest.writeInt(page);
        dest.writeString(refId);
        dest.writeString(folder);
        dest.writeString(title);
        dest.writeString(blurb);
        dest.writeString(externalId);
        dest.writeString(image);
        dest.writeInt(version);
        dest.writeString(published);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeInt(priority);
        dest.writeString(category);
        dest.writeString(sectionName);
        dest.writeInt(sectionNumber);
    }

    public static final Parcelable.Creator<Teaser> CREATOR = new Parcelable.Creator<Teaser>() {
        public Teaser createFromParcel(Parcel in) {
            return new Teaser(in);
        }

        public Teaser[] newArray(int size) {
            return new Teaser[size];
        }
    };

}
