package com.zj.pub.mcu.util;

/** Builds the header of a 24-bit BMP, so that raw frame bytes decode as a bitmap. */
public class JniPictureProcess {
	private int width;
	private int height;

	public JniPictureProcess(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The 54-byte file and info header for width x height pixels, little-endian. */
	public byte[] AddBitmapHeader() {
		int imageSize = width * height * 3;
		byte[] header = new byte[54];
		header[0] = 'B';
		header[1] = 'M';
		putInt(header, 2, 54 + imageSize);
		putInt(header, 10, 54);
		putInt(header, 14, 40);
		putInt(header, 18, width);
		putInt(header, 22, height);
		header[26] = 1; // planes
		header[28] = 24; // bits per pixel
		putInt(header, 34, imageSize);
		return header;
	}

	private static void putInt(byte[] b, int offset, int value) {
		for (int i = 0; i < 4; i++)
			b[offset + i] = (byte) (value >> (8 * i));
	}
}
