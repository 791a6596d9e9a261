/*
 * Binds the provisional-based kiosk cards (front page, sections, article teasers, cover image and
 * appendix) by sending each call to a helper built once in the constructor. Every helper except
 * the appendix one receives the same provisional. The teaser list is read only to find a teaser by
 * index and to tell the front page helper whether any teasers exist.
 */
package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.ui.ArticleTeaserCardHelper;
import com.velrotor.reader.ui.CoverImageCardHelper;

import java.util.List;

public class KioskContentFactory {
    private final Provisional provisional;
    private final FrontPageCardHelper frontPageCardHelper;
    private final SectionsCardHelper sectionsCardHelper;
    private final ArticleTeaserCardHelper articleTeaserCardHelper;
    private final CoverImageCardHelper coverImageCardHelper;
    private final AppendixCardHelper appendixCardHelper;
    private final List<Teaser> teasers;
    private final List<Provisional> appendixProvisionals;

    public KioskContentFactory(BaseActivity activity, Provisional provisional, List<Teaser> teasers, List<Provisional> appendixProvisionals) {
        this.provisional = provisional;
        this.appendixProvisionals = appendixProvisionals;
        this.teasers = teasers;

        frontPageCardHelper = new FrontPageCardHelper(activity, this.provisional);
        sectionsCardHelper = new SectionsCardHelper(activity, this.provisional);
        articleTeaserCardHelper = new ArticleTeaserCardHelper(activity, this.provisional);
        coverImageCardHelper = new CoverImageCardHelper(activity, this.provisional);
        appendixCardHelper = new AppendixCardHelper(activity, this.appendixProvisionals);
    }

    /**
     * A position past the end of the list passes a null teaser to the helper instead of throwing;
     * the size check needs a non-null teaser list.
     */
    public void updateArticleTeaser(int position, TeaserCardViewHolder cardViewHolder) {
        Teaser teaser = null;
        if (position < teasers.size()) {
            teaser = teasers.get(position);
        }
        articleTeaserCardHelper.applyReadDimming(teaser, cardViewHolder);
    }

    public void bindArticleTeaser(int position, TeaserCardViewHolder cardViewHolder) {
        Teaser teaser = null;
        if (position < teasers.size()) {
            teaser = teasers.get(position);
        }
        articleTeaserCardHelper.bind(teaser, cardViewHolder);
    }

    /**
     * A null teaser leaves the holder untouched.
     */
    public void bindCoverImage(Teaser coverImageTeaser, CoverImageCardViewHolder cardViewHolder) {
        if (coverImageTeaser != null) {
            coverImageCardHelper.bind(coverImageTeaser, cardViewHolder);
        }
    }

    /**
     * hasTeasers treats a null or empty teaser list as having no teasers.
     */
    public void bindFrontPage(FrontPageCardViewHolder cardViewHolder) {
        frontPageCardHelper.bindCard(cardViewHolder, hasTeasers());
    }

    protected boolean hasTeasers() {
        return teasers != null && teasers.size() > 0;
    }

    public void bindSections(FrontPageCardViewHolder cardViewHolder) {
        sectionsCardHelper.setUpSections(cardViewHolder);
    }

    public void bindAppendix(AppendixCardViewHolder cardViewHolder) {
        appendixCardHelper.setup(cardViewHolder);
    }
}
