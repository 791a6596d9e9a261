/*
 * Lets the user share an RSS item or an article through an app picked from a dialog. shareRss and
 * shareArticle store what is being shared in static fields. shareArticle first fetches a sharing
 * token on a background thread to build the link, and then showShareChooser lists mail apps,
 * plain-text send targets and a copy-to-clipboard entry; launchShare starts the chosen one. For
 * mail apps the message is built at launch time: fillRssExtras writes a short text, while
 * fillEmailExtras fetches a fresh token and assembles an HTML body from the article. Every share
 * is reported to the tracking utility, with a target derived from the package name.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import okhttp3.Response;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class lets the user choose apps to share with, and does the sharing (text or email).<br>
 * Depending on app, emails will be sent in HTML format.<br>
 * It uses an AlertDialog with an adapter showing list of compatible apps.<br>
 * Usage: <code>new ShareDialog().shareRss( activity, fullRss )</code> or <code>new ShareDialog().shareArticle( activity, article )</code>
 */
public class ShareDialog {

    /**
     * One chooser entry, holding the activity to launch and whether it gets the e-mail extras or
     * only the shared text.
     */
    public class ShareProvider {
        String packageName;
        String label;
        String activityName;
        Drawable icon;
        boolean shareByEmail;

        public ShareProvider(String packageName, CharSequence label,
                             String activityName, Drawable icon, boolean shareByEmail) {
            this.packageName = packageName;
            // A null label becomes an empty string, so equals, hashCode and the sort by label can
            // call methods on it.
            this.label = label != null ? label.toString() : "";
            this.activityName = activityName;
            this.icon = icon;
            this.shareByEmail = shareByEmail;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ShareProvider that = (ShareProvider) o;

            // Identity is package name plus label only; the activity name and the email flag are
            // ignored. An app found by both queries is therefore kept once, as the entry added
            // first.
            if (!packageName.equals(that.packageName)) return false;
            return label.equals(that.label);

        }

        @Override
        public int hashCode() {
            int result = packageName.hashCode();
            result = 31 * result + label.hashCode();
            return result;
        }

    }

    private final static String logTag = ShareDialog.class.getSimpleName();
    /**
     * These fields are static, so all ShareDialog instances share them, and a later shareRss or
     * shareArticle call replaces what launchShare will send.
     */
    private static String sharedText;
    /**
     * Held per instance, so it only stops a second chooser from being opened by the same
     * ShareDialog.
     */
    private AlertDialog chooserDialog;
    private static FullRSS sharedRss = null;
    private static Article sharedArticle = null;
    private static AbstractTracker.Type sharingType;

    public void shareRss(Activity activity, FullRSS rss) {

        sharingType = AbstractTracker.Type.RSS;
        // For RSS the shared text is just the item's link, and the chooser opens right away.
        sharedText = rss.getLink();
        sharedRss = rss;
        sharedArticle = null;

        showShareChooser(activity);
    }


