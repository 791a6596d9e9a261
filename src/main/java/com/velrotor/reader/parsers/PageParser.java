/*
 * Parses the page content text format into Glyph objects. parseContent reads one-letter commands
 * that build paths ('B', 'M', 'L', 'C'), set the paint ('S'), finish a shape ('F') or reuse an
 * earlier shape at a new position ('G'). readSizeInfo and parseSizes decode the '#'-separated,
 * '!'-terminated number groups used by both the header and 'G'. The caller must pass the header
 * length so that character offsets line up with the ones 'G' refers to.
 */
package com.velrotor.reader.parsers;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

public final class PageParser {

	private static final String TAG = PageParser.class.getSimpleName();

	private PageParser() {}

	/**
	 * read tracks each command's character offset from the start of the stream. A 'B' records its
	 * offset as the shape key, and 'F' stores the finished path under that key. A later 'G' whose
	 * first number equals that offset reuses the path, taking its third and fourth numbers as x
	 * and y. For example, the header "0#0#10#20" makes read 10, so a 'B' as the next character is
	 * keyed 10.
	 */
	public static void parseContent(Reader reader, List<Glyph> glyphs, int read) throws IOException {

		read++; // Add one for the size information deliminator // '!'

		SparseArray<Path> shapes = new SparseArray<>(500);

		Path p = null;
		Paint paint = null;
		char d;
		char[] block = new char[6];
		char[] buffer = new char[8];
		char[] sizeInfoBuffer = new char[30];
		int[] sizes = new int[4];

		int startIndex = 0;

		for (;;) {
			d = (char) reader.read();

			if (d == '\uffff') {
				return;
			}

			switch (d) {

				case 'G':
					String sizeInfo = readSizeInfo(reader, sizeInfoBuffer);
					parseSizes(sizes, sizeInfo);
					Path stored = shapes.get(sizes[0]);
					int x = sizes[2];
					int y = sizes[3];
					glyphs.add(new Glyph(stored, new PointF(x, y), paint));

					read += sizeInfo.length();
					read += 1; // Add one for the size information deliminator // '!'
					read += 1; // Add one for the command character
					break;

				case 'F':
					shapes.put(startIndex, p);
					glyphs.add(new Glyph(p, paint));
					read += 1; // Add one for the command character
					break;

				case 'S':
					readFully(reader, block);

					paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					// The six characters are used as a hex RGB colour. Every glyph after this uses
					// the new paint until the next 'S'.
					paint.setColor(Color.parseColor("#" + new String(block)));

					read += 6; // Read 6 chars for the paint object
					read += 1; // Add one for the command character
					break;

				case 'B':
					p = new Path();
					startIndex = read;
					read += 1; // Add one for the command character
					break;

				case 'M':
					// Read Move command
					readFully(reader, buffer);
					// Eight hex digits pack both coordinates: the upper 16 bits are x and the
					// lower 16 bits are y, so "00100020" moves to (16, 32).
					int m = Integer.parseInt(String.valueOf(buffer), 16);
					p.moveTo(m >> 16, m & 0xFFFF);
					read += 8;
					read += 1; // Add one for the command character
					break;

				case 'L':
					// Read Line command
					readFully(reader, buffer);
					int l = Integer.parseInt(String.valueOf(buffer), 16);
					p.lineTo(l >> 16, l & 0xFFFF);
					read += 8;
					read += 1; // Add one for the command character
					break;

				case 'C':
					// Read Curve command
					readFully(reader, buffer);
					int c1 = Integer.parseInt(String.valueOf(buffer), 16);

					readFully(reader, buffer);
					int c2 = Integer.parseInt(String.valueOf(buffer), 16);

					readFully(reader, buffer);
					int c3 = Integer.parseInt(String.valueOf(buffer), 16);

					p.cubicTo((c1 >> 16), c1 & 0xFFFF, c2 >> 16, c2 & 0xFFFF, c3 >> 16, c3 & 0xFFFF);

					read += 8 * 3;
					read += 1; // Add one for the command character
					break;

				default:
					// An unknown command character stops parsing and reports its offset.
					throw new IOException("Error parsing content read '" + d + "', at byte " + read);
			}
		}

	}

	/**
	 * Fills sizes with four numbers separated by '#'; for example, "12#0#100#200" gives {12, 0,
	 * 100, 200}. A number that does not parse is logged and leaves its slot unchanged. Any count
	 * of separators other than three ends in an exception.
	 */
	public static void parseSizes(int[] sizes, String sizeInfo) throws IOException {

		int stringRead = 0;
		int index = 0;
		int indexOfYSeparator;
		String number;

		if (sizeInfo == null) {
			throw new IOException("Size information string is null");
		}

		while ((indexOfYSeparator = sizeInfo.indexOf('#', stringRead)) != -1) {
			number = sizeInfo.substring(stringRead, indexOfYSeparator);
			try {
				sizes[index] = Integer.parseInt(number);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Unable to parse number: " + number);
			}
			stringRead = indexOfYSeparator + 1;
			index++;
		}

		if (index != 3) {
			throw new IOException("Size information string is to short");
		}

		number = sizeInfo.substring(stringRead, sizeInfo.length());
		try {
			sizes[index] = Integer.parseInt(number);
		} catch (NumberFormatException e) {
			Log.w(TAG, "Unable to parse number: " + number);
		}
	}

	/**
	 * Reads up to and including the '!' terminator, or the end of the stream, and returns the
	 * characters before it. If the buffer fills first, an IOException is raised, so a 30-char
	 * buffer allows at most 29 characters.
	 */
	public static String readSizeInfo(Reader reader, char[] sizeInfoBuffer) throws IOException {
		char d;
		int index;
		for (index = 0; sizeInfoBuffer.length > (index); index++) {
			d = (char) reader.read();
			sizeInfoBuffer[index] = d;
			if (d == '!' || d == '\uffff') { // EOF at the end
				break;
			}
		}
		if (sizeInfoBuffer.length <= index) {
			throw new IOException("Error reading size information");
		}
		return new String(sizeInfoBuffer, 0, index);
	}

	/**
	 * Reader.read may return fewer characters than asked, so this loops until the buffer is full
	 * and treats end of stream as an error.
	 */
	private static void readFully(Reader reader, char[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = reader.read(buf, off, buf.length - off);
			if (n == -1) {
				throw new IOException("Unexpected end of content");
			}
			off += n;
		}
	}

}
