/*
 * Lays out and handles one cell of a DynamicMenuPlayer. loadContent reads the cell text and image
 * sources from the DOM node through the container. layoutContent breaks the text into at most the
 * container's line count and places text and image against each other by container.alignment.
 * alignContent then shifts the result inside the cell by container.textPosition. CellSurface reads
 * the resulting lines, lineX, offsetY, minOffsetX and maxOffsetY when drawing, and
 * ImageLoadCallback reruns both layout steps when a bitmap arrives. Touches select the cell, and
 * short presses are reported to the container as taps.
 */
package com.alvomex.android.browser.players;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.alvomex.android.browser.exedoc.DynamicMenu;

import org.w3c.dom.Node;

public class CellPanel implements View.OnTouchListener {
	protected View view; // il contenitore della cella
	protected Node node; // l'albero dell'elemento
	protected DynamicMenuPlayer container; // l'elemento genitore
	protected int state; // lo stato, default BASE = 1
	private String text; // il testo del DynamicMenu
	private int contentWidth, contentHeight; // dimensioni di testo+immagine
	int cellWidth;
	Bitmap image; // Buffer dell'immagine
	Bitmap focusedImage; // Buffer dell'immagine per lo stato FOCUSED
	/**
	 * Horizontal text origin relative to the image; it is negative when the text sits to the left,
	 * and alignContent uses it to keep that text inside the cell.
	 */
	private int offsetX;
	/**
	 * CellSurface draws the image at minOffsetX and maxOffsetY; offsetY is the first text
	 * baseline.
	 */
	int offsetY, minOffsetX, maxOffsetY;
	protected int textX, textY; // coordinate del testo
	int focusedOffsetX, focusedOffsetY;
	protected int layoutLine,layoutX;
	// in coordinate relative (0,0) e' il punto in cui andrebbe l'angolo in alto a sinistra
	// della cella.
	int lineX[];
	String lines[]; // righi di testo della cella
	private int lineBlockHeight;
	private ImageLoadCallback focusedLoader, normalLoader;
	/**
	 * True while an image source is set but its bitmap has not arrived; meanwhile CellSurface
	 * draws a red "..." placeholder, and ImageLoadCallback clears the flag.
	 */
	boolean hasFocusedImage, hasImage;
	protected boolean hasLineBreak;
	private long touchDownTime;

	/**
	 * The container must be set before cellWidth is read from it, and the view must exist before
	 * the touch listener is attached.
	 */
	protected CellPanel(Node node, DynamicMenuPlayer container) {
		state = 1;
		text = "";
		contentHeight = contentWidth = 0;
		focusedLoader = new ImageLoadCallback(this, true);
		normalLoader = new ImageLoadCallback(this, false);
		hasFocusedImage = hasImage = false;
		this.node = node;
		setContainer(container);
		hasLineBreak = false;
		cellWidth = this.container.cellWidth;
		loadContent();

		createView();

		view.setOnTouchListener(this);
	}

	/**
	 * Truncates the paint's float width to whole pixels.
	 */
	private int measureText(String s) {
		return (int) container.cellPaint.measureText(s);
	}

