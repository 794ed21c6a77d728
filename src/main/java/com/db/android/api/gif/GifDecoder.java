/*
 * Parses a whole GIF into a list of frames up front, then plays them. Each frame carries its
 * region, palette and raw LZW data; decoding happens only when getNextFrame draws it. Callers call
 * read first, then advance to step the frame pointer and getNextFrame and getNextDelay to get the
 * current picture and its delay. Frames are drawn in order onto one shared canvas, applying the
 * previous frame's disposal before each new frame, so moving backward replays from the first
 * frame.
 */
package com.db.android.api.gif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decoder of GIF87a and GIF89a data: frames with their own or the global colour table,
 * transparency, disposal, interlacing and delays, and the NETSCAPE loop count. Frames are
 * composed one after another on a canvas of the logical screen size.
 */
final class GifDecoder {

	/** Delays under 20 ms are shown as 100 ms, as browsers do. */
	private static final int MIN_DELAY = 20;
	private static final int DEFAULT_DELAY = 100;
	private static final int MAX_STACK = 4096;

	private static final class Frame {
		int x, y, w, h;
		boolean interlaced;
		boolean transparent;
		int transIndex;
		int dispose;
		int delay;
		int[] colors;
		int codeSize;
		byte[] data;
	}

	private byte[] in;
	private int pos;
	private int width;
	private int height;
	private int[] globalColors;
	private final List<Frame> frames = new ArrayList<Frame>();
	/** Plays in all: 1 without a NETSCAPE block, 0 for ever, else the loop count + 1. */
	private int plays = 1;
	private int playIndex;
	private int framePointer = -1;

	private int[] canvas;
	private int[] saved;
	private int rendered = -1;

