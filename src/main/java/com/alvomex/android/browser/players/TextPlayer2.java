/*
 * Shows text from the TextValue attribute with a BitmapFont. applyAttribute(null) splits the text
 * on newlines and word-wraps it to the box width unless Wrap is "false". It also precomputes glyph
 * indices per line and sizes viewSize. TextSurface, held in a TextContainer as playerView, calls
 * drawText to paint it. When AutoScroll is "true", attachTo starts an AutoScrollTask2 that moves
 * the container through the content. reset clears the lines so the next full applyAttribute
 * rebuilds them.
 */
package com.alvomex.android.browser.players;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;

import com.alvomex.android.browser.exedoc.BitmapFont;
import com.alvomex.android.browser.exedoc.CanvasHost;
import com.alvomex.android.browser.exedoc.ExecActor;
import com.alvomex.android.browser.exedoc.FontRegistry;

import java.util.Vector;

/**
 * Classe concreta che si occupa della visualizzazione di testo
 */
public final class TextPlayer2 extends BaseViewPlayer {
	protected boolean wrap;
	/**
	 * Total text height when wrapping, widest line width otherwise; attachTo zeroes it so the
	 * auto-scroll task refills it from viewSize.
	 */
	protected int scrollLength;
	private BitmapFont font;
	private Vector lines; // array di stringhe in cui vengono memorizzati i vari
	// righi del testo
	private int[][] lineGlyphs; // Array bidimensionale introdotto per velocizzare
	// il testo
	private int alignment;
	private boolean autoScroll;
	private Bitmap listImage;
	private int spaceWidth;
	private int lineHeight, imageOffset;
	/**
	 * Subtracted from y when wrapping and from x otherwise.
	 */
	protected int scrollOffset;
	TextSurface view;
	/**
	 * Size that TextSurface reports from onMeasure: at least the box, and larger when the text
	 * needs more room.
	 */
	Point viewSize;
	
	public TextPlayer2(ExecActor owner) {
		super(owner);
		scrollOffset = 0;
		autoScroll = false;
		spaceWidth = 0;
		playerView = new TextContainer(attributes.owner.getActivity());
		view = new TextSurface(this, attributes.owner.getActivity());
		((TextContainer) playerView).addView(view);
		viewSize = new Point();
	}

	/**
	 * Metodo utilizzato per effettuare la prima fase del wrapping del rigo di
	 * testo passato.
	 */
	private int wrapLine(StringBuffer sb, Vector rows, String line, int range, int offset, int imageHeight, int currentHeight) {
		// Greedily packs space-separated words into rows of at most range - offset pixels. Here
		// offset indents rows beside the list image until the running height passes imageHeight.
		// Returns the new running height. E.g. range 100, a 5 px space and words of 40, 30 and 35
		// px give the rows "40 30" (75 px) and "35". The first word of a row is always taken, even
		// when wider than the range.
		int spaceIndex, measuredWidth;
		Vector parts = new Vector(); // troverra' la suddivisione in parole
		// Separa le linee in parole rendendo piu' semplice la fase di disposal
		while (true) {
			spaceIndex = findSpace(line);
			if (spaceIndex != -1) {
				parts.addElement(line.substring(0, spaceIndex));
				line = line.substring(spaceIndex + 1, line.length());
				continue;
			}
			parts.addElement(line);
			break;
		}
		// inizia la fase di disposal
		measuredWidth = 0; // lunghezza della stringa che si sia ottenuto finora
		String part;
		// invece di allocare di nuovo ogni volta le nuove stringhe, non
		// appena viene trovato un fine linea
		// 'sb' viene cancellata (l'istruzione sb.delete serve esattamente
		// a questo...

		for (short i = 0, partsSize = (short) parts.size(); i < partsSize; i++) {
			// Once the rows pass the image, or the image leaves no room, the indent is dropped for
			// the rest of the line.
			if (currentHeight > imageHeight || range - offset < 0) {
				offset = 0;
			}
			part = (String) parts.elementAt(i);
			int partWidth = font.measureWidth(part);
			if (measuredWidth == 0) {
				sb.append(part);
				measuredWidth = partWidth;
			} else if (measuredWidth + partWidth + spaceWidth <= range - offset) {
				sb.append(" ").append(part);
				measuredWidth += (partWidth + spaceWidth);
			} else {
				// sa di essere arrivato alla fine della riga
				rows.addElement(sb.toString());
				currentHeight += lineHeight;
				sb.delete(0, sb.length());
				sb.append(part);
				measuredWidth = partWidth;
			}
		}
		rows.addElement(sb.toString());
		currentHeight += lineHeight;
		return currentHeight;
	}

	/**
	 * Restituisce la posizione del primo spazio nella stringa
	 * passata
	 * 
	 * @param string
	 *            stringa in cui effettuare la ricerca
	 * @return indice del primo spazio, -1 se non è stato
	 *         trovato
	 */
	private static int findSpace(String string) {
		// Skips a leading run of spaces so they stay with the next word: " a b" gives 2, and "
		// ab" gives -1.
		int strLen, ret, i;
		strLen = string.length();
		ret = string.indexOf(" ");
		i = 0;
		while (ret == i && i < strLen - 1) {
			i++;
			ret = string.indexOf(" ", i);
		}
		return ret;
	}