    public void shareArticle(final Activity activity, final Article article) {

        sharingType = AbstractTracker.Type.Article;
        sharedRss = null;
        sharedArticle = article;

        // The token request is network I/O, so it runs on the thread pool. The chooser opens only
        // in onPostExecute, once sharedText holds the link.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                String result = "";

                // Without a network the result stays empty, so plain-text targets get an empty
                // text.
                if (!NetworksUtilityKt.isNetworkUnavailable()) {
                    final Resources resources = Application.getAppResources();

                    // Get temporary sharing token
                    final String urlToken = URLHelper.applyReplacements(
                            Replace.from(resources.getString(R.string.url_social_sharing_generate_token)))
                            .put("CUSTOMER", article.getCustomer())
                            .put("ARTICLE_REF", article.getArticleRef())
                            .format()
                            .toString();

                    String token = null;
                    Response response = null;
                    try {
                        response = URLHelper.fetch(urlToken);
                        // If the fetch fails, token stays null and is still put into the link
                        // below.
                        token = response.body().string();
                    } catch (IOException e) {
                        L.warn(logTag, resources.getString(R.string.log_error_fetching_sharing_token, urlToken));
                    } finally {
                        Utils.closeQuietly(response);
                    }

                    final String hostname = resources.getString(R.string.share_hostname);

                    // Construct sharing url
                    final String url = URLHelper.applyReplacements(
                            Replace.from(resources.getString(R.string.url_social_sharing_send_token)))
                            .put("HOSTNAME", hostname)
                            .put("CUSTOMER", article.getCustomer())
                            .put("CATALOG", article.getCatalogId())
                            .put("ARTICLE_REF", article.getArticleRef())
                            .put("EXTERNAL_ID", article.getExternalId())
                            .put("TOKEN", token)
                            .format()
                            .toString();
                    result = url;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, where the dialog can be shown.
                sharedText = result;
                showShareChooser(activity);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showShareChooser(final Activity activity) {

        final PackageManager packageManager = Application.getAppContext().getPackageManager();
        final List<ShareProvider> providers = new ArrayList<ShareProvider>();

        // Mail apps are queried first, so with the contains check below an app that handles both
        // intents is kept as an e-mail provider.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        List<ResolveInfo> emailProviders = packageManager.queryIntentActivities(emailIntent, 0);

        for (ResolveInfo info : emailProviders) {
            final ShareProvider provider = createShareProvider(info, true);
            if (provider != null && !providers.contains(provider)) {
                providers.add(provider);
            }
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        
        List<ResolveInfo> shareProviders = packageManager.queryIntentActivities(shareIntent, 0);

        for (ResolveInfo info : shareProviders) {
            final ShareProvider provider = createShareProvider(info, false);
            if (provider != null && !providers.contains(provider)) {
                providers.add(provider);
            }
        }

        // Copy to clipboard
        providers.add(
            new ShareProvider(
                Application.getAppContext().getPackageName(),
                Application.getAppResources().getString(R.string.copy_to_clipboard),
                "com.velrotor.reader.ui.ShareToClipboardActivity",
                Application.getAppResources().getDrawable(R.drawable.icon),
                false));

        // The clipboard entry is always added, so the list is never empty. A size of 1 means no
        // other app answered either query, and that entry is launched without a dialog.
        if (providers.size() > 1) {
            Collections.sort(providers, new Comparator<ShareProvider>() {
                @Override
                public int compare(ShareProvider p1, ShareProvider p2) {
                    // Sorted by label using String.compareTo, which is case-sensitive.
                    return p1.label.compareTo(p2.label);
                }
            });

            ChooserArrayAdapter adapter = new ChooserArrayAdapter(
                Application.getAppContext(), R.layout.share_dialog_item, providers);

            // The dialog is skipped when the activity is null or finishing, or when this
            // instance's chooser is still on screen.
            if (activity != null && !activity.isFinishing() && (chooserDialog == null || !chooserDialog.isShowing())) {

                chooserDialog = new AlertDialog.Builder(activity)
                    .setTitle(Application.getAppResources().getString(R.string.rss_share_intentpicker_title))
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row's position, used as an index into the same
                            // sorted list that was given to the adapter.
                            ShareDialog.launchShare(activity, providers.get(which));
                        }
                    }).create();

                chooserDialog.show();
            }

        } else if (providers.size() == 1) {
            ShareDialog.launchShare(activity, providers.get(0));
        }
    }

    private ShareProvider createShareProvider(final ResolveInfo app, boolean shareByEmail) {
        PackageManager packageManager = Application.getAppContext().getPackageManager();

        final String packageName = app.activityInfo.packageName;
        final String activityName = app.activityInfo.name;

        try {
            // Label and icon come from the application, not the matched activity. Several
            // activities of one app therefore share a label and collapse into one entry.
            final CharSequence label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
            final Drawable icon = packageManager.getApplicationIcon(packageName);
            return new ShareProvider(packageName, label, activityName, icon, shareByEmail);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found by name at this point is logged and yields null, and
            // the callers skip null entries.
            L.warn(logTag, e.getMessage(), e);
        }
        return null;
    }

