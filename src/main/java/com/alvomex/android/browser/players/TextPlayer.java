/*
 * Shows an actor's text in a view inside a container, styles it from the actor's attributes, and
 * can scroll it automatically. reset posts a starter that applies every attribute and refreshes
 * the display. applyAttribute turns attribute strings into font, color, gravity and wrapping, and
 * measures how far the text can scroll. When auto-scroll is on, attachTo starts a repeating task
 * that reads and writes the package-visible wrap, textView, scrollPos and contentLength fields, so
 * those must be set before the task runs.
 */
package com.alvomex.android.browser.players;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvomex.android.browser.exedoc.ExeDocument;
import com.alvomex.android.browser.exedoc.ExecActor;
import com.alvomex.android.browser.exedoc.CanvasHost;

public class TextPlayer extends BaseViewPlayer {
	/**
	 * Font sizes scale by the document scale. They are used in sp, which applies the density, so a
	 * size of 10 with scale 1 and density 2 gives 20 pixels.
	 */
	private static final float scale = ExeDocument.scale;
	private static final float mediumFontSize = 11f * scale;
	private static final float largeFontSize = 14f * scale;
	private static final float smallFontSize = 9f * scale;

	boolean wrap;
	protected int alignment;
	private long linePaintColor;
	private Bitmap listImage;
	
	TextView textView;
	private int textMode;
	private Typeface typeface;
    int scrollPos;  // position of current vertical (or horizontal) scroll position
    /**
     * Scroll length in pixels: the total text height when wrapping, otherwise the width of the
     * widest line; zero means not yet measured, which makes the scroll task measure it.
     */
    int contentLength;

	private int pendingState = 0;
	private boolean autoScroll = false;

	public TextPlayer(ExecActor actor) {
		super(actor);
		playerView = new TextContainer(attributes.owner.getActivity());

		// Add the Main TextView to the layout
		textView = new TextView(attributes.owner.getActivity());
		((TextContainer)playerView).addView(textView);
	}

	/**
	 * Alignment codes: the centered variants add 8 to a side code (9 = 8+1 left, 10 = 8+2 right),
	 * and 12 is 8+4 for top.
	 */
	static final byte LEFT = 1;
	static final byte RIGHT = 2;
	static final byte CENTER = 8;
	static final byte LEFT_CENTER = 9;
	static final byte RIGHT_CENTER = 10;
	static final byte TOP_CENTER = 12;
	/**
	 * Matches case-insensitively; any unknown string, such as "bottom", falls back to LEFT.
	 */
	protected static final int parseAlignment(String alignmentString) {
		alignmentString = alignmentString.toLowerCase();
		if (alignmentString.equals("right")) {
			return RIGHT;
		} else if (alignmentString.equals("left")) {
			return LEFT;
		} else if (alignmentString.equals("center")) {
			return CENTER;
		} else if (alignmentString.equals("left-center")) {
			return LEFT_CENTER;
		} else if (alignmentString.equals("right-center")) {
			return RIGHT_CENTER;
		} else if (alignmentString.equals("top-center")) {
			return TOP_CENTER;
		} else {
			return LEFT;
		}
	}

	/**
	 * Case-sensitive; anything other than the two named faces, lowercase spellings included, gives
	 * the monospace face.
	 */
	protected static final Typeface parseTypeface(String face) {
		Typeface tf;
		if(face.equals("FACE_SYSTEM"))
		{
			tf = Typeface.DEFAULT;
		}
		else if(face.equals("FACE_PROPORTIONAL"))
		{
			tf = Typeface.SANS_SERIF;
		}
		else
		{
			tf = Typeface.MONOSPACE;
		}
		return tf;
	}

	/**
	 * Named sizes map to the scaled constants; any other string is read as an integer and scaled,
	 * so "12" with scale 2 gives 24. A non-numeric string logs the error and gives the medium
	 * size.
	 */
	protected static final float parseFontSize(String sizeString) {
		float fontSize;
		try {
			if (sizeString.equals("MEDIUM")) {
				fontSize = mediumFontSize;
			} else if (sizeString.equals("LARGE")) {
				fontSize = largeFontSize;
			} else if (sizeString.equals("SMALL")) {
				fontSize = smallFontSize;
			} else {
				int pixels = Integer.parseInt(sizeString);
				fontSize = pixels * scale;
			}
		} catch (NumberFormatException e) {
			fontSize = mediumFontSize;
			e.printStackTrace();
		}
		return fontSize;
	}

	/**
	 * Returns a style flag for Typeface.create; an unknown or empty string gives 0, the normal
	 * style.
	 */
	protected static int parseFontStyle(String fontStyle) {
		int result = 0;
		fontStyle = fontStyle.toLowerCase();
		if (fontStyle.equals("bold")) {
			result = Typeface.BOLD;
		} else if (fontStyle.equals("italic")) {
			result = Typeface.ITALIC;
		} else if (fontStyle.equals("bold italic")) {
			result = Typeface.BOLD_ITALIC;
		}
		return result;
	}
	
	@Override
	public final boolean reset() {
		// The starter runs later on the owner's handler, so returning true does not mean the
		// attributes have already been applied.
		attributes.owner.handler.post(new TextPlayerStarter(this));
		return true;
	}
	