	/**
	 * Reads a whole GIF; throws on data that is not one.
	 */
	void read(byte[] bytes) {
		in = bytes;
		pos = 0;
		frames.clear();
		String signature = new String(bytes, 0, 6);
		if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
			throw new IllegalArgumentException("not a GIF");
		}
		pos = 6;
		width = readShort();
		height = readShort();
		int packed = readByte();
		pos += 2; // background colour index, pixel aspect ratio
		if ((packed & 0x80) != 0) {
			globalColors = readColors(2 << (packed & 7));
		}
		// Graphic control values are stored in the next image's Frame. A fresh Frame after each
		// image makes them apply only to the image that follows.
		Frame control = new Frame();
		boolean done = false;
		while (!done) {
			switch (readByte()) {
			case 0x2C:
				frames.add(readImage(control));
				control = new Frame();
				break;
			case 0x21:
				int label = readByte();
				if (label == 0xF9) {
					readByte(); // block size 4
					int flags = readByte();
					control.dispose = (flags >> 2) & 7;
					control.transparent = (flags & 1) != 0;
					// The stored value is in hundredths of a second, so 5 becomes 50 ms. A stored
					// 1 gives 10 ms, which is under 20, so it is shown as 100 ms.
					int delay = readShort() * 10;
					control.delay = delay < MIN_DELAY ? DEFAULT_DELAY : delay;
					control.transIndex = readByte();
					readByte(); // terminator
				} else if (label == 0xFF) {
					byte[] app = readBlocks();
					// NETSCAPE2.0 then the sub-block 1, loop count (little endian)
					if (app.length >= 14 && new String(app, 0, 11).equals("NETSCAPE2.0") && app[11] == 1) {
						// The loop count is little endian: bytes 3 and 0 give 3 loops, so plays is
						// 4. A count of 0 keeps plays at 0, meaning it loops for ever.
						int loops = (app[12] & 0xff) | ((app[13] & 0xff) << 8);
						plays = loops == 0 ? 0 : loops + 1;
					}
				} else {
					readBlocks();
				}
				break;
			case 0x3B:
				done = true;
				break;
			default:
				throw new IllegalArgumentException("bad block at " + (pos - 1));
			}
		}
		// The canvas and pointers are reset so that a second read starts playback afresh on the
		// new size.
		canvas = new int[width * height];
		rendered = -1;
		framePointer = -1;
		playIndex = 0;
	}

	private Frame readImage(Frame frame) {
		frame.x = readShort();
		frame.y = readShort();
		frame.w = readShort();
		frame.h = readShort();
		int packed = readByte();
		frame.interlaced = (packed & 0x40) != 0;
		frame.colors = (packed & 0x80) != 0 ? readColors(2 << (packed & 7)) : globalColors;
		// Delay is 0 only when no graphic control block came before this image, because that block
		// already raises small delays to 100.
		if (frame.delay == 0) {
			frame.delay = DEFAULT_DELAY;
		}
		frame.codeSize = readByte();
		frame.data = readBlocks();
		return frame;
	}

	private int readByte() {
		if (pos >= in.length) {
			throw new IllegalArgumentException("GIF data ends early");
		}
		return in[pos++] & 0xff;
	}

	/**
	 * Little endian: bytes 0x40 and 0x01 give 320.
	 */
	private int readShort() {
		return readByte() | (readByte() << 8);
	}

	private int[] readColors(int count) {
		int[] colors = new int[count];
		for (int i = 0; i < count; i++) {
			// Each RGB triplet becomes an opaque ARGB int. The table size 2 << n gives 2 colours
			// for n = 0 and 256 for n = 7.
			colors[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
		}
		return colors;
	}

	/** Reads data sub-blocks up to their terminator, joined. */
	private byte[] readBlocks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		// A size byte of 0 is the terminator, and it is consumed here.
		while ((size = readByte()) > 0) {
			if (pos + size > in.length) {
				throw new IllegalArgumentException("GIF data ends early");
			}
			out.write(in, pos, size);
			pos += size;
		}
		return out.toByteArray();
	}

	int getFrameCount() {
		return frames.size();
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	/**
	 * -1 is the place before the first frame.
	 */
	boolean setFrameIndex(int index) {
		if (index < -1 || index >= frames.size()) {
			return false;
		}
		framePointer = index;
		return true;
	}

	void resetFrameIndex() {
		framePointer = -1;
		playIndex = 0;
	}

	/**
	 * Moves to the next frame; false when there are none or the loop count is used up.
	 */
	boolean advance() {
		if (frames.isEmpty()) {
			return false;
		}
		// Finishing the last frame counts one play. With plays 1 and three frames the pointer goes
		// -1, 0, 1, 2, and the next call returns false without moving.
		if (framePointer == frames.size() - 1) {
			playIndex++;
			if (plays > 0 && playIndex >= plays) {
				return false;
			}
		}
		framePointer = (framePointer + 1) % frames.size();
		return true;
	}

	/** Delay of the current frame in ms. */
	int getNextDelay() {
		if (framePointer < 0 || framePointer >= frames.size()) {
			return 0;
		}
		return frames.get(framePointer).delay;
	}

	/**
	 * The current frame as shown, composed over the frames before it; null before the first.
	 */
	Bitmap getNextFrame() {
		if (framePointer < 0 || framePointer >= frames.size()) {
			return null;
		}
		// Drawing is incremental from the last rendered frame. Going back, for example after
		// setFrameIndex or a wrap to frame 0, clears the canvas to transparent and redraws from
		// the start.
		if (framePointer < rendered) {
			Arrays.fill(canvas, 0);
			rendered = -1;
		}
		while (rendered < framePointer) {
			if (rendered >= 0) {
				dispose(frames.get(rendered));
			}
			rendered++;
			Frame frame = frames.get(rendered);
			if (frame.dispose == 3) {
				// The canvas is copied before drawing so that the disposal "restore previous" puts
				// back the picture as it was before this frame.
				saved = canvas.clone();
			}
			draw(frame);
		}
		// A new Bitmap is built from the canvas on every call.
		return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
	}

	private void dispose(Frame frame) {
		// Disposal 2 clears the frame's rectangle to transparent, clipped to the canvas on the
		// right and bottom.
		if (frame.dispose == 2 && frame.x < width) {
			for (int y = frame.y; y < Math.min(frame.y + frame.h, height); y++) {
				int start = y * width + frame.x;
				Arrays.fill(canvas, start, start + Math.min(frame.w, width - frame.x), 0);
			}
		} else if (frame.dispose == 3 && saved != null) {
			canvas = saved;
			saved = null;
		}
	}

	private void draw(Frame frame) {
		byte[] indexes = decodeLzw(frame);
		int[] colors = frame.colors == null ? new int[0] : frame.colors;
		int pass = 0, step = 8, line = 0;
		for (int row = 0; row < frame.h; row++) {
			int y = row;
			if (frame.interlaced) {
				// Interlaced rows come in four passes. For h = 10 the pass order is 0 and 8, then
				// 4, then 2 and 6, then 1, 3, 5, 7 and 9, which is all ten rows.
				while (line >= frame.h && pass < 3) {
					pass++;
					line = pass == 1 ? 4 : pass == 2 ? 2 : 1;
					step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
				}
				y = line;
				line += step;
			}
			y += frame.y;
			if (y >= height) {
				continue;
			}
			for (int col = 0; col < frame.w; col++) {
				int x = frame.x + col;
				int index = indexes[row * frame.w + col] & 0xff;
				// A pixel is skipped when it falls right of the canvas, is the transparent index,
				// or has no entry in the palette. With no palette at all, nothing is drawn.
				if (x >= width || (frame.transparent && index == frame.transIndex) || index >= colors.length) {
					continue;
				}
				canvas[y * width + x] = colors[index];
			}
		}
	}

	/**
	 * LZW-decodes the frame's colour indexes; pixels past the end of broken data stay 0.
	 */
	private static byte[] decodeLzw(Frame frame) {
		int count = frame.w * frame.h;
		byte[] pixels = new byte[count];
		byte[] data = frame.data;
		// For a code size of 2, clear is 4, end is 5, the first free table entry is 6, and codes
		// start 3 bits wide.
		int clear = 1 << frame.codeSize;
		int end = clear + 1;
		int available = clear + 2;
		int codeSize = frame.codeSize + 1;
		int codeMask = (1 << codeSize) - 1;
		int oldCode = -1;
		short[] prefix = new short[MAX_STACK];
		byte[] suffix = new byte[MAX_STACK];
		byte[] stack = new byte[MAX_STACK + 1];
		// Root entries 0 to clear-1 stand for themselves.
		for (int code = 0; code < clear && code < MAX_STACK; code++) {
			suffix[code] = (byte) code;
		}
		int datum = 0, bits = 0, dataPos = 0, top = 0, first = 0, out = 0;
		while (out < count) {
			if (top == 0) {
				// Codes are packed least significant bit first across bytes. Running out of data
				// stops decoding, and the remaining pixels stay 0.
				while (bits < codeSize && dataPos < data.length) {
					datum |= (data[dataPos++] & 0xff) << bits;
					bits += 8;
				}
				if (bits < codeSize) {
					break;
				}
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				if (code == clear) {
					codeSize = frame.codeSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				// Stops at the end code, at a code not yet defined, or when the first code after a
				// clear is not a root.
				if (code == end || code > available || (oldCode == -1 && code > clear)) {
					break;
				}
				// The first code after a clear is a single root and is output as is; it becomes
				// the previous code.
				if (oldCode == -1) {
					stack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				int inCode = code;
				// A code equal to the next free entry is the case where the string is the previous
				// string plus its own first byte.
				if (code == available) {
					stack[top++] = (byte) first;
					code = oldCode;
				}
				// The chain is walked back to its root, pushing bytes onto the stack, which
				// reverses them. The pop at the bottom of the loop then emits them in order.
				while (code > end) {
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xff;
				stack[top++] = (byte) first;
				// The table stops growing at 4096 entries.
				if (available < MAX_STACK) {
					prefix[available] = (short) oldCode;
					suffix[available] = (byte) first;
					available++;
					// The width grows when the next free entry reaches a power of two. For
					// example, with mask 7 and available reaching 8, the width becomes 4 bits and
					// the mask 15.
					if ((available & codeMask) == 0 && available < MAX_STACK) {
						codeSize++;
						codeMask += available;
					}
				}
				oldCode = inCode;
			}
			pixels[out++] = stack[--top];
		}
		return pixels;
	}
}