    private static void launchShare(Activity activity, ShareProvider provider) {
        final Intent shareIntent = new Intent();

        // The explicit component sends the intent to the exact activity chosen, and setPackage
        // below names the same package.
        shareIntent.setComponent(new ComponentName(provider.packageName, provider.activityName));
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Mail providers get a subject and body built here. The type switches to text/html, but
        // fillRssExtras sets it back to text/plain for RSS items.
        if(provider.shareByEmail) {
            shareIntent.setType("text/html");
            if (sharedRss != null) {
                fillRssExtras(shareIntent);
            } else if (sharedArticle != null) {
                // Reached only for articles, and fillEmailExtras reads sharedArticle directly.
                fillEmailExtras(activity, provider, shareIntent);
            }
            TrackingUtilities.getInstance().trackShare(
                sharedArticle != null ? sharedArticle.getCatalog() : null, sharedArticle, sharedRss, sharingType, AbstractTracker.SharingTarget.Mail);
        } else { 
            // Non-mail targets receive only sharedText: either the RSS link or the article link
            // built in shareArticle.
            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
            TrackingUtilities.getInstance().trackShare(
                sharedArticle != null ? sharedArticle.getCatalog() : null, sharedArticle, sharedRss, sharingType, sharingTargetFor(provider.packageName));
        }

        shareIntent.setPackage(provider.packageName);
        activity.startActivity(shareIntent);
    }

    private static AbstractTracker.SharingTarget sharingTargetFor(String system) {
        // Maps a handful of known package names to tracking targets. Any other package, including
        // the app's own clipboard entry, is reported as Unknown.
        switch (system) {
            case "com.android.mms":
                return AbstractTracker.SharingTarget.SMS;
            case "com.twitter.android":
                return AbstractTracker.SharingTarget.Twitter;
            case "com.facebook.katana":
                return AbstractTracker.SharingTarget.Facebook;
            case "com.google.android.apps.plus":
                return AbstractTracker.SharingTarget.GooglePlus;
            case "com.linkedin.android":
                return AbstractTracker.SharingTarget.LinkedIn;
            default:
                return AbstractTracker.SharingTarget.Unknown;
        }
    }