	@Override
	public final void attachTo(CanvasHost host, long layer, int zOrder) {
		super.attachTo(host, layer, zOrder);
		playerView.invalidate();
		textView.invalidate();
		
	    // Start the auto-scrolling task if enabled
        if(autoScroll)
        {
            // Index 2 is the width and index 3 the height of the actor's bounds, so the scroll
            // distance is vertical when wrapping and horizontal otherwise.
            int bounds[] = actor.getInput().getValues();
            int displaySize = wrap ? bounds[3] : bounds[2]; 
			// Zeroing the length makes the task's first run measure the text instead of scrolling
			// with a stale value.
			contentLength = 0;
			scrollPos = 0;
			// The handler is bound to the calling thread's looper, and the task reposts itself on
			// it.
			Handler handler = new Handler();
			handler.post(new AutoScrollTask(this, displaySize, handler));

        }
	}
	
	@Override
	protected void applyAttribute(String name)
	{
		if(attributes == null) {
			System.out.println("VsbPlayer iMedia!=null = " + (attributes!=null) + " state=" + state);
		}
		super.applyAttribute(name);
		// A null name means apply every attribute; otherwise only the named attribute is handled
		// here, after the base class.
		if(name == null || name.equals("AutoScroll") ) {
			final String scrolling = attributes.getString("AutoScroll");
			if (!scrolling.equals("true")) {
				autoScroll = false;
			} else {
				if(scroller != null && scroller.isRunning()) {
					scroller.setRunning(false);
				} else {
					if(scroller != null) scroller.release();
					scroller = null;
				}
				autoScroll = true;
			}
		}
		if(name == null || name.equals("Wrap"))
		{
			final String wrapStr = attributes.getString("Wrap");
			// Wrapping is on for any value other than exactly "false".
			wrap = !(wrapStr.equals("false"));
		}
		if(name == null)
		{
			String textValue = getText();
			textView.setText(textValue);

			String listImagePath = attributes.getString("ListImage").trim();
		    if(listImagePath != null && !listImagePath.equals("")) listImage = loadImage(listImagePath);
		    // The bullet image is shown at the start of the text.
		    if(listImage != null) textView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(textView.getResources(), listImage), null, null, null);
			
			typeface = Typeface.create(parseTypeface(attributes.getString("FontFamily")),
			        parseFontStyle(attributes.getString("FontStyle")));
			textView.setTypeface(typeface);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, parseFontSize(attributes.getString("FontSize")));
			textMode = 0;
		
			linePaintColor = attributes.getLong("LinePaint");
			// A stored value of -1 means no color, so black is used.
			if(linePaintColor == -1) { linePaintColor = Color.BLACK; }
			textView.setTextColor((int)linePaintColor);
			
			alignment = parseAlignment(attributes.getString("Alignment"));
			// LEFT_CENTER has no case, so like any unmatched code it gets left, vertically
			// centered gravity; the layout gravity is set too, so the view itself is placed in the
			// container and not only its text.
			switch (alignment) {
			case LEFT:
				textView.setGravity(Gravity.LEFT);
				((FrameLayout.LayoutParams)textView.getLayoutParams()).gravity = Gravity.LEFT;
				break;
			case RIGHT:
				textView.setGravity(Gravity.RIGHT);
				((FrameLayout.LayoutParams)textView.getLayoutParams()).gravity = Gravity.RIGHT;
				break;
			case CENTER:
				textView.setGravity(Gravity.CENTER);
				((FrameLayout.LayoutParams)textView.getLayoutParams()).gravity = Gravity.CENTER;
				break;
			case RIGHT_CENTER:
				textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				((FrameLayout.LayoutParams)textView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				break;
			case TOP_CENTER:
				textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				((FrameLayout.LayoutParams)textView.getLayoutParams()).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				break;
			default:
				textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				((FrameLayout.LayoutParams)textView.getLayoutParams()).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				break;
			}
			
		}

		// Runs on every call, so the scroll length is measured again whenever any attribute
		// changes.
		if( wrap ) {
	            // Fixing the width to the bounds width forces lines to wrap; the length is then
	            // lines times line height, for example 5 lines of 20 px gives 100.
	            int bounds[] = actor.getInput().getValues();
	            ((FrameLayout.LayoutParams)textView.getLayoutParams()).width = bounds[2];
				textView.setWidth(bounds[2]);
				textView.setHorizontallyScrolling(false);
	            contentLength = textView.getLineCount() * textView.getLineHeight();
		} else {
				contentLength = 0;
				Rect bounds = new Rect();
		        for(int i=0; i<textView.getLineCount(); i++) {
					textView.getLineBounds(i, bounds);
		            contentLength = Math.max(contentLength, bounds.width());
		        }
		}

		((TextContainer)playerView).setActive(scroller != null && scroller.isFinished());
	}

	@Override
	public final void detach() {
		super.detach();
	}

	/**
	 * Detaches the text view from the container and drops the view, font and bullet image
	 * references around the base release.
	 */
	@Override
	public final void release()
	{
		((TextContainer)playerView).removeAllViews();
		textView = null;
		super.release();
		typeface = null;
		listImage = null;
	}
	
    /**
     * Reads the TextValue attribute and evaluates it.
     * Subclasses may override this.
     * @return the evaluated text, or an empty string on failure
     */
	protected String getText() {
		String textValue = "";
		try {
			textValue = attributes.getAttribute("TextValue").trim();
			textValue = attributes.resolveExpression(textValue, this, null);
		} catch (Exception e) {
			e.printStackTrace();
			textValue = "";
		}
		return textValue;
	}
}
