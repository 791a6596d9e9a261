/*
 * Supplies RssCardHelper-built cards to a RecyclerView for a list of RSS items. getItemViewType
 * picks one of three layouts from each item's image size and URL, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder delegates the content to the shared card helper. Cards
 * that move past the furthest position reached so far slide in with an animation, and
 * refreshReadState rebinds read items so their dimming is updated.
 */
package com.velrotor.reader.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.ui.kioskcontent.RssCardViewHolder;

import java.util.List;

public class RssContentAdapter extends RecyclerView.Adapter {

  private static final String TAG = RssContentAdapter.class.getSimpleName();
  private LayoutInflater inflater;
  private final List<FullRSS> rssList;
  private final RssCardHelper cardHelper;
  /**
   * The furthest adapter position animated so far; starting at 1 means positions 0 and 1 never
   * animate and the first animated card is position 2.
   */
  private int lastAnimatedPosition = 1;

  public RssContentAdapter(BaseActivity context, List<FullRSS> rssList) {
      super();
      inflater = context.getLayoutInflater();
      cardHelper = new RssCardHelper(context);
      this.rssList = rssList;
  }


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    return createCardViewHolder(viewGroup, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    bindCard((RssCardViewHolder) viewHolder, position);
  }

  /**
   * View type 2 inflates the left-image layout, type 1 the text-only layout, and any other value,
   * including 0, the top-image layout.
   */
  public RssCardViewHolder createCardViewHolder(ViewGroup viewGroup, int viewType) {
    View rssCard;
    if (viewType == 2) {
      rssCard = inflater.inflate(R.layout.rss_card_left_image, viewGroup, false);
      return new RssCardViewHolder(rssCard);
    } else if (viewType == 1) {
      rssCard = inflater.inflate(R.layout.rss_card_text_only, viewGroup, false);
      return new RssCardViewHolder(rssCard);
    } else {
      rssCard = inflater.inflate(R.layout.rss_card_top_image, viewGroup, false);
      return new RssCardViewHolder(rssCard);
    }
  }

  public void bindCard(RssCardViewHolder viewHolder, int position) {
    if (viewHolder.rootLayout != null) {
      // Uses the holder's getAdapterPosition(), not the position argument. Out of range gives null, which
      // hides the card.
      FullRSS rss = viewHolder.getAdapterPosition() < rssList.size() ? rssList.get(viewHolder.getAdapterPosition()) : null;
      // Passes no provisional and false, so the helper never shows the category and shows the time
      // only for items dated today.
      cardHelper.bind(rss, rssList, null, viewHolder, false);
    }

    // Only cards beyond the furthest position reached animate, so scrolling back up shows cards
    // without the slide-in.
    if (viewHolder.getAdapterPosition() > lastAnimatedPosition) {
      Animation animation = android.view.animation.AnimationUtils.loadAnimation(Application.getAppContext(), R.anim.up_from_bottom);
      viewHolder.rootLayout.startAnimation(animation);
      lastAnimatedPosition = viewHolder.getAdapterPosition();
    }
  }

  @Override
  public int getItemCount() {
    return rssList.size();
  }

  /**
   * A known image narrower than 1.1 times its height takes the left-image layout; for example
   * 100x100 gives 100 < 110, so type 2, while 200x100 fails the test and takes the top-image
   * layout if the item has an image URL. The size test runs before the URL test, and with no URL
   * and no usable size the card is text-only.
   */
  @Override
  public int getItemViewType(int position) {
    FullRSS rss = rssList.get(position);
    FullRSS.ImageSize imageSize = rss.getImageSize();
    if (imageSize.width > 0 && imageSize.height > 0 && imageSize.width < (float)imageSize.height*1.1f) {
      return 2;
    } else if (rss.getImageUrl() != null && rss.getImageUrl().length() > 0) {
      return 0;
    }
    return 1;
  }

  /**
   * Only read items are notified, which updates the dimming of items that became read.
   */
  void refreshReadState() {
    for (int i = 0; i < getItemCount(); i++) {
      FullRSS rss = null;
      if (i < rssList.size()) {
        rss = rssList.get(i);
      }
      if (rss != null && rss.isRead()) {
        // The item is passed as a payload, but onBindViewHolder is overridden only in its
        // two-argument form, so RecyclerView does a full rebind through bindCard.
        notifyItemChanged(i, rss);
      }
    }
  }
}
