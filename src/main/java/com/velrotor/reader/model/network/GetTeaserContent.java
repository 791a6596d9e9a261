/*
 * Loads the teaser cards shown in the kiosk for one customer and catalog. doInBackground returns
 * the stored teasers from the database, sorted by priority; when none are stored, it fetches them
 * first and stores them. updateTeasersIfNeeded replaces the stored set when the server reports a
 * newer content version. Both synchronize on Teaser.class, so a load and a replacement do not
 * interleave their database work. fetchTeasers turns the JSON from fetchTeaserJson into Teaser
 * objects, and the static getTeaserKeys and filterTeasers group a loaded list for display.
 */
package com.velrotor.reader.model.network;

import android.content.res.Resources;
import android.os.AsyncTask;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpFactory;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTeaserContent extends AsyncTask<Void, Void, List<Teaser>> {

	private static final String TAG = GetTeaserContent.class.getSimpleName();

	/**
	 * Customer and catalog fill the CUSTOMER and CATALOG placeholders of the request URL. Catalog
	 * also selects the stored teasers that are read and replaced in the database.
	 */
	private final String customer;
	private final int catalog;

	public GetTeaserContent(String customer, int catalog) {
		this.customer = customer;
		this.catalog = catalog;
	}

	@Override
	protected List<Teaser> doInBackground(Void... nones) {
		synchronized (Teaser.class) {
			// This does *not* execute on the main thread
			List<Teaser> teasers;
			try {
				// When the resource flag turns teaser cards off, an empty list is returned without
				// touching the database or the network.
				boolean useTeaserCards = Application.getAppResources().getBoolean(R.bool.use_teaser_cards_in_kiosk);
				if (!useTeaserCards) {
					teasers = new ArrayList<>();
				} else {
					DatabaseHelper db = DatabaseHelper.getInstance();
					teasers = db.getTeasers(customer, catalog);
					// A failed fetch yields an empty list, so nothing is inserted and the next run
					// tries the network again.
					if (teasers.size() == 0) {
						// If the database doesn't contain any teasers - fetch them and insert them in the db
						teasers = fetchTeasers();
						for (Teaser teaser : teasers) {
							db.insert(teaser);
						}
					}
					// Sorting applies to the stored list and the freshly fetched list alike, so
					// callers get priority order from either source.
					Collections.sort(teasers, new Teaser.PriorityComparator());
				}
			} catch (JSONException e) {
				L.error(TAG, "JSONException: " + e.getMessage(), e);
				teasers = new ArrayList<>();
			}
			return teasers;
		}
	}

	/**
	 * Fetches outside the lock, then compares the version carried by the first teaser with
	 * currentVersion. For example, currentVersion 3 and fetched version 5 deletes the catalog's
	 * stored teasers, inserts the new ones and returns 5. An equal or lower version, or an empty
	 * fetch, returns 3 unchanged. JSON errors propagate to the caller.
	 */
	public int updateTeasersIfNeeded(int currentVersion) throws JSONException {
		List<Teaser> teasers = fetchTeasers();
		if (teasers != null && teasers.size() > 0) {
			int version = teasers.get(0).getVersion();
			if (version > currentVersion) {
				L.debug(TAG, "Updating teasers as version has changed from " + currentVersion + " to " + version);
				currentVersion = version;
				// Deletion and reinsertion run under the same lock as doInBackground, so a
				// concurrent load cannot read the catalog while it is half replaced.
				synchronized (Teaser.class) {
					DatabaseHelper db = DatabaseHelper.getInstance();
					db.deleteTeasers(catalog);
					for (Teaser teaser : teasers) {
						db.insert(teaser);
					}
				}
			}
		}
		return currentVersion;
	}

	/**
	 * Returns an empty list when the request fails. Otherwise each article becomes a Teaser
	 * carrying the top-level version, catalog, customer, publish string and folder. Required keys
	 * are read with get methods, so a missing one throws JSONException.
	 */
	private List<Teaser> fetchTeasers() throws JSONException {
		// This does *not* execute on the main thread
		List<Teaser> teasers = new ArrayList<>();
		final JSONObject jsonObject = fetchTeaserJson();
		if (jsonObject != null) {
			int versionId = jsonObject.getInt("content_version");
			int catalogId = jsonObject.getInt("catalog");
			String customerId = jsonObject.getString("customer");
			String publishedString = jsonObject.getString("published");
			String folderId = jsonObject.getString("folder");

			// Sections are parsed first so that each article's page can be mapped to a section
			// name and number. A section without a name or number defaults to "" and 1.
			final JSONArray sectionArray = jsonObject.getJSONArray("sections");
			final List<Section> sections = new ArrayList<>(sectionArray.length());
			for (int i = 0; i < sectionArray.length(); i++) {
				JSONObject object = (JSONObject) sectionArray.get(i);
				sections.add(new Section(null, object.getInt("first"), object.getInt("last"),
						object.getInt("width"), object.getInt("height"),
						object.optString("name", ""), object.optInt("section", 1)));
			}

			JSONArray teaserArticles = jsonObject.getJSONArray("articles");
			int articlesCount = teaserArticles.length();
			for (int i = 0; i < articlesCount; i++) {
				JSONObject article = (JSONObject) teaserArticles.get(i);
				int page = article.getInt("page");
				String refId = article.getString("refid");
				String title = StringHelper.cleanText(article.getString("title"));
				String blurb = article.getString("blurb");
				String externalId = article.getString("external_id");
				String category = article.getString("category");
				// A page outside every section leaves the name empty and the number 0.
				Section section = Section.findSection(sections, page);
				String sectionName = "";
				int sectionNumber = 0;
				if (section != null) {
					sectionName = section.getName();
					sectionNumber = section.getNumber();
				}

				String imageSource = "";
				int imageWidth = 0;
				int imageHeight = 0;
				// The image is optional; without it the teaser gets an empty source and zero width
				// and height.
				if (article.has("image")) {
					JSONObject imageJson = article.getJSONObject("image");
					imageSource = imageJson.getString("source");
					imageWidth = imageJson.getInt("width");
					imageHeight = imageJson.getInt("height");
				}
				int priority = article.getInt("priority");

				Teaser teaser = new Teaser(customerId, catalogId, page, refId, folderId, title, blurb, externalId,
						imageSource, versionId, publishedString, imageWidth, imageHeight, priority,
						category, sectionName, sectionNumber);
				teasers.add(teaser);
			}
		}
		return teasers;
	}

	/**
	 * This method should only be called from a background thread as it performs network activity
	 * @return The parsed json
	 */
	public JSONObject fetchTeaserJson() {
		// Don't perform network activity on the main thread
		JSONObject result = null;
		final Resources res = Application.getAppResources();

		String extras;
		// The phone edition flag only changes the EXTRAS value; the URL template is the same.
		final boolean mobileEdition = res.getBoolean(R.bool.use_mobile_edition);
		if (mobileEdition) {
			extras = res.getString(R.string.url_teaser_content_extra_phone_edition);
		} else {
			extras = res.getString(R.string.url_teaser_content_extra);
		}

		// The template from resources is filled with customer, catalog, blurb mode and extras
		// before the URL string is built.
		final String url = URLHelper.applyReplacements(Replace.from(res.getString(R.string.url_teaser_content)))
				.put("CUSTOMER", customer)
				.put("CATALOG", catalog)
				.put("BLURB_MODE", res.getString(R.string.priority_for_teaser_content))
				.put("EXTRAS", extras)
				.format()
				.toString();

		L.debug(TAG, "Loading teasers url: " + url);

		OkHttpClient client = OkHttpFactory.INSTANCE.getClient();

		// noCache stops OkHttp from serving a stored response without validating it with the
		// server, so a newer content version is picked up.
		Request request = new Request.Builder()
				.url(url)
				.cacheControl(new CacheControl.Builder().noCache().build())
				.build();

		Response response = null;
		try {
			response = client.newCall(request).execute();
			// A non-success status is turned into an IOException, so it follows the same
			// log-and-return-null path as a network failure.
			if (!response.isSuccessful())
				throw new IOException("Unexpected code " + response);
			String json = response.body().string();
			JSONObject object = new JSONObject(json);
			L.verbose(TAG, "Teaser response: " + object);
			result = object;
		} catch (IOException e) {
			L.error(TAG, "IOException: " + e.getMessage(), e);
		} catch (JSONException e) {
			L.error(TAG, "JSONException: " + e.getMessage(), e);
		} catch (IllegalStateException e) {
			L.error(TAG, "IllegalStateException: " + e.getMessage(), e);
		} finally {
			// The response is closed on every path, including after a parse error.
			Utils.closeQuietly(response);
		}
		return result;
	}

	/**
	 * Collects distinct categories in first-seen order. With fewer than two, section names are
	 * collected instead. For example, three teasers all in category "news" from sections "Sport"
	 * and "Local" give the keys ["Sport", "Local"]. An empty input returns an empty list.
	 */
	public static List<String> getTeaserKeys(List<Teaser> teasers) {
		List<String> keys = new ArrayList<>();
		for (Teaser teaser : teasers) {
			if (!keys.contains(teaser.getCategory())) {
				keys.add(teaser.getCategory());
			}
		}
		// If we have low cardinality on the category we should use the section information instead
		if (keys.size() < 2) {
			keys = new ArrayList<>();
			for (Teaser teaser : teasers) {
				if (!keys.contains(teaser.getSectionName())) {
					keys.add(teaser.getSectionName());
				}
			}
		}
		return keys;
	}

	/**
	 * There can be used either the category string or the section name field to sort the teasers.
	 * Return a list of new teasers that has the matching string set as their category or section name.
	 */
	public static List<Teaser> filterTeasers(String key, List<Teaser> teasers) {
		// The key is matched against both fields, so it works with keys from either branch of
		// getTeaserKeys. A teaser matching both fields is still added once, and input order is
		// kept.
		List<Teaser>  filteredTeasers = new ArrayList<>(teasers.size());
		for (Teaser teaser : teasers) {
			if (key.equals(teaser.getCategory()) || key.equals(teaser.getSectionName())) {
				filteredTeasers.add(teaser);
			}
		}
		return filteredTeasers;
	}

}