	/**
	 * Drops the line arrays so layoutContent allocates them again at the current line count.
	 */
	private void clearLines() {
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				lines[i] = null;
			}
			lines = null;
			lineX = null;
		}
	}

	/**
	 * Recomputes all four offsets from zero, so it must run before alignContent each time.
	 * lineBlockHeight always uses the container's full line count, not the number of lines
	 * actually filled.
	 */
	void layoutContent() {
		int imageWidth;
		if (image != null) {
			imageWidth = image.getWidth();
		} else
			imageWidth = 0;

		int imageHeight;
		if (image != null) {
			imageHeight = image.getHeight();
		} else
			imageHeight = 0;

		// The text width budget starts at cellWidth. It loses the image width for the side-by-side
		// alignments 0, 2, 3, 5, 6 and 8, and a further " M" margin once there is text.
		int w = cellWidth;
		if (container.alignment == 0 || container.alignment == 6
				|| container.alignment == 3 || container.alignment == 2
				|| container.alignment == 8 || container.alignment == 5)
			w -= imageWidth;
		int strWidth;
		int len = text.length();
		if (len == 0) {
			strWidth = 0;
		} else {
			int maxWidth = 0, currentLine = 0;
			w -= measureText(" M");
			int lines_size = container.getTextLineNumber();
			// The arrays are reused as long as their length still matches the container's line
			// count.
			if (lines != null && lines.length != lines_size) {
				clearLines();
			}
			if (lines == null) {
				lines = new String[lines_size];
				lineX = new int[lines_size];
			}
			// spezza il testo carattere per carattere in righi che non superano w
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < len; i++) {
				lines[currentLine] = sb.append(text.charAt(i)).toString();
				lineX[currentLine] = measureText(lines[currentLine]);
				if (lineX[currentLine] > maxWidth) {
					maxWidth = lineX[currentLine];
				}
				// A line closes as soon as its width reaches w, so it can end one character past
				// w: with w 100 and 12 px characters, a line holds 9 characters (108 px). Text
				// beyond the last allowed line is dropped.
				if (lineX[currentLine] >= w) {
					currentLine++;
					sb.delete(0, sb.length());
					if (currentLine >= lines_size) {
						break;
					}
				}
			}
			strWidth = maxWidth;
		}
		// DBT dello spazio fra l'immagine e il testo
		int spaceWidth = measureText(" ");
		// calcola l'altezza del blocco di righi di testo
		lineBlockHeight = lineHeight() * container.getTextLineNumber();
		// Calcolo delle dimensioni del contenuto allineato secondo le
		// impostazioni dell'utente.
		offsetX = offsetY = minOffsetX = maxOffsetY = 0;
		// Cases 1 and 7 stack the two: 1 sets maxOffsetY, where the image is drawn, to just below
		// the text block, and 7 starts the text below the image. Cases 0, 3 and 6 put the text
		// left of the image and 2, 5 and 8 put it right; of these, 0 and 2 align top edges, 3 and
		// 5 centre, and 6 and 8 align bottoms. Case 4 centres text over the image.
		switch (container.alignment) {
		case 1:
			contentWidth = (strWidth > imageWidth) ? strWidth : imageWidth;
			contentHeight = imageHeight + lineBlockHeight;
			offsetX = (imageWidth - strWidth) / 2;
			offsetY = 0;
			maxOffsetY = lineBlockHeight;
			break;
		case 0:
			contentWidth = imageWidth + strWidth;
			if (imageHeight <= lineBlockHeight)
				contentHeight = lineBlockHeight;
			else
				contentHeight = imageHeight;
			// Disegna l'immagine a sx del testo
			offsetX = -(strWidth + spaceWidth);
			offsetY = 0;
			break;
		case 2:
			contentWidth = imageWidth + strWidth;
			if (imageHeight <= lineBlockHeight) {
				contentHeight = lineBlockHeight;
			} else {
				contentHeight = imageHeight;
			}
			// Testo a sx di imageSrc
			offsetX = imageWidth + spaceWidth;
			offsetY = 0;
			break;

		case 3:
			contentWidth = strWidth + imageWidth;
			contentHeight = imageHeight > 0 ? imageHeight : lineBlockHeight;
			// Disegna il testo a sx dell'immagine
			offsetX = -(strWidth + spaceWidth);
			offsetY = (imageHeight - lineBlockHeight) / 2;
			break;
		case 4:
			contentWidth = strWidth > imageWidth ? strWidth : imageWidth;
			contentHeight = imageHeight > lineBlockHeight ? imageHeight : lineBlockHeight;
			offsetX = (imageWidth - strWidth) / 2;
			offsetY = (imageHeight - lineBlockHeight) / 2;
			break;
		case 5:
			contentWidth = strWidth + imageWidth;
			contentHeight = imageHeight > 0 ? imageHeight : lineBlockHeight;
			offsetX = imageWidth + spaceWidth;
			offsetY = (imageHeight - lineBlockHeight) / 2;
			break;

		case 6:
			contentWidth = strWidth + imageWidth;
			if (imageHeight <= lineBlockHeight) {
				contentHeight = lineBlockHeight;
			} else {
				contentHeight = imageHeight;
			}
			offsetY = imageHeight - lineBlockHeight;
			offsetX = -(strWidth + spaceWidth);
			break;
		case 7:
			contentWidth = (strWidth > imageWidth) ? strWidth : imageWidth;
			contentHeight = imageHeight + lineBlockHeight;
			offsetX = (imageWidth - strWidth) / 2;
			offsetY = imageHeight;
			break;
		case 8:
			contentWidth = strWidth + imageWidth;
			if (imageHeight <= lineBlockHeight) {
				contentHeight = lineBlockHeight;
			} else {
				contentHeight = imageHeight;
			}
			offsetY = imageHeight - lineBlockHeight;
			offsetX = imageWidth + spaceWidth;
			break;
		}
		// Calcola il valore dell'offset per la coordinata x delle areole contenenti i
		// righi di testo.
		if (lines != null)
			for (int i = 0; i < lines.length; i++) {
				// Converts each width to an x position with the same rule as offsetX. E.g. with
				// alignment 0, strWidth 80 and a 4 px space, a 60 px line gets x -64, so it ends
				// at -4 like the widest line.
				if (lines[i] != null) {
					switch (container.alignment) {
					case 1:
						lineX[i] = (imageWidth - lineX[i]) / 2;
						break;
					case 3:
						lineX[i] = -(lineX[i] + spaceWidth);
						break;
					case 6:
						lineX[i] = -(lineX[i] + spaceWidth);
						break;
					case 4:
						lineX[i] = (imageWidth - lineX[i]) / 2;
						break;
					case 7:
						lineX[i] = (imageWidth - lineX[i]) / 2;
						break;
					case 8:
						lineX[i] = imageWidth + spaceWidth;
						break;
					case 5:
						lineX[i] = imageWidth + spaceWidth;
						break;
					case 0:
						lineX[i] = -(lineX[i] + spaceWidth);
						break;
					case 2:
						lineX[i] = imageWidth + spaceWidth;
						break;
					}
				}
			}
		// Canvas.drawText takes a baseline, so the first line moves down by one line height.
		offsetY += lineHeight();
	}

	/**
	 * Shifts all offsets by where the content block sits in the cell, from
	 * container.textPosition.
	 */
	void alignContent() {
		// Calcola le dimensioni del riferimento alla cella in base
		// all'allineamento
		// settato.
		int offX = 0, offY = 0;
		// textPosition picks a slot in a 3x3 grid: 0-2 top, 3-5 vertically centred, 6-8 bottom,
		// each row going left, centre, right. Left slots add -offsetX when it is negative so text
		// left of the image starts at the cell edge; continuing the alignment 0 example, offX 84
		// moves that line to x 20 and the image to 84.
		switch (container.textPosition) {
		case 3:
			if (offsetX < 0)
				offX = -offsetX;
			offY = (container.cellHeight - contentHeight) / 2;
			break;
		case 4:
			int x;
			x = (cellWidth - contentWidth) / 2;
			if (offsetX < minOffsetX)
				offX = -(offsetX - x);
			else
				offX = -(minOffsetX - x);
			offY = (container.cellHeight - contentHeight) / 2;
			break;
		case 5:
			offX = cellWidth - contentWidth;
			offY = (container.cellHeight - contentHeight) / 2;
			break;
		case 6:
			if (offsetX < 0)
				offX = -offsetX;
			offY = container.cellHeight - contentHeight;
			break;
		case 7:
			offX = (cellWidth - contentWidth) / 2;
			offY = container.cellHeight - contentHeight;
			break;
		case 8:
			offX = cellWidth - contentWidth;
			offY = container.cellHeight - contentHeight;
			break;
		case 0:
			if (offsetX < 0)
				offX = -offsetX;
			break;
		case 1:
			offX = (cellWidth - contentWidth) / 2;
			break;
		case 2:
			offX = cellWidth - contentWidth;
			break;
		}
		// The shift is added to the current offsets, so two calls without a layoutContent in
		// between shift everything twice.
		offsetX += offX;
		offsetY += offY;
		minOffsetX += offX;
		maxOffsetY += offY;
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i] != null) {
					lineX[i] += offX;
				}
			}
		}
	}

	private int lineHeight() {
		// Paint.getFontMetricsInt(null) returns the font's recommended line spacing.
		return container.cellPaint.getFontMetricsInt(null);
	}

	protected void createView() {
		view = new CellSurface(this, container.attributes.owner.getActivity());
	}

	protected void resetOffsets(int dx, int dy) {
		textX = textY = 0;
	}

	protected void setContainer(DynamicMenuPlayer cont) {
		this.container = cont;
	}

	/**
	 * Returns a key built from the cell text and the cell image source.
	 */
	protected final String cacheKey() {
		// E.g. text "Home" with image source "a.png" gives "Home-a.png".
		return text + "-" + container.evaluateAttribute(node, "imageSrc");
	}

	protected void loadContent() {
		text = container.evaluateCellText(node);
		// A trailing "<br>" is stripped and remembered in hasLineBreak, so "Menu<br>" becomes
		// "Menu".
		if (!hasLineBreak) {
			hasLineBreak = text.endsWith("<br>");
			if (hasLineBreak)
				text = text.substring(0, text.length() - 4);
		}
		container.usesNativeFont();
		cellWidth = container.cellWidth;
		String imgSrc = container.evaluateAttribute(node, "imageSrc");
		if (!imgSrc.equals("")) {
			hasImage = true;
			// A null result leaves hasImage true, so CellSurface shows the placeholder until
			// normalLoader's onBitmapLoaded sets image.
			image = container.loadBitmap(imgSrc, normalLoader);
		} else {
			image = null;
		}
		imgSrc = container.evaluateAttribute(node, "focusedImageSrc");
		if (!imgSrc.equals("")) {
			hasFocusedImage = true;
			focusedImage = container.loadBitmap(imgSrc, focusedLoader);
			if (focusedImage != null) {
				if (focusedImage.getHeight() > container.cellHeight) {
					// l'immagine e' piu' alta della cella: va scalata
					float scale;
					// E.g. cell 100x50 and image 200x80 give ratios 0.5 and 0.625, so the image is
					// scaled to 125x50.
					if (focusedImage.getWidth() > cellWidth && focusedImage.getHeight() > container.cellHeight) {
						// identifica il coefficiente di scalatura massimo
						float wScale = (float) cellWidth / focusedImage.getWidth();
						float hScale = (float) container.cellHeight / focusedImage.getHeight();
						// The larger of the two ratios is used, then both sides are multiplied by it.
						scale = (wScale < hScale) ? hScale : wScale;
					} else if (focusedImage.getWidth() > cellWidth) {
						scale = (float) cellWidth / focusedImage.getWidth();
					} else {
						scale = (float) container.cellHeight / focusedImage.getHeight();
					}
					focusedImage = Bitmap.createScaledBitmap(focusedImage, (int) (focusedImage.getWidth() * scale),
							(int) (focusedImage.getHeight() * scale), true);
				}
				// Centres the focused image in the cell; the offsets go negative when the image is
				// larger, e.g. -12 for a 125 px image in a 100 px cell.
				focusedOffsetX = (cellWidth - focusedImage.getWidth()) / 2;
				focusedOffsetY = (container.cellHeight - focusedImage.getHeight()) / 2;
			}
		} else {
			focusedImage = null;
		}
		// chiama questi due metodi per inizializzare alcune variabili (offsetY,
		// minOffsetX, maxOffsetY).
		layoutContent();
		alignContent();
		layoutContent();
		alignContent();
	}

	/**
	 * Invalidates only on a real change, but entering state 0 always reports the container's
	 * selectedIndex plus one to the DynamicMenu.
	 */
	protected void setCellState(int newState) {
		if (this.state != newState) {
			view.invalidate();
		}
		this.state = newState;
        if(this.state == 0){
        	((DynamicMenu)container.attributes).updateIndex(container.selectedIndex + 1);
        }
	}

	/**
	 * Afterwards container is null, so the panel must not be loaded, laid out or touched again.
	 */
	protected void recycle() {
		image = focusedImage = null;
		node = null;
		container = null;
		text = null;
		clearLines();
	}

	protected final int getCellWidth() {
		return cellWidth;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		System.out.println(" CompositeCellPanel onTouch  " + event.getAction() + " id=" + view.getId()
				+ " ACTION_CANCEL=" + (event.getAction() == MotionEvent.ACTION_CANCEL));
		// View ids are the cell index plus one. A down selects the cell if it is not selected yet,
		// and an up within 200 ms of that down counts as a tap.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownTime = System.currentTimeMillis();
			if (container.selectedIndex != view.getId() - 1) {
				container.setSelectedIndex(view.getId() - 1);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			System.out.println("CompositeCellPanel -> " + (System.currentTimeMillis() - touchDownTime));
			if ((System.currentTimeMillis() - touchDownTime) < 200) {
				container.notifyTap();
			}
		}
		// Consuming every event, including the down, is what lets this listener receive the
		// matching up.
		return true;
	}

}
