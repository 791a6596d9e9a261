package com.velrotor.reader.ui.kioskcontent;

/**
 * Told when a category is picked in a card, or when a card's teaser list of a category collapses.
 */
public interface OnListCollapsedListener {
    /**
     * An implementer that overrides only this also hears of collapses, through the default
     * onListCollapsed.
     */
    void onCategorySelected(String category);

    /** A collapsed list shrinks its card; by default the card of that category is brought into view. */
    default void onListCollapsed(String category) {
        onCategorySelected(category);
    }
}