    /**
     * Builds the subject, HTML body and plain-text body for mailing sharedArticle. It fetches its
     * own sharing token instead of reusing the link built in shareArticle, and the calling thread
     * waits for that token.
     */
    private static void fillEmailExtras(final Activity activity, final ShareProvider provider, Intent shareIntent) {
        final Resources resources = Application.getAppResources();

        // Get temporary sharing token
        final AsyncTask<Void, Void, String> token = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                final String urlToken = URLHelper.applyReplacements(
                        Replace.from(resources.getString(R.string.url_social_sharing_generate_token)))
                        .put("CUSTOMER", sharedArticle.getCustomer())
                        .put("ARTICLE_REF", sharedArticle.getArticleRef())
                        .format()
                        .toString();

                String token = "";
                Response response = null;
                try {
                    response = URLHelper.fetch(urlToken);
                    token = response.body().string();
                } catch (IOException e) {
                    L.warn(logTag, resources.getString(R.string.log_error_fetching_sharing_token, urlToken));
                } finally {
                    Utils.closeQuietly(response);
                }
                return token;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        String sharingToken = "";
        try {
            // Blocks for at most 20 seconds. On timeout, interruption or failure the token stays
            // an empty string.
            sharingToken = token.get(20, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            L.warn(logTag, e.getMessage(), e);
        }

        final String hostname = resources.getString(R.string.share_hostname);

        // Construct sharing url
        final String url;
        // With no token the link is left empty, so the header and footer also get an empty URL
        // value.
        if (TextUtils.isEmpty(sharingToken)) {
            url = "";
        } else {
            url = URLHelper.applyReplacements(
                    Replace.from(resources.getString(R.string.url_social_sharing_send_token)))
                    .put("HOSTNAME", hostname)
                    .put("CUSTOMER", sharedArticle.getCustomer())
                    .put("CATALOG", sharedArticle.getCatalogId())
                    .put("ARTICLE_REF", sharedArticle.getArticleRef())
                    .put("TOKEN", sharingToken)
                    .format()
                    .toString();
        }

        final String publication = sharedArticle.getCatalog() != null ? sharedArticle.getCatalog().getCleanTitle() :  "";
        // Both publication fields fall back to empty strings when the article has no catalog.
        final String publicationDate = sharedArticle.getCatalog() != null ? DateHelper.formatYYYYMMDD(sharedArticle.getCatalog().getPublished(), Application.getAppResources().getString(R.string.email_date_format)) : "";

        // Build eMail mailSubject
        final String mailSubject = Replace.fromResource(R.string.email_sharing_subject)
                .put("APP_NAME", resources.getText(R.string.app_name))
                .put("TITLE", sharedArticle.getHighlightedTitle())
                .put("PUBLICATION_TITLE", publication)
                .put("PUBLICATION_DATE", publicationDate)
                .format()
                .toString();

        // Build eMail header
        final String header = Replace.fromResource(R.string.email_sharing_header)
                .put("APP_NAME", resources.getText(R.string.app_name))
                .put("TITLE", sharedArticle.getHighlightedTitle())
                .put("PUBLICATION_TITLE", publication)
                .put("PUBLICATION_DATE", publicationDate)
                .put("URL", url)
                .format()
                .toString();

        // Build eMail footer
        final String footer = Replace.fromResource(R.string.email_sharing_footer)
                .put("APP_NAME", resources.getText(R.string.app_name))
                .put("TITLE", sharedArticle.getHighlightedTitle())
                .put("PUBLICATION_TITLE", publication)
                .put("PUBLICATION_DATE", publicationDate)
                .put("URL", url)
                .format()
                .toString();

        // The content is trimmed in up to two passes before it goes into the body.
        final StringBuilder content = new StringBuilder(sharedArticle.getHighlightedContent());

        // Limit length of content to the configured limit
        final int maxLen = resources.getInteger(R.integer.email_content_limit);
        // A negative configured limit, or one of 60000 or more, turns this pass off. With a limit
        // of 5000, content of 8000 characters keeps its first 5000 characters, followed by an
        // ellipsis and two line breaks.
        if (maxLen > -1 && maxLen < 60_000) {
            if (content.length() > maxLen) {
                // Reduce length only, and give indication
                content.delete(maxLen, content.length());
                content.append("...<br><br>");
            }
        }

        // Hard limit of 60000 characters
        if (content.length() > 60_000) {
            // Content still over 60000 characters, for example 75000 with no configured limit, is
            // cut to 60000 and ends with an upper-cased too-large notice. A toast also tells the
            // user.
            content.delete(60_000, content.length());
            content.append("...<br><br>");
            content.append(resources.getString(R.string.article_is_too_large).toUpperCase());
            Toast.makeText(activity, R.string.article_is_too_large, Toast.LENGTH_LONG).show();
        }


        // Build eMail body
        final StringBuilder mailBody = new StringBuilder()
                .append("<html><body>")
                .append("<p>").append(header).append("</p>")
                .append(sharedArticle.getHighlightedSupertitle().length() > 0 ? ("<p><h1>" + sharedArticle.getHighlightedSupertitle() + "</h1></p>") : "")
                .append("<p><h2><large>").append(sharedArticle.getHighlightedTitle()).append("</large></h2></p>")
                .append(sharedArticle.getHighlightedSubtitle().length() > 0 ? ("<p><b><medium>" + sharedArticle.getHighlightedSubtitle() + "</medium></b></p>") : "")
                .append("<small>").append(content.toString()).append("</small>")
                .append("<br>").append(footer)
                .append("<br>")
                .append("</body></html>");

        // The plain-text version is the HTML body rendered through Html.fromHtml and flattened to
        // a string.
        final String bodyToCheck = Html.fromHtml(mailBody.toString()).toString();

        final String mailBodyToCheck;
        // Only these two packages also get the link at the end of the plain text; all others get
        // the rendered body alone.
        if (provider.packageName.equals("com.google.android.gm")
            || provider.packageName.equals("com.google.android.apps.inbox")) {
            // For Gmail and Inbox, the url is appended to the plain text body
            mailBodyToCheck = bodyToCheck + url;
        } else {
            mailBodyToCheck = bodyToCheck;
        }

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, mailBody.toString());
        // EXTRA_HTML_TEXT carries the markup, and EXTRA_TEXT carries the plain version for apps
        // that read only text.
        shareIntent.putExtra(Intent.EXTRA_TEXT, mailBodyToCheck);
    }

    private static void fillRssExtras(Intent shareIntent) {

        final String appName = Application.getAppResources().getString(R.string.app_name);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
            Replace.fromResource(R.string.rss_share_subject)
                .put("NEWS_FROM",Application.getAppResources().getString(R.string.rss_news_from))
                .put("APP_NAME",appName)
                .put("TITLE", sharedRss.getTitle())
                .format()
                .toString()
        );
        shareIntent.setType("text/plain");
        // The body is the resource's intro line with the app name, a blank line, then the item's
        // title and its link on separate lines.
        shareIntent.putExtra(Intent.EXTRA_TEXT, Application.getAppResources().getString(R.string.rss_body_text, appName) + "\n\n" + sharedRss.getTitle() + "\n" + sharedRss.getLink());
    }
}
