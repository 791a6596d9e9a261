/*
 * Binds one category card of the kiosk list: a title strip colored from the app config's
 * "category_colors" map and a nested vertical list of that category's teasers. The constructor
 * reads the color map once; bind then runs per position and installs a new TeaserListAdapter,
 * which refresh later notifies. The color map and the divider decoration are shared by every
 * holder this helper binds, while each bind gets its own layout manager and adapter.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.UIHelper;
import android.support.v7.widget.DividerItemDecoration;

import java.util.List;

import org.json.JSONObject;

public class CategoryListCardHelper {
    private static final String TAG = CategoryListCardHelper.class.getSimpleName();

    private List<String> categories;
    private List<Teaser> teasers;
    private BaseActivity activity;
    private JSONObject categoryColors;
    private LinearLayoutManager layoutManager;
    private final Provisional provisional;
    private final DividerItemDecoration divider;

    public CategoryListCardHelper(BaseActivity activity, Provisional provisional, List<String> categories, List<Teaser> teasers){
        this.activity = activity;
        this.provisional = provisional;
        this.divider = new DividerItemDecoration(Application.getAppContext(), LinearLayoutManager.VERTICAL);
        this.categories = categories;
        this.teasers = teasers;
        categoryColors = AppConfig.getConfig().getConfigJson().optJSONObject("category_colors");
        // optJSONObject returns null when the key is absent or not an object; the empty object
        // keeps later optString lookups in bind returning an empty string for unknown categories.
        if(categoryColors == null){
            categoryColors = new JSONObject();
        }
    }

    public void bind(int position, final CategoryListCardViewHolder holder, final boolean collapsed, OnListCollapsedListener listener) {
        String category = categories.get(position);

        // Show category title, if any
        if (!TextUtils.isEmpty(category)) {
            // Has category
            holder.categoryTitle.setVisibility(View.VISIBLE);
            holder.categoryTitle.setText(category);

            String textColor = categoryColors.optString(category);
            if (!TextUtils.isEmpty(textColor)) {
                // The configured value must be a string Color.parseColor accepts, such as #RRGGBB,
                // or it throws IllegalArgumentException. A color UIHelper.isDarkColor reports as
                // dark gets white text, any other gets theme_primary text, on the configured
                // background either way.
                int color = Color.parseColor(textColor);
                boolean colorIsDark = UIHelper.isDarkColor(color);
                holder.categoryTitle.setTextColor(colorIsDark ? Color.WHITE : Application.getAppResources().getColor(R.color.theme_primary));
                holder.categoryTitle.setBackgroundColor(color);
            } else {
                // Text color and background are set in both branches because a recycled holder may
                // still carry another category's colors.
                holder.categoryTitle.setTextColor(Application.getAppResources().getColor(R.color.theme_primary));
                holder.categoryTitle.setBackgroundResource(R.color.lighter_grey);
            }
            L.debug(TAG, "Section color for category "+category+" is "+textColor);

        } else {
            // No category, so the title is hidden
            holder.categoryTitle.setVisibility(View.GONE);
        }

        // Populate teasers
        final List<Teaser> items = GetTeaserContent.filterTeasers(category, teasers);

        // Only lists of three or more teasers get a toggling title: 3 items install the listener,
        // 2 clear it. The collapsed flag is captured at bind time, so a card bound collapsed
        // ignores title clicks until it is bound again.
        if (items.size() > 2) {
            holder.categoryTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeaserListAdapter adapter = (TeaserListAdapter) holder.recyclerView.getAdapter();
                    if (adapter != null && !collapsed) {
                        adapter.toggleExpanded();
                    }
                }
            });
        } else {
            holder.categoryTitle.setOnClickListener(null);
        }

        // A new layout manager is created for each card
        layoutManager = new LinearLayoutManager(activity,  LinearLayoutManager.VERTICAL, false);
        // RecyclerView rejects a LayoutManager already attached to another RecyclerView, so the
        // field is replaced on every bind rather than shared between cards.
        holder.recyclerView.setLayoutManager(layoutManager);
        // The shared divider is removed before it is added, so a recycled holder keeps only one.
        holder.recyclerView.removeItemDecoration(divider);
        holder.recyclerView.addItemDecoration(divider);
        holder.recyclerView.setAdapter(new TeaserListAdapter(activity, provisional, items, collapsed, listener));
    }

    public void refresh(final CategoryListCardViewHolder holder){
        // bind must have run on this holder first, since bind is what installs the adapter
        // notified here.
        holder.recyclerView.getAdapter().notifyDataSetChanged();
    }
}
