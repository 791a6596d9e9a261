package com.velrotor.reader.parsers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Memory cache of parsed glyph lists keyed by file name. It holds at most cacheSize lists, and the
 * least recently used list is evicted first.
 */
public class GlyphCache {

	private LruCache<String, List<Glyph>> cache;
	private GlyphCacheParams params;

	public static class GlyphCacheParams {
		public int cacheSize = 6; // Maximum of six glyph lists
	}

	public GlyphCache(GlyphCacheParams params) {
		initCache(params);
	}

	/**
	 * Keeps one cache per FragmentManager in a retained fragment, so it survives configuration
	 * changes. The params only apply when the cache is first created.
	 */
	public static GlyphCache getInstance(FragmentManager fragmentManager, GlyphCacheParams cacheParams) {
		// Search for, or create an instance of the non-UI RetainFragment
		final RetainFragment mRetainFragment = findRetainFragment(fragmentManager);

		// See if we already have a GlyphCache stored in RetainFragment
		GlyphCache cache = (GlyphCache) mRetainFragment.getRetained();

		// No existing GlyphCache, create one and store it in RetainFragment
		if (cache == null) {
			cache = new GlyphCache(cacheParams);
			mRetainFragment.setRetained(cache);
		}

		return cache;
	}

	/**
	 * Initialize the cache, providing all parameters.
	 *
	 * @param cacheParams The cache parameters to initialize the cache
	 */
	private void initCache(GlyphCacheParams cacheParams) {
		params = cacheParams;
		cache = new LruCache<String, List<Glyph>>(params.cacheSize) {
			/**
			 * Notify the removed entry that is no longer being cached
			 */
			@Override
			protected void entryRemoved(boolean evicted, String key, List<Glyph> oldValue, List<Glyph> newValue) {
				L.debug("GlyphCache", "Removed glyphs for " + key);
			}

			/**
			 * Each cached glyph list counts as one unit
			 */
			@Override
			protected int sizeOf(String key, List<Glyph> value) {
				// Each list counts as one unit, so cacheSize limits the number of lists, not their
				// memory size.
				return value != null ? 1 : 0;
			}
		};
	}

	/**
	 * Synchronized so that two callers cannot both miss and parse the same file. A missing or
	 * unparsable file is not cached and will be retried on the next call.
	 */
	public synchronized void preloadGlyphs(final String filename) {
		if (getGlyphs(filename) == null) {
			final List<Glyph> glyphs = readGlyphs(filename);
			// Add the glyphs to the memory cache
			if (glyphs != null) {
				putGlyphs(filename, glyphs);
			}
		}
	}

	/**
	 * Returns null when the file does not exist or parsing fails.
	 */
	public static List<Glyph> readGlyphs(final String filename) {
		List<Glyph> glyphs = null;
		Storage storage = Storage.getStorage();
		if(storage.hasContent(filename)) {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = storage.openFile(filename, false);
				glyphs = parseGlyphs(new BufferedReader(new InputStreamReader(fileInputStream), Application.getAppResources().getInteger(R.integer.buffer_size_2k)));
			} finally {
				IOUtils.closeQuietly(fileInputStream);
			}
		}
		return glyphs;
	}

	private static List<Glyph> parseGlyphs(Reader reader) {
		// Locking on Glyph.class allows only one page to be parsed at a time across all caches.
		synchronized (Glyph.class) {
			List<Glyph> glyphs = new ArrayList<>();

			// Prepare array with proper size for the size information
			int[] sizes = new int[4];

			// We need to know how long we've read.
			char[] sizeInfoBuffer = new char[30];

			String sizeInfo;

			try {
				sizeInfo = PageParser.readSizeInfo(reader, sizeInfoBuffer);

				// A malformed header is only logged; parsing continues. The header length still
				// gives the correct offset for parseContent.
				try {
					PageParser.parseSizes(sizes, sizeInfo);
				} catch (NumberFormatException e) {
					L.error("GlyphCache", e.getMessage(), e);
				}

				// The header length is passed so parseContent can report byte offsets in the whole
				// file.
				PageParser.parseContent(reader, glyphs, sizeInfo.length());
			} catch (IOException e) {
				L.error("GlyphCache", "error_parsing_content " + e.getMessage(), e);
				return null;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						L.verbose("GlyphCache", e.getMessage(), e);
					}
				}
			}
			return glyphs;
		}
	}

	/**
	 * Adds glyphs to the memory cache.
	 * @param data Unique identifier for the glyphs (file name)
	 * @param glyphs The glyphs to store
	 */
	public void putGlyphs(String data, List<Glyph> glyphs) {
		if (data == null || glyphs == null) {
			return;
		}

		if (cache != null) {
			cache.put(data, glyphs);
		}
	}

	public List<Glyph> getGlyphs(String data) {
		if (cache != null) {
			return cache.get(data);
		}
		return null;
	}

	/**
	 * Clear the memory cache
	 */
	public void clearCache() {
		if (cache != null) {
			cache.evictAll();
		}
	}

	/**
	 * Locate an existing instance of this Fragment or if not found, create and
	 * add it using FragmentManager.
	 *
	 * @param fm The FragmentManager manager to use.
	 * @return The existing instance of the Fragment or the new instance if just
	 *         created.
	 */
	private static RetainFragment findRetainFragment(FragmentManager fm) {
		// Check to see if we have retained the worker fragment.
		RetainFragment retainFragment = (RetainFragment)fm.findFragmentByTag("GlyphCache");

		// If not retained (or first time running), we need to create it.
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			// Committed with state loss allowed, so this works after onSaveInstanceState. The
			// fragment may not be findable by tag until the commit runs.
			fm.beginTransaction().add(retainFragment, "GlyphCache").commitAllowingStateLoss();
		}

		return retainFragment;
	}

	/**
	 * A simple non-UI Fragment that stores a single Object and is retained over configuration
	 * changes. It will be used to retain the GlyphCache instance.
	 */
	public static class RetainFragment extends Fragment {
		private Object retained;

		/**
		 * Empty constructor as per the Fragment documentation
		 */
		public RetainFragment() {}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Make sure this Fragment is retained over a configuration change
			setRetainInstance(true);
		}

		/**
		 * Store a single object in this Fragment.
		 *
		 * @param object The object to store
		 */
		public void setRetained(Object object) {
			retained = object;
		}

		/**
		 * Get the stored object from this Fragment.
		 *
		 * @return The stored object
		 */
		public Object getRetained() {
			return retained;
		}

	}


}