	/**
	 * Carica in memoria il testo pre-formattato
	 */
	private String loadText() {
		// Returns "" when the attribute cannot be read or resolved.
		String text = "";
		try {
			String textValue = attributes.getAttribute("TextValue");
			textValue = textValue.trim();
			text = attributes.resolveExpression(textValue, this, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	@Override
	public final boolean reset() {
		// Only a built player is rebuilt: with lines null, applyAttribute(null) reloads and wraps
		// the text from scratch.
		if (lines != null) {
			lines.removeAllElements();
			lines = null;
			applyAttribute(null);
			refreshDisplay();
		}
		needsUpdate = false;
		return true;
	}

	/**
	 * Questo metodo si occupa di effettivamente disporre il testo sulla
	 * superficie disegnata
	 */
	protected final void drawText(Canvas canvas) {
		// The box origin is 0,0 and its size comes from input values 2 and 3; a height of 0 falls
		// back to the text block height.
		int[] bounds = { 0, 0, actor.getInput().getValues()[2], actor.getInput().getValues()[3] };
		if (needsUpdate || lines == null) {
			return;
		}
		int linesSize, blockHeight, xRef, yRef, alignment, x, y, width, height;
		linesSize = lines.size();
		blockHeight = lineHeight * linesSize;
		if (bounds[3] == 0) {
			bounds[3] = blockHeight;
		}
		y = bounds[1];
		width = bounds[2];
		height = bounds[3];
		int yOff = 0;
		alignment = this.alignment;
		// Alignment is honoured when wrapping, while the scroller runs, or when the box is at
		// least scrollLength wide. Otherwise wider unwrapped text is drawn left-aligned.
		// TOP_CENTER, LEFT_CENTER and RIGHT_CENTER map to their horizontal part here, while the
		// vertical centring below still reads the field.
		if (wrap || (scroller != null && scroller.isRunning()) || bounds[2] >= scrollLength) {
			switch (alignment) {
			case TextPlayer.RIGHT:
				x = bounds[0] + width;
				break;
			case TextPlayer.TOP_CENTER:
				alignment = TextPlayer.CENTER;
				// prosegue come il caso 8
			case TextPlayer.CENTER:
				x = bounds[0] + width / 2;
				break;
			case TextPlayer.LEFT_CENTER:
				alignment = TextPlayer.LEFT;
				x = bounds[0];
				break;
			case TextPlayer.RIGHT_CENTER:
				alignment = TextPlayer.RIGHT;
				x = bounds[0] + width;
				break;
			default:
				x = bounds[0];
				break;
			}
		} else {
			alignment = TextPlayer.LEFT;
			x = bounds[0];
		}
		// E.g. box height 100 and three 20 px lines give yOff 20.
		if ((this.alignment == TextPlayer.CENTER || this.alignment == TextPlayer.LEFT_CENTER || this.alignment == TextPlayer.RIGHT_CENTER)
				&& blockHeight < height) {
			yOff = (height - blockHeight) / 2;
		}
		yRef = bounds[1];
		int imageWidth = 0, imageHeight = 0;
		if (listImage != null) {
			imageWidth = spaceWidth + listImage.getWidth();
			imageHeight = listImage.getHeight();
			if (imageOffset <= imageHeight) {
				if (wrap) {
					canvas.drawBitmap(listImage, x, y - imageOffset - scrollOffset, null);
				} else {
					canvas.drawBitmap(listImage, x - scrollOffset, y - imageOffset, null);
				}
			}
		}
		// Lines beside the list image are indented by its width plus a space; once y passes the
		// image height, the indent is dropped.
		for (int i = 0; i < linesSize; i++) {
			if (y - bounds[1] > imageHeight) {
				imageWidth = 0;
			} else if (width - imageWidth < 0) {
				// l'immagine non lascia spazio: il testo riparte sotto di essa
				imageWidth = 0;
				// With image height 50 and line height 20, y steps to 60 and drawing resumes
				// there.
				while (y - bounds[1] < imageHeight) {
					y += lineHeight;
				}
				yRef = y;
			}
			xRef = font.measureWidth((String) lines.elementAt(i));
			// E.g. CENTER with width 200, indent 30 and a 100 px line gives x 65.
			switch (alignment) {
			case TextPlayer.CENTER:
				xRef = (bounds[0] + imageWidth) + (width - imageWidth - xRef) / 2;
				break;
			case TextPlayer.RIGHT:
				xRef = bounds[0] + (width - imageWidth) - xRef;
				break;
			default:
				xRef = bounds[0] + imageWidth;
			}
			if (wrap) {
				font.drawGlyphs(canvas, lineGlyphs[i], xRef, yRef + yOff - scrollOffset);
			} else {
				font.drawGlyphs(canvas, lineGlyphs[i], xRef - scrollOffset, yRef + yOff);
			}
			yRef += lineHeight;
			y += lineHeight;
		}
		if (scroller != null && y - bounds[1] > height) {
			if (!container.isActive()) {
				baseBounds[0] = bounds[0];
				baseBounds[1] = bounds[1];
				baseBounds[2] = bounds[2];
				baseBounds[3] = bounds[3];
			}
		}
	}

	/**
	 * Gestisce l'autoscroll del testo se abilitato
	 */
	@Override
	public final void attachTo(CanvasHost host, long layer, int zOrder) {
		super.attachTo(host, layer, zOrder);
		if (autoScroll) {
				int[] bounds = actor.getInput().getValues();
				// The viewport is the box height when wrapping and its width otherwise. Zeroing
				// scrollLength makes the task's first tick read it from viewSize and wait before
				// moving. The new Handler binds to the calling thread's looper.
				int displaySize = wrap ? bounds[3] : bounds[2];
				scrollLength = scrollOffset = 0;
				final Handler handler = new Handler();
				handler.post(new AutoScrollTask2(this, displaySize, handler));
		}
	}

	/**
	 * Metodo utilizzato per disporre correttamente il testo
	 * 
	 * @param pAttributeName
	 *            attributo che ha fatto scattare il relayout
	 */
	@Override
	protected final void applyAttribute(final String pAttributeName) {
		super.applyAttribute(pAttributeName);
		// AutoScroll "true" stops a running scroller, or releases and clears an idle one, before
		// enabling auto-scroll; any other value only disables it.
		if (pAttributeName == null || pAttributeName.equals("AutoScroll")) {
			if (!attributes.getString("AutoScroll").equals("true")) {
				autoScroll = false;
			} else {
				if (scroller != null && scroller.isRunning()) {
					scroller.setRunning(false);
				} else {
					if (scroller != null) {
						scroller.release();
					}
					scroller = null;
				}
				autoScroll = true;
			}
		}

		// The text is built once, on a full refresh while no lines exist yet.
		if (pAttributeName == null && lines == null) {
			int i, contentsSize, maxWidth;
			String contents;
			contents = loadText();
			if (attributes.getString("Wrap").equals("false")) {
				wrap = false;
			} else {
				wrap = true;
			}
			String image = attributes.getString("ListImage").trim();
			if (image != null && !image.equals("")) {
				listImage = loadImage(image);
			}
			font = FontRegistry.getInstance().getFont(attributes.getString("FontFamily"));
			lineHeight = font.getHeight();
			spaceWidth = font.measureWidth(" ");
			Vector sourceLines = new Vector(3);
			// E.g. "a\nb\n" gives "a", "b" and an empty last line.
			while (true) {
				i = contents.indexOf("\n");
				if (i == -1) {
					sourceLines.addElement(contents);
					break;
				}
				sourceLines.addElement(contents.substring(0, i));
				contents = contents.substring(i + 1);
			}
			maxWidth = actor.getInput().getValues()[2];
			contentsSize = sourceLines.size();
			lines = new Vector(3);
			if (wrap) {
				int offset, currentHeight = 0, imageHeight;
				if (listImage != null) {
					offset = listImage.getWidth() + spaceWidth;
					imageHeight = listImage.getHeight();
				} else {
					offset = 0;
					imageHeight = 0;
				}
				StringBuffer sb = new StringBuffer();
				for (i = 0; i < contentsSize; i++) {
					if (currentHeight > imageHeight || maxWidth - offset < 0) {
						offset = 0;
					}
					contents = (String) sourceLines.elementAt(i);
					currentHeight = wrapLine(sb, lines, contents, maxWidth, offset, imageHeight, currentHeight);
					sb.delete(0, sb.length());
				}
				// E.g. 12 rows of 20 px give scrollLength 240, so a 100 px high box still measures
				// 240.
				scrollLength = lines.size() * lineHeight;
				viewSize.x = maxWidth;
				viewSize.y = Math.max(scrollLength, actor.getInput().getValues()[3]);
			} else {
				// Unwrapped lines are kept whole, and scrollLength is the widest one.
				scrollLength = 0;
				for (i = 0; i < contentsSize; i++) {
					contents = (String) sourceLines.elementAt(i);
					scrollLength = Math.max(scrollLength, font.measureWidth(contents));
					lines.addElement(contents);
				}
				viewSize.x = Math.max(scrollLength, maxWidth);
				viewSize.y = actor.getInput().getValues()[3];
			}
			// drawText draws these indices rather than the strings.
			lineGlyphs = new int[lines.size()][];
			for (i = 0; i < lines.size(); i++) {
				lineGlyphs[i] = font.toIndices((String) lines.elementAt(i));
			}
			this.alignment = TextPlayer.parseAlignment(attributes.getString("Alignment"));
			sourceLines.removeAllElements();
		}
	}

	/**
	 * Uccide il plugin
	 */
	@Override
	public final void release() {
		((TextContainer)playerView).removeAllViews();
		// Views are detached from the container before the references are dropped and the base is
		// released.
		view = null;
		super.release();
		if (lines != null) lines.removeAllElements();
		lines = null;
		lineGlyphs = null;
		font = null;
		listImage = null;
	}
}
