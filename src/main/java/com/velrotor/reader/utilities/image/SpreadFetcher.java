package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Canvas.EdgeType;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Loads one or more page images named by '+'-separated paths, draws optional glyph vectors onto
 * each page, and pastes the pages side by side into a single spread bitmap.
 */
public class SpreadFetcher extends SpreadResizer {

    private static final String logTag = SpreadFetcher.class.getSimpleName();
    private Storage storage;
    private boolean debugMode;
    private Paint paint;

    /**
     * Constructor
     * 
     * @param context
     * @param reqSquareSize
     * @param reqFixedHeight
     */
    public SpreadFetcher(Context context, int reqSquareSize, int reqFixedHeight) {
        super(context, reqSquareSize, reqFixedHeight);
        initialize(context);
    }

    public SpreadFetcher(Context context, int reqSquareSize) {
        super(context, reqSquareSize);
        initialize(context);
    }

    private void initialize(Context context) {
        storage = Storage.getStorage();
        debugMode = Application.getAppResources().getBoolean(
                R.bool.debug);
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
        }
    }

    private void recycleBitmaps(Bitmap[] bmps) {
        if (bmps != null) {
            for (int i = 0; i < bmps.length; i++) {
                if (bmps[i] != null && !bmps[i].isRecycled()) {
                    bmps[i].recycle();
                }
            }
        }
    }

	private Bitmap[] loadBitmaps(String[] vectorFilePaths,
			String[] glyphFilePaths, float scaleFactor) {

		// one bitmap per file
		Bitmap[] bitmaps = new Bitmap[vectorFilePaths.length];

		// grab each bitmap so we can paste them together
		for (int i = 0; i < vectorFilePaths.length; i++) {
			// Glyph paths are matched to vector paths by index, so a non-null glyphFilePaths needs
			// at least as many entries as vectorFilePaths.
			bitmaps[i] = loadBitmap(vectorFilePaths[i],
					glyphFilePaths != null ? glyphFilePaths[i] : null,
					scaleFactor);
		}

		return bitmaps;
	}

	/**
	 * Expects a non-empty array with no null entries. The spread height comes from the first page
	 * only, and totalWidth is the sum of the unscaled page widths.
	 */
	private Bitmap combineBitmaps(Bitmap[] bitmaps, int totalWidth,
			float scaleFactor) {

		Bitmap spread = null;
		try {

			// ensure that our bitmap has good enough size
			int totalHeight = (int) (bitmaps[0].getHeight() * scaleFactor);

			// The compound assignment truncates the float product back to int, so 2049 at 0.5
			// becomes 1024.
			totalWidth *= scaleFactor;

			// retrieve our bitmap from cache or with specified size
			SpreadCache cache = getCache();

			if (cache != null) {
				Options options = new Options();
				options.outWidth = totalWidth;
				options.outHeight = totalHeight;
				options.inSampleSize = 1;
				spread = cache.getReusableBitmap(options);
			}

			// A bitmap from the cache is used only when its size matches exactly. Otherwise a
			// fresh RGB_565 bitmap is allocated.
			if (spread == null || (spread.getWidth() != totalWidth) || (spread.getHeight() != totalHeight)) {
				spread = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.RGB_565);
			}

			// create the canvas to draw the bitmaps onto
			Canvas canvas = new Canvas(spread);

			// declare our matrix
			Matrix objMatrix = null;

			// this is our running position while drawing the bitmaps
			float curPos = 0;

			// now actually draw the bitmaps
			for (int i = 0; i < bitmaps.length; i++) {

				// initialize the matrix
				objMatrix = new Matrix();

				// set scale
				if (scaleFactor < 1) {
					// The scale applies only when shrinking. preTranslate puts the offset before
					// the scale, so curPos stays in unscaled pixels: a second page at curPos 1000
					// with scale 0.5 lands at x = 500.
					objMatrix.setScale(scaleFactor, scaleFactor);
				}

				// offset to current position
				objMatrix.preTranslate(curPos, 0);

				// draw the bitmap (finally)
				canvas.drawBitmap(bitmaps[i], objMatrix, paint);

				// increment the offset
				curPos += bitmaps[i].getWidth();

				// return the bitmap to the memory cache
				if (cache != null) {
					// Each source page is handed to the cache only after it has been drawn onto
					// the spread.
					cache.addReusableBitmap(bitmaps[i]);
				}
			}

		} catch (OutOfMemoryError oome) {
			L.debug(logTag, "OutOfMemoryError in combining bitmaps: " + oome.getMessage(), oome);
			L.logException(oome);
			// Retries once at half size. With the initial factor of 1 the width is still the
			// unscaled sum, and a second OutOfMemoryError at 0.5 ends in null, so the recursion
			// never goes deeper than one level.
			if (scaleFactor >= 1) {
				spread = combineBitmaps(bitmaps, totalWidth, 0.5f);
			} else {
				spread = null;
			}
		}

		return spread;
	}

	/**
	 * Returns null when the file is missing or cannot be decoded. Glyphs are drawn straight into
	 * the decoded bitmap, which works because decodeFileScaled always asks for a mutable bitmap.
	 */
	private Bitmap loadBitmap(String vectorFilePath, String glyphFilePath,
			float scaleFactor) {

		long time = System.currentTimeMillis();

		// decode options, filled in while decoding
		Options options = new Options();

		// retrieve from file descriptor
		Bitmap bitmap = null;
		float scaleFactorVector = 1.0f;
		FileInputStream stream = null;

		// The finally block closes the stream on every path, including the early return for a
		// missing file.
		try {

			// retrieve our stream
			stream = storage.openFile(vectorFilePath, debugMode);

			// load from stream if possible
			if (stream != null) {

				// retrieve from file descriptor
				bitmap = decodeFileScaled(stream.getFD(), options, width,
						height, scaleFactor, getCache());

				// we need to reverse the scale factor to fit with vector
				// coordinates in case of downscaling
				scaleFactorVector = 1.0f / (float) options.inSampleSize;

				// log a little bit...
				L.debug(logTag,
						"Decoding options.outWidth: " + options.outWidth);

			} else {
				L.error(logTag, "File not found for image " + vectorFilePath);
				return null;
			}

		} catch (IOException ioe) {
			// An IOException leaves bitmap null, so the null check below returns null.
			L.error(logTag,
					"processBitmap - " + ioe.getMessage(), ioe);
		} finally {

			// close stream here
			Utils.closeQuietly(stream);
		}

		// log result
        if (bitmap == null) {
            L.error(logTag, "Bitmap from decodeSampledBitmapFromDescriptor was null");
            return null;
        } else {
            L.debug(logTag, "Scaled bitmap size: " + bitmap.getHeight() + ", " + bitmap.getWidth());
        }

		// now also load glyphs
		if (glyphFilePath != null) {
			long time2 = System.currentTimeMillis();
			List<Glyph> glyphs = null;
			// Without a glyph cache, the glyphs are read from the file on every load.
			GlyphCache cache = getGlyphCache();
			if (cache != null) {
				cache.preloadGlyphs(glyphFilePath);
				glyphs = cache.getGlyphs(glyphFilePath);
			} else {
				glyphs = GlyphCache.readGlyphs(glyphFilePath);
			}
			L.debug(logTag, "Time for building glyph cache: "
					+ (System.currentTimeMillis() - time2) + " ms");

			// the ratio between vector file width and width of bitmap
			float ratio = (float) bitmap.getWidth() / scaleFactorVector / 1024f;
			L.debug(logTag, "Vector to backdrop ratio: " + ratio);
			L.debug(logTag, "Decoding scale factor: " + scaleFactorVector);

			// if we have glyphs, draw them onto our bitmap
			if (glyphs != null && glyphs.size() > 0) {
				long timeBefore = System.currentTimeMillis();
				// scaleFactorVector cancels out of this product, leaving bitmap width / 1024. For
				// example, a 1024-pixel-wide decode at sample size 2 gives 0.5 * 2 = 1.
				drawGlyphs(new Canvas(bitmap), glyphs, scaleFactorVector
						* ratio);
				L.debug(logTag, "Time for drawing glyphs: "
						+ (System.currentTimeMillis() - timeBefore) + " ms");
			} else {
				L.info(logTag, "No vector data in " + glyphFilePath);
				L.info(logTag,
						("No vector data, bitmap: " + bitmap + ", glyphs: "
								+ glyphs + ", glyphs.size(): "
								+ (glyphs != null ? glyphs.size() : "null")));
			}
		} else {
			L.info(logTag, "No vector data");
		}

		// log it for debug purposes
		L.info(logTag,
				"Loaded " + vectorFilePath
						+ " with size "
						+ bitmap.getRowBytes() * bitmap.getHeight() / 1024
						+ " KB in "
						+ (System.currentTimeMillis() - time) + " ms");
		return bitmap;
	}

	/**
	 * Every glyph is written into the single temp path, so the glyph's own path is never altered.
	 * That matters when the glyphs come from a shared cache. Any exception other than
	 * UnsupportedOperationException stops the remaining glyphs and is only logged.
	 */
	private void drawGlyphs(Canvas canvas, List<Glyph> glyphs,
			float scaleFactor) {

		try {

			// counter
			int glyphsRejected = 0;

			// declare
			Path glyphPath = null;

			// instantiate one only
			Path temp = new Path();

			// create matrix that scales from vector coordinates to bitmap
			// size once only
			Matrix scale = new Matrix();
			// Combined with the factor passed in, a coordinate of 1600 lands at pixel 100 when
			// scaleFactor is 1.
			scale.setScale(0.0625f * scaleFactor,
					0.0625f * scaleFactor);

			// loop through glyphs
			for (Glyph glyph : glyphs) {
				if (glyph != null) {

					// optimize by offsetting
					if (glyph.position != null) {
						glyphPath = glyph.path;
						// The position offset is applied before scaling, so position and path
						// share the same units.
						glyphPath.offset(glyph.position.x, glyph.position.y,
								temp);
						temp.transform(scale);
					} else {
						glyph.path.transform(scale, temp);
					}

					// draw or count rejection
					try {
						// Glyphs lying wholly outside the clip are skipped. If quickReject is
						// unsupported, the glyph is drawn anyway.
						if (!canvas.quickReject(temp, EdgeType.AA)) {
							canvas.drawPath(temp, glyph.paint);
						} else {
							++glyphsRejected;
						}
					} catch (UnsupportedOperationException uoe) {
						L.error(logTag, "UnsupportedOperationException "
								+ uoe.getMessage(), uoe);
						L.logException(uoe);
						canvas.drawPath(temp, glyph.paint);
					}
				}
			}

		} catch (Exception e) {
			L.error(logTag, e.getMessage());
		}
	}

	/**
	 * Draws the page stretched to width x height on the caller's canvas, then draws the glyphs
	 * directly on that canvas. The glyph scale comes from the destination width, not from the
	 * decoded bitmap's width. If the file is missing or the decode fails, the canvas is left
	 * untouched.
	 */
	public void drawImageToCanvas(String vectorFilePath, String glyphFilePath, Canvas canvas) {

		long time = System.currentTimeMillis();

		// decode options, filled in while decoding
		Options options = new Options();

		// retrieve from file descriptor
		Bitmap bitmap = null;
		float scaleFactorVector = 1.0f;
		FileInputStream stream = null;

        try {

            // retrieve our stream
            stream = storage.openFile(vectorFilePath, debugMode);

            // load from stream if possible
            if (stream != null) {

                // retrieve from file descriptor
                bitmap = decodeFileScaled(stream.getFD(), options, width, height, 1.0f, getCache());

                // we need to reverse the scale factor to fit with vector coordinates in case of downscaling
                scaleFactorVector = 1.0f / (float) options.inSampleSize;

                // log a little bit...
                L.debug(logTag, "Decoding options.outWidth: " + options.outWidth);

            } else {
                L.error(logTag, "File not found for image "
                        + vectorFilePath);
                return;
            }

        } catch (IOException ioe) {
            L.error(logTag,
                    "processBitmap - " + ioe.getMessage(), ioe);
        } finally {

            // close stream here
            Utils.closeQuietly(stream);
        }

		// log result
        if (bitmap == null) {
            L.error(logTag, "Bitmap from decodeSampledBitmapFromDescriptor was null");
        } else {

        	// draw the bitmap
        	canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
        	
            L.debug(logTag, "Scaled bitmap size: " + bitmap.getHeight() + ", " + bitmap.getWidth());

	        // now also load glyphs
	        if (glyphFilePath != null) {
	            List<Glyph> glyphs = null;
	            GlyphCache cache = getGlyphCache();
	            if (cache != null) {
	                cache.preloadGlyphs(glyphFilePath);
	                glyphs = cache.getGlyphs(glyphFilePath);
	            } else {
	                glyphs = GlyphCache.readGlyphs(glyphFilePath);
	            }

	            // the ratio between vector file width and width of the drawn page
	            float ratio = (float) width / scaleFactorVector / 1024f;
	            L.debug(logTag, "Vector to backdrop ratio: " + ratio);
	            L.debug(logTag, "Decoding scale factor: " + scaleFactorVector);

	            // if we have glyphs, draw them onto our bitmap
	            if (glyphs != null && glyphs.size() > 0) {
	                long timeBefore = System.currentTimeMillis();
	                drawGlyphs(canvas, glyphs, scaleFactorVector * ratio);
	                L.debug(logTag, "Time for drawing glyphs: " + (System.currentTimeMillis() - timeBefore) + " ms");
	            } else {
	                L.info(logTag, "No vector data in " + glyphFilePath);
	                L.info(logTag, ("No vector data, bitmap: " + bitmap + ", glyphs: " + glyphs + ", glyphs.size(): " + (glyphs != null ? glyphs.size() : "null")));
	            }
	        } else {
	            L.info(logTag, "No vector data");
	        }

	        // log it for debug purposes
	        L.info(logTag, "Drawn to canvas " + vectorFilePath + " with size " + bitmap.getRowBytes() * bitmap.getHeight() / 1024 + " KB in " + (System.currentTimeMillis() - time) + " ms");
        }

    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bitmap processBitmap(Object data, Object optionalData) {

		// data and optionalData hold '+'-separated file paths
		String resourceFilePath = String.valueOf(data);
		// String.valueOf turns a null argument into the text "null". That is why the glyph check
		// compares against that literal.
		String glyphString = String.valueOf(optionalData);

		// log
		L.debug(logTag, "processBitmap - " + resourceFilePath + " + "
				+ glyphString);

		// check argument
		if (resourceFilePath == null || resourceFilePath.length() == 0) {
			return null;
		}

		// calculate file paths if any
		String[] vectorFilePaths = resourceFilePath.split("\\+");
		String[] glyphFilePaths = null;
		// A missing glyph argument, or one spelled "null", means no glyphs are drawn for any page.
		if (glyphString != null && !"null".equals(glyphString)) {
			glyphFilePaths = glyphString.split("\\+");
		}

		// work with bitmaps
		Bitmap spread = null;
		int totalWidth = 0;

		// array of bitmaps
		Bitmap[] bitmaps = null;

		// now load the bitmaps, optimized for performance
		try {
			bitmaps = loadBitmaps(vectorFilePaths, glyphFilePaths, 1.0f);
		} catch (OutOfMemoryError oome) {
			recycleBitmaps(null);
			float down = 1.0f / 2f; // half scale for another try
			L.warn(logTag, "Loading bitmaps with reduced scale of " + down);
			// The second attempt decodes every page at half sample resolution. An OutOfMemoryError
			// here propagates to the caller.
			bitmaps = loadBitmaps(vectorFilePaths, glyphFilePaths, down);
		}

		// sum up the widths
		for (int i = 0; i < bitmaps.length; i++) {
			if (bitmaps[i] != null) {
				totalWidth += bitmaps[i].getWidth();
			} else {
				// One page that failed to load makes the whole spread null.
				return spread;
			}
		}

		// flatten the bitmaps we return single bitmap as is
		if (bitmaps.length == 1) {
			// A single page is returned as decoded, without going through combineBitmaps.
			spread = bitmaps[0];
		} else {
			// The widths summed above may already be from the half-scale retry. combineBitmaps may
			// halve again on its own.
			spread = combineBitmaps(bitmaps, totalWidth, 1.0f);
		}

		// return the final object
		return spread;
	}

}
