package custom.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes PNG files too large to hold as one Bitmap.
 */
public class PngUtils {
	
	private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
	// IDAT data is cut into chunks of this size
	private static final int CHUNK = 64 * 1024;
	
	/**
	 * Stitches a grid of PNG tiles into one RGBA PNG of cols * tileW by rows * tileH pixels and
	 * closes out. files[r][c] is the path of the tile in row r (top to bottom) and column c (left
	 * to right). Only one row of tiles is decoded at a time, and the image is encoded line by line.
	 * A missing or smaller tile leaves its pixels transparent. After each row of tiles a message
	 * with what 0 and arg1 the percentage of rows done goes to progress. Errors are printed.
	 */
	public static void stitch(FileOutputStream out, String[][] files, int tileW, int tileH, int rows, int cols, Handler progress) {
		int width = tileW * cols;
		int height = tileH * rows;
		Deflater deflater = new Deflater();
		try {
			DataOutputStream png = new DataOutputStream(new BufferedOutputStream(out));
			png.write(SIGNATURE);
			
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(width);
			h.writeInt(height);
			h.writeByte(8);// bit depth
			h.writeByte(6);// colour type RGBA
			h.writeByte(0);// deflate
			h.writeByte(0);// adaptive filtering
			h.writeByte(0);// no interlace
			writeChunk(png, "IHDR", header.toByteArray(), header.size());
			
			IdatStream idat = new IdatStream(png);
			DeflaterOutputStream z = new DeflaterOutputStream(idat, deflater);
			int[] pixels = new int[tileW];
			byte[] line = new byte[1 + width * 4];
			for (int r = 0; r < rows; r++) {
				Bitmap[] tiles = new Bitmap[cols];
				for (int c = 0; c < cols; c++) {
					if (files[r][c] != null)
						tiles[c] = BitmapFactory.decodeFile(files[r][c]);
				}
				for (int y = 0; y < tileH; y++) {
					// filter type 0: the bytes are stored as they are
					line[0] = 0;
					for (int c = 0; c < cols; c++) {
						Bitmap tile = tiles[c];
						int w = 0;
						if (tile != null && y < tile.getHeight()) {
							w = Math.min(tileW, tile.getWidth());
							tile.getPixels(pixels, 0, tileW, 0, y, w, 1);
						}
						int o = 1 + c * tileW * 4;
						for (int x = 0; x < tileW; x++) {
							int p = x < w ? pixels[x] : 0;
							line[o++] = (byte) (p >> 16);
							line[o++] = (byte) (p >> 8);
							line[o++] = (byte) p;
							line[o++] = (byte) (p >>> 24);
						}
					}
					z.write(line);
				}
				for (Bitmap tile : tiles) {
					if (tile != null)
						tile.recycle();
				}
				if (progress != null) {
					Message msg = progress.obtainMessage(0);
					msg.arg1 = (int) (((r + 1) / (float) rows) * 100);
					progress.sendMessage(msg);
				}
			}
			// close finishes the deflater but does not flush idat
			z.close();
			idat.flush();
			writeChunk(png, "IEND", new byte[0], 0);
			png.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			deflater.end();
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// length, type, data and the CRC of type and data
	private static void writeChunk(DataOutputStream png, String type, byte[] data, int length) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data, 0, length);
		png.writeInt(length);
		png.write(t);
		png.write(data, 0, length);
		png.writeInt((int) crc.getValue());
	}
	
	/**
	 * Collects the compressed image data and writes it as IDAT chunks of CHUNK bytes; flush()
	 * writes the rest.
	 */
	private static class IdatStream extends OutputStream {
		
		private final DataOutputStream png;
		private final byte[] buffer = new byte[CHUNK];
		private int count = 0;
		
		IdatStream(DataOutputStream png) {
			this.png = png;
		}
		
		@Override
		public void write(int b) throws IOException {
			buffer[count++] = (byte) b;
			if (count == CHUNK)
				flush();
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				int n = Math.min(len, CHUNK - count);
				System.arraycopy(b, off, buffer, count, n);
				count += n;
				off += n;
				len -= n;
				if (count == CHUNK)
					flush();
			}
		}
		
		@Override
		public void flush() throws IOException {
			if (count > 0)
				writeChunk(png, "IDAT", buffer, count);
			count = 0;
		}
		
	}
	
}
