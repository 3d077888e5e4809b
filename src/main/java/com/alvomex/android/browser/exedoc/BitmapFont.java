package com.alvomex.android.browser.exedoc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class BitmapFont {
	/**
	 * sorted array of characters, a missing character maps to the last index
	 */
	private char[] chars;
	/**
	 * bitmaps for all characters. Bitmap (image) font is horizontal, so all
	 * characters have the same height. Widths are different - they are read
	 * from advances array.
	 */
	private Bitmap[] glyphs;

	/**
	 * Need for drawing text. Proportional font, so characters have different
	 * widths
	 */
	private int[] advances;
	/**
	 * All characters have the same height
	 */
	private int height;
	private static int FORMAT_MAGIC = 0xa1b1c1d1;

	/**
	 * Binary search over the sorted chars; a character not found maps to the last index, so it is
	 * drawn with that glyph.
	 */
	private int indexOfChar(final char c) {
		int min = -1;
		final int len = chars.length;
		int max = len;

		while (max - min > 1) {
			int index = (max + min) / 2;
			if (chars[index] < c)
				min = index;
			else
				max = index;
		}

		return max == len || chars[max] != c ? len - 1 : max;
	}

	public int getHeight() {
		return height;
	}

	public void load(int fileId) throws IOException {
		byte[] data = ExeDocument.loadBytes(fileId);	
		if (data != null){
			final ByteArrayInputStream byteInput = new ByteArrayInputStream(
					data);
			readFrom(new DataInputStream(byteInput));		
			byteInput.close();
		}		
	}

	public void drawGlyphs(final Canvas canvas, final int[] indices, int xPos, int yPos) {
		for (int i = 0; i < indices.length; i++) {
			final int glyph = indices[i];
			// Glyphs with zero width have no bitmap and are skipped without advancing.
			if (glyph != -1 && glyphs[glyph] != null) {
				canvas.drawBitmap(glyphs[glyph], xPos,yPos, null);
				xPos += advances[glyph];
			}
		}
	}

	protected void readFrom(DataInputStream input) throws IOException {		
		int len;
		int header = input.readInt();
		// Format 1 starts with the magic value, then a skipped byte, height and count; format 0
		// starts directly with the count.
		if (header == FORMAT_MAGIC) {// format 1
			input.readByte();
						
			height = input.readByte();
			len = input.readInt();
		} else {// format 0
			len = header;			
		}
		chars = new char[len];
		glyphs = new Bitmap[len]; 
		advances = new int[len];
		for (int i = 0; i < len; i++) {			
			chars[i] = input.readChar();			
			advances[i] = input.readByte();			
		}
		int bytesCount = input.readInt();
		byte[] pngbytes = new byte[bytesCount];		
		// A single read may return fewer bytes than requested; the remaining bytes would stay
		// zero.
		input.read(pngbytes, 0, bytesCount);		
		Bitmap pngImage = BitmapFactory.decodeByteArray(pngbytes, 0, pngbytes.length);
		if (pngImage != null){
			height = pngImage.getHeight();
			pngImage.getWidth();		
		
			// Glyphs are cut left to right from one horizontal strip, each as wide as its advance,
			// so this runs before sorting.
			int xseek = 0;
			for (int c=0;c<len;c++){
				int w = advances[c];
				if (w > 0){
					int[] pixels = new int[w * height];
					pngImage.getPixels(pixels, 0, w, xseek, 0, w, height);
					
					try{
					glyphs[c] = Bitmap.createBitmap(pixels, w, height, pngImage.getConfig());					
					glyphs[c] = Bitmap.createScaledBitmap(glyphs[c], (int)(w*ExeDocument.density), (int)(height*ExeDocument.density), true);
					}catch(Exception e){
						e.printStackTrace();
					}
					xseek += w;
				}			
			}
			// sort by character, keeping advances and glyphs in step
			for(int i=0; i<len; i++){
				for(int j=i+1; j<len; j++){
					if (chars[j] < chars[i]){
						char tempc = chars[i];
						chars[i] = chars[j];
						chars[j] = tempc;
						int tempb = advances[i];
						advances[i] = advances[j];
						advances[j] = tempb;						
						Bitmap tempg = glyphs[i];
						glyphs[i] = glyphs[j];
						glyphs[j] = tempg;						
					}
				}
			}
			// Advances are scaled by density after cutting, since cutting needed the unscaled
			// widths.
			for (int z=0;z<len;z++) advances[z] = (int)(advances[z]* ExeDocument.density);
			height = (int)(height*ExeDocument.density);
		}
	}

	public int[] toIndices(String data) {
		final int len = data.length();
		final int[] indices = new int[len];
		for (int i = 0; i < len; i++) {
			indices[i] = indexOfChar(data.charAt(i));
		}
		return indices;
	}

	public int measureWidth(final String text) {
		int width = 0;
		int len = text.length();
		for (int i = 0; i < len; i++) {
			width += advances[indexOfChar(text.charAt(i))];
		}
		return width;
	}
}
