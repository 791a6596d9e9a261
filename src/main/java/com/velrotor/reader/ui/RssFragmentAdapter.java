/*
 * Builds the RSS pager's tabs once, in the constructor, from a list of feed items. It makes either
 * one tab per category, holding the items whose summary equals that category, or a single tab
 * holding every item. The pager then reads the fixed fragmentTabs list through getItem, getCount
 * and getPageTitle, and nothing changes that list afterwards.
 */
package com.velrotor.reader.ui;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;

import java.util.ArrayList;
import java.util.List;

public class RssFragmentAdapter extends FragmentPagerAdapter{

    /**
     * Each entry pairs a tab title with its fragment, and list order is page order. The list stays
     * empty when the constructor gets a null or empty feed list, so getCount then returns 0.
     */
    private ArrayList<Pair<String, RssContentFragment>> fragmentTabs = new ArrayList<>();
    private final List<String> categories;

    public RssFragmentAdapter(FragmentManager fragmentManager, List<FullRSS> rssList, List<String> categories) {
        super(fragmentManager);
        this.categories = categories;

        if(rssList == null || rssList.size() == 0){
            return;
        }

        if(hasCategoryTabs()){
            addCategoryTabs(rssList, categories);
        }
        else{
            fragmentTabs.add(new Pair<String, RssContentFragment>("", RssContentFragment.newInstance(rssList)));
        }

    }

    private boolean hasCategoryTabs() {
        // Category tabs need the resource flag to be true and at least two categories; with one
        // category or none, the single-tab layout is used.
        return Application.getAppResources().getBoolean(R.bool.show_rss_tab_with_categories) && categories != null && categories.size() > 1;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentTabs.get(position).second;
    }

    @Override
    public int getCount() {
        return fragmentTabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String category = fragmentTabs.get(position).first;

        // In single-tab mode the stored empty title is ignored and the R.string.rss text is shown
        // instead.
        return !hasCategoryTabs() ? Application.getAppResources().getString(R.string.rss) : category;
    }

    private void addCategoryTabs(List<FullRSS> rssList, List<String> categories) {
        
        for(String category : categories){
            List<FullRSS> categoryList = new ArrayList<FullRSS>();
            for(FullRSS rss : rssList){
                // An item joins a category only when its summary equals the category name exactly.
                // Items matching no category appear in no tab, and a category listed twice yields
                // two identical tabs.
                if(category.equals(rss.getSummary())){
                    categoryList.add(rss);
                }
            }

            if(categoryList.size() > 0) {
                fragmentTabs.add(new Pair<>(category, RssContentFragment.newInstance(categoryList)));
            }
        }
    }
}
