/*
 * Renders one RSS item into a kiosk card and handles what happens when the card is tapped. bind
 * fills the holder's headline, time, image and text, then fades read items, and finally attaches a
 * click listener that captures the item, the whole list and the holder. On tap the listener may
 * first validate the user on a background executor, then either opens the item's link in another
 * app or starts RssDetailActivity with the item's guid and the full list. The dimming flag and the
 * grayscale filter are instance state, shared by every card bound through the same helper.
 */
package com.velrotor.reader.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.kioskcontent.RssCardViewHolder;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RssCardHelper {

  /**
   * Log tag used by the error logging in bindContent and formatDate.
   */
  public static final String TAG = RssCardHelper.class.getSimpleName();

  private final BaseActivity activity;
  /**
   * Loaded from resources on every bind, so applyReadDimming does nothing until bind has run at
   * least once.
   */
  private boolean shouldDimReadArticles;
  /**
   * Created lazily by getGrayscaleFilter and reused for every read image.
   */
  private ColorMatrixColorFilter grayscaleFilter;

  public RssCardHelper(BaseActivity activity) {
    this.activity = activity;
  }

  /**
   * The dimming flag is read before bindContent because bindContent ends by calling
   * applyReadDimming, which depends on it.
   */
  public void bind(FullRSS rss, List<FullRSS> rssList, Provisional provisionalProvisional, RssCardViewHolder viewHolder, boolean addCategoryIfToday) {
    shouldDimReadArticles = Application.getAppResources().getBoolean(R.bool.should_dim_read_articles);
    bindContent(viewHolder, rss, provisionalProvisional, addCategoryIfToday);
    // Each bind replaces the card's listener, so a recycled holder never opens the item it showed
    // before.
    viewHolder.rootLayout.setOnClickListener(new RssClickListener(activity, rss, rssList, viewHolder));
  }

  /**
   * Read items get alpha 0.5 on their text views and a grayscale image, and unread items go back
   * to full alpha and no filter.
   */
  public void applyReadDimming(FullRSS rss, RssCardViewHolder viewHolder) {
    if (rss != null) {
      boolean read = rss.isRead();
      if (shouldDimReadArticles) {
        viewHolder.headline.setAlpha(read ? 0.5f : 1f);
        viewHolder.time.setAlpha(read ? 0.5f : 1f);
        viewHolder.category.setAlpha(read ? 0.5f : 1f);
        if (viewHolder.image != null) {
          applyGrayscale(viewHolder.image, read);
        }
        if (viewHolder.contentText != null) {
          viewHolder.contentText.setAlpha(read ? 0.5f : 1f);
        }
      }
    }
  }

  /**
   * A null filter removes the grayscale, so an image reused for an unread item shows in colour
   * again.
   */
  private void applyGrayscale(ImageView image, boolean grayscale) {
    if (grayscale) {
      image.setColorFilter(getGrayscaleFilter());
    } else {
      image.setColorFilter(null);
    }
  }

  /**
   * A saturation of 0 gives the color matrix that turns every pixel gray, and one filter instance
   * serves all images.
   */
  private ColorMatrixColorFilter getGrayscaleFilter() {
    if (grayscaleFilter == null) {
      ColorMatrix matrix = new ColorMatrix();
      matrix.setSaturation(0);
      grayscaleFilter = new ColorMatrixColorFilter(matrix);
    }
    return grayscaleFilter;
  }

  /**
   * A null item hides the whole card; otherwise every optional view is explicitly shown or hidden,
   * because the holder may still show an earlier item.
   */
  private void bindContent(final RssCardViewHolder viewHolder, FullRSS rss, Provisional provisional, boolean addCategoryIfToday) {
    if (rss != null) {
      viewHolder.rootLayout.setVisibility(View.VISIBLE);
      viewHolder.headline.setText(rss.getTitle());

      // The ternary's condition is (addCategoryIfToday && provisional != null): with both set, the
      // item counts as today's only when its day equals the provisional's published day. With a
      // null provisional it equals addCategoryIfToday, so the adapter's call with false always
      // gives false here.
      boolean isTodaysRss = addCategoryIfToday && provisional != null ? rss.getDay().equals(provisional.getPublished()) : addCategoryIfToday;
      String formattedDate = formatDate(rss, isTodaysRss);
      viewHolder.time.setText(formattedDate);
      if (addCategoryIfToday) {
        viewHolder.category.setVisibility(View.VISIBLE);
      }
      if (viewHolder.image != null) {
        if (rss.getImageUrl() != null && rss.getImageUrl().length() > 0) {

          // Only AspectImageView can take a size, and an unknown size (0 or less on either side)
          // is logged and leaves the view's ratio as it was.
          if (viewHolder.image instanceof AspectImageView) {
            FullRSS.ImageSize imageSize = rss.getImageSize();
            if (imageSize.width > 0 && imageSize.height > 0) {
              ((AspectImageView) viewHolder.image).setAspectRatioFromSize(imageSize.width, imageSize.height);
            } else {
              L.error(TAG, "Unknown RSS image size " + imageSize.width + "x" + imageSize.height + " on rss " + rss.getTitle());
            }
          }

          String imagePath = rss.getImagePath(rss.getImageUrl());
          if (Storage.getStorage().hasContent(imagePath)) {
            loadImage("file://" + Storage.getStorage().getFile(imagePath).getAbsolutePath(), viewHolder.image);
          } else {
            loadImage(rss.getImageUrl(), viewHolder.image);
          }
          viewHolder.image.setVisibility(View.VISIBLE);
        } else {
          // Clearing the drawable stops a recycled holder from briefly showing the previous item's
          // picture before it is hidden.
          viewHolder.image.setImageDrawable(null);
          viewHolder.image.setVisibility(View.GONE);
        }
      }
      if (viewHolder.contentText != null) {
        // The value of getThumbnailUrl() is shown as HTML body text in contentText, and an empty
        // or null value hides that view.
        String thumbnailUrl = rss.getThumbnailUrl();
        if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
          viewHolder.contentText.setVisibility(View.VISIBLE);
          setHtmlText(viewHolder.contentText, thumbnailUrl);
        } else {
          viewHolder.contentText.setVisibility(View.GONE);
        }
      }
      // Dimming runs last, after the image and text views have been filled for this item.
      applyReadDimming(rss, viewHolder);
    } else {
      viewHolder.rootLayout.setVisibility(View.GONE);
    }
  }

  /**
   * If the stored date can't be parsed, the card shows rss.getTime() unchanged; otherwise the date
   * is reformatted with rssTimeFormat for today's items (or when showTime is set) and with
   * rssDateFormat for older ones.
   */
  private String formatDate(FullRSS rss, boolean showTime) {
    String formattedDate = rss.getTime();
    // Parsing uses the device's default locale with a fixed year-month-day hour:minute pattern.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    try {
      Date date = sdf.parse(rss.getFormattedDate());
      String today = DateHelper.formatToday();
      String rssDay = rss.getDay();
      // rss.getDay() is compared as a string with DateHelper.formatToday(), so an item from an
      // earlier day with showTime false gets rssDateFormat.
      if (showTime || today.equals(rssDay)) {
        sdf = new SimpleDateFormat(Application.getAppResources().getString(R.string.rssTimeFormat), Locale.getDefault());
      } else {
        sdf = new SimpleDateFormat(Application.getAppResources().getString(R.string.rssDateFormat), Locale.getDefault());
      }
      formattedDate = sdf.format(date);
    } catch (ParseException e) {
      L.error(TAG, "ParseException: " + e.getMessage(), e);
    }
    return formattedDate;
  }

  /**
   * Long HTML is cut after parsing, so tags never count toward the limit: 1500 visible characters
   * become the first 1199, while exactly 1200 are kept whole.
   */
  private void setHtmlText(TextView textView, String thumbnailUrl) {
    Spanned html = Html.fromHtml(thumbnailUrl);
    if (html.length() > 1200) {
      html = (Spanned) html.subSequence(0, 1199);
    }
    textView.setText(html);
  }


  /**
   * Does nothing for a null view or a null or empty URL, and Glide is given the application
   * context rather than the activity.
   */
  private void loadImage(String urlToImage, ImageView imageView) {
    if (imageView != null && urlToImage != null && urlToImage.length() > 0) {
      Glide.with(Application.getAppContext())
          .load(urlToImage)
          .into(imageView);
    }
  }

  /**
   * Built fresh in each bind with the item, list and holder of that moment.
   */
  private class RssClickListener implements View.OnClickListener {
    private final BaseActivity activity;
    private final FullRSS rss;
    private final List<FullRSS> rssList;
    private final RssCardViewHolder viewHolder;

    public RssClickListener(BaseActivity activity, FullRSS rss, List<FullRSS> rssList, RssCardViewHolder viewHolder) {
      this.activity = activity;
      this.rss = rss;
      this.rssList = rssList;
      this.viewHolder = viewHolder;
    }

    /**
     * A tap on a card with no item is ignored, and when the rss_should_validate flag is set the
     * stored user credentials are checked on the thread pool before anything opens.
     */
    @Override
    public void onClick(View v) {
      if (rss != null) {
        if (Application.getAppResources().getBoolean(R.bool.rss_should_validate)) {
          activity.setProgressVisible(true);
          // The callback handles the result first and only then hides the progress indicator that
          // was shown before the task started.
          ValidateUser validateUser = new ValidateUser(User.getEmail(), User.getPassword(), User.getSubscription(), User.getToken(), result -> {
            handleValidation(result);
            activity.setProgressVisible(false);
          });
          validateUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
          openRss();
        }
      }
    }

    /**
     * A valid result opens the item, status NONE leads to the login dialog, and any other failure
     * only shows the response's message as a long toast.
     */
    private void handleValidation(ValidationResponse result) {
      if (result.isValid()) {
        openRss();
      } else if (result.getStatus() == ValidationResponse.ValidationStatus.NONE) {
        showLoginDialog();
      } else {
        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
      }
    }

    /**
     * The dialog can't be cancelled, so its single button is the only way out, and it starts
     * LoginBuyActivity with request code 9001 and the same guid and list extras that openDetail
     * uses.
     */
    private void showLoginDialog() {
      new AlertDialog.Builder(activity)
          .setIcon(R.drawable.ic_error_24dp)
          .setTitle(R.string.login_message_title)
          .setMessage(R.string.you_are_not_logged_in)
          .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(activity, LoginBuyActivity.class);
              intent.putExtra("extra_rss_guid", rss.getGuid());
              intent.putExtra("extra_rss_list", (Serializable) rssList);
              activity.startActivityForResult(intent, 9001);
            }
          })
          .setCancelable(false)
          .show();
    }

    /**
     * Opens the item's link in another app only when the rss_cards_in_kiosk_opens_link flag is set
     * and the link is an HTTP URL; otherwise opens the detail screen.
     */
    protected void openRss() {
      boolean openExternally = Application.getAppResources().getBoolean(R.bool.rss_cards_in_kiosk_opens_link) && URLHelper.isHttpUrl(rss.getLink());

      if (!openExternally) {
        // The detail screen opens only if the item is found in the list by equals; otherwise the
        // tap does nothing.
        for (int i = 0; i < rssList.size(); ++i) {
          if (rssList.get(i).equals(rss)) {
            openDetail();
            return;
          }
        }
      } else {
        try {
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(rss.getLink()));
          activity.startActivity(i);
        }
        catch (ActivityNotFoundException noSuchApp) {
          // With no app to handle the link, the item opens in the detail screen instead.
          openDetail();
        }
        // On the external path the item is marked read and the card is dimmed at once, without
        // waiting for a rebind.
        rss.markAsRead();
        applyReadDimming(rss, viewHolder);
      }
    }

    /**
     * RssDetailActivity reads extra_rss_guid to pick its first page and extra_rss_list to fill its
     * pager, and the request code is 1003. The Serializable cast holds for the ArrayList that
     * RssContentFragment hands to the adapter.
     */
    private void openDetail() {
      Intent intent = new Intent(activity, RssDetailActivity.class);
      intent.putExtra("extra_rss_guid", rss.getGuid());
      intent.putExtra("extra_rss_list", (Serializable) rssList);
      activity.startActivityForResult(intent, 1003);
    }

  }
}
