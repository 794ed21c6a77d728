/*
 * Builds tiny GIF89a files byte by byte with gif() and checks that GifDecoder yields their frames,
 * colours, delays, transparency and loop limits, and that it rejects data that is not a GIF.
 */
package com.db.android.api.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

	private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

	/** A 4x4 GIF, colours red, blue, green, black; each frame an image of the given indexes. */
	private static byte[] gif(Integer loops, int transparent, int[][] frames, int[][] rects) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("GIF89a".getBytes());
		// A 4 by 4 logical screen. Flag byte 0x81 announces a global colour table of 2^(1+1) = 4
		// entries, followed by the background index, the aspect byte and four RGB triples in the
		// order the comment above gives.
		out.writeBytes(new byte[] { 4, 0, 4, 0, (byte) 0x81, 0, 0, -1, 0, 0, 0, 0, -1, 0, -1, 0, 0, 0, 0 });
		if (loops != null) {
			// The NETSCAPE2.0 application extension, whose third data byte is the loop count.
			out.writeBytes(new byte[] { 0x21, -1, 11 });
			out.writeBytes("NETSCAPE2.0".getBytes());
			out.writeBytes(new byte[] { 3, 1, (byte) (int) loops, 0, 0 });
		}
		for (int f = 0; f < frames.length; f++) {
			// The graphic control extension: its flag byte marks a transparent index when one is
			// given, and the delay in hundredths is 5 for the first frame, or 50 ms, and 0 for
			// later frames.
			out.writeBytes(new byte[] { 0x21, (byte) 0xF9, 4, (byte) (transparent >= 0 ? 1 : 0), (byte) (f == 0 ? 5 : 0), 0,
					(byte) Math.max(transparent, 0), 0 });
			int[] r = rects[f];
			// The image descriptor gives left, top, width and height from the rect and no local
			// table, then an LZW minimum code size of 2, so clear is 4 and end is 5.
			out.writeBytes(new byte[] { 0x2C, (byte) r[0], 0, (byte) r[1], 0, (byte) r[2], 0, (byte) r[3], 0, 0, 2 });
			// 3-bit codes: a clear code (4) before every index keeps the code size fixed
			long bits = 0;
			int n = 0;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int i = 0; i <= frames[f].length; i++) {
				// End code 5 follows the last index. 16 indexes give 33 codes, or 99 bits: twelve
				// full bytes and three bits left for the write below.
				for (int code : i < frames[f].length ? new int[] { 4, frames[f][i] } : new int[] { 5 }) {
					// Codes are packed least significant bit first, as GIF requires.
					bits |= (long) code << n;
					n += 3;
					while (n >= 8) {
						data.write((int) (bits & 0xff));
						bits >>= 8;
						n -= 8;
					}
				}
			}
			if (n > 0) {
				data.write((int) bits);
			}
			// One sub-block with its length in front holds all the data, then a zero-length block
			// ends the image.
			out.write(data.size());
			out.writeBytes(data.toByteArray());
			out.write(0);
		}
		out.write(0x3B);
		return out.toByteArray();
	}

	private static int[] fill(int n, int index) {
		int[] a = new int[n];
		java.util.Arrays.fill(a, index);
		return a;
	}

	private static final int[][] FULL = { { 0, 0, 4, 4 }, { 0, 0, 4, 4 } };

	@Test
	public void framesComeInTurnWithTheirColoursAndDelays() {
		GifDecoder d = new GifDecoder();
		d.read(gif(0, -1, new int[][] { fill(16, 0), fill(16, 1) }, FULL));
		assertEquals(2, d.getFrameCount());
		assertEquals(4, d.getWidth());
		// No frame is current until the first advance.
		assertNull(d.getNextFrame());
		assertTrue(d.advance());
		assertEquals(RED, d.getNextFrame().getPixel(3, 3));
		// Frame two's delay is 0 in the file, and the test expects it to be reported as 100 ms.
		assertEquals(50, d.getNextDelay());
		assertTrue(d.advance());
		assertEquals(BLUE, d.getNextFrame().getPixel(0, 0));
		assertEquals(100, d.getNextDelay());
		// Index -1 is accepted, and the next advance then gives frame 0 again; index 2 lies past
		// the two frames.
		assertTrue(d.setFrameIndex(-1));
		assertFalse(d.setFrameIndex(2));
		assertTrue(d.advance());
		assertEquals(RED, d.getNextFrame().getPixel(0, 0));
	}

	@Test
	public void transparentPixelsKeepTheFrameBelow() {
		GifDecoder d = new GifDecoder();
		int[] patch = { 2, 3, 3, 2 };
		// Index 3, black, is transparent. The 2 by 2 patch at (1,1) reads green, clear, clear,
		// green, so (2,1) shows the red frame below.
		d.read(gif(null, 3, new int[][] { fill(16, 0), patch }, new int[][] { { 0, 0, 4, 4 }, { 1, 1, 2, 2 } }));
		d.advance();
		d.advance();
		android.graphics.Bitmap frame = d.getNextFrame();
		assertEquals(GREEN, frame.getPixel(1, 1));
		assertEquals(RED, frame.getPixel(2, 1));
		assertEquals(GREEN, frame.getPixel(2, 2));
		assertEquals(RED, frame.getPixel(0, 0));
	}

	private static int advances(Integer loops) {
		GifDecoder d = new GifDecoder();
		d.read(gif(loops, -1, new int[][] { fill(16, 0), fill(16, 1) }, FULL));
		int n = 0;
		// The cap of 100 stops a file that loops forever.
		while (n < 100 && d.advance()) {
			n++;
		}
		return n;
	}

	@Test
	public void loopCountLimitsThePlays() {
		// Without the extension the two frames play once. A loop count of 1 plays them twice, and
		// 0 never stops, so it reaches the cap.
		assertEquals(2, advances(null));
		assertEquals(4, advances(1));
		assertEquals(100, advances(0));
	}

	@Test
	public void dataThatIsNotAGifThrowsAndNoFramesCannotAdvance() {
		try {
			new GifDecoder().read("PNG nothing".getBytes());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertFalse(new GifDecoder().advance());
	}
}
