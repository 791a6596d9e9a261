/*
 * Holds one drawable shape: a path, the paint it uses and an optional position. PageParser leaves
 * position null for a shape drawn where it is defined, and sets it when a stored shape is reused.
 */
package com.velrotor.reader.parsers;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

public class Glyph {

	private static final String TAG = Glyph.class.getSimpleName();

    public final Path path;
    public PointF position;
	public final Paint paint;

	public Glyph(Path path, Paint paint) {
        this.path = path;
        this.paint = paint;
    }

    public Glyph(Path path, PointF position, Paint paint) {
        this.path = path;
        this.position = position;
		this.paint = paint;
    }

}
