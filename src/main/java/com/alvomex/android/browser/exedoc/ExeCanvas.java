/*
 * A RelativeLayout that serves as the root CanvasHost for a document's players. It keeps the
 * players in objects, sorted by the fifth input value (index 4), plus overlays with a focus index,
 * focusable containers and four slots. initLists must run before any add or remove call, and
 * clearAll nulls those lists again. A touch-down records the pointer position and notifies the
 * document's tools. loadBackground applies either a background color or a tiled bitmap.
 */
package com.alvomex.android.browser.exedoc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvomex.android.browser.players.BaseViewPlayer;
import com.alvomex.android.browser.players.ImageCache;
import com.alvomex.android.browser.players.Player;

import java.util.Vector;

public class ExeCanvas extends RelativeLayout implements CanvasHost {
	
	/**
	 * Shared by all instances; removePlayer synchronizes on it.
	 */
	private static final Object lock = new Object();
		
	private Vector objects;
	protected Bitmap background;
	
	private Vector overlays;
	private Vector focusables;
	/**
	 * Four slots, each created on first use in addSlotItem.
	 */
	private Vector[]slots;
	/**
	 * -1 means no overlay holds focus; otherwise it is an index into overlays.
	 */
	private int focusIndex;
	protected int pointerX;
	protected int pointerY;
	private int backgroundWidth;
	private int backgroundHeight;
	protected int originX;
	protected int originY;
	
	public ExeDocument docSource;
	protected BaseViewPlayer player;
	
	public ExeCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusable(true);
		setBackgroundColor(Color.WHITE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN updates the pointer; every event is still passed on to the children.
		if (event.getAction() == MotionEvent.ACTION_DOWN && docSource != null) {
			pointerX = (int) event.getX();
			pointerY = (int) event.getY();
			docSource.getTools().update("SysScreenPointer", null);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Walks from the end and inserts after the last player whose y is less than or equal to
	 * childY, so equal y values keep arrival order. For example, with ys [10,20,30] and childY 20,
	 * the scan stops at index 1 and the player goes to index 2, giving [10,20,new,30]. If every y
	 * is larger, it goes to 0.
	 */
	private final int findInsertIndex(BaseViewPlayer child, int childY, int count) {
        // keep the objects sorted by their y value
        for (int i = count - 1; i >= 0; i--) {
        	Player player = (Player) objects.elementAt(i);
        	int[] childBounds = player.getElement().getInput().getValues();
            if (childY >= childBounds[4]) {
                objects.insertElementAt(child, i + 1);
                return i + 1;
            }
        }

        objects.insertElementAt(child, 0);
        return 0;
    }

	protected final void addSlotItem(int slotIndex, Object item) {
		// Indices outside 0..3 are ignored.
		if(slotIndex >= 0 && slotIndex < 4) {
			if(slots[slotIndex] == null)
				slots[slotIndex] = new Vector();
			
			slots[slotIndex].addElement(item);
		}
	}
	
	final void loadBackground(long bkgColor, String backgroundPath, ExeDocument docSource) {
		this.docSource = docSource;
		
		if (backgroundPath == null || backgroundPath.equals("")) {
			// A color equal to 0xffffff leaves the white set in the constructor in place; any
			// other value is cast to int.
			if(bkgColor != 0xffffffL) setBackgroundColor((int)bkgColor);
		} else {
			if (Player.useDocResources) {
				try {
					// remove "/" or "Res/" or "resource:/" from the path if any
					String imagePath = backgroundPath;
					// Only the first matching prefix is removed, e.g. "Res/bg.png" becomes
					// "bg.png".
					if(imagePath.startsWith("/"))
						imagePath = imagePath.substring(1);
					else if(imagePath.startsWith("Res/"))
						imagePath = imagePath.substring(4);
					else if(imagePath.startsWith("resource:/"))
						imagePath = imagePath.substring(10);
					
					// A stored document's background is the id of its stored resource.
					if (docSource.hasDatabase()) {
						// parseInt throws on a non-numeric path; the catch below then leaves
						// background as it was.
						byte[] data = ExeDocument.loadBytes(Integer.parseInt(imagePath));
						background = BitmapFactory.decodeByteArray(data, 0, data.length);
					} else {
						background = docSource.loadBitmap(imagePath);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				background = ImageCache.loadCachedImage(backgroundPath);
			}
			
			// If loading threw, background still holds its earlier value, which is applied here.
			// The drawable repeats the bitmap in both directions.
			if (background != null) {
				backgroundWidth = background.getWidth();
				backgroundHeight = background.getHeight();
				BitmapDrawable drawable = new BitmapDrawable(background);
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);			
				setBackgroundDrawable(drawable);
			}
		}
	}

	public static void releaseStatic() {	
	}

	protected final void addOverlay(ExeElement container) {
		overlays.addElement(container);
	}
   
	/**
	 * Keeps focusIndex on the same overlay. For example, with overlays [a,b,c] and focusIndex 2,
	 * removing a shifts it to 1, still pointing at c. Removing the focused overlay resets it to
	 * -1.
	 */
	protected final void removeOverlay(ExeElement container) {
		if(focusIndex != -1) {
	        int currIndex = overlays.indexOf(container);
			if(currIndex == focusIndex) focusIndex = -1;
			else if(currIndex != -1 && currIndex < focusIndex) focusIndex--;
		}
		overlays.removeElement(container);
		if(overlays.isEmpty()) focusIndex = -1;
	}

	protected final void addFocusable(KeyedContainer container) {
		// A container already present is not added twice.
		if(!focusables.contains(container)) {
			focusables.addElement(container);
		}
	}

	@Override
	public final void addGroup(BaseViewPlayer player, int layer)
	{		
		if(player != null)
		{					
			// sort objects in z order 
			int index = 0, count = objects.size();
				
		    // The first player goes in at index 0 without comparing y values.
		    if (count == 0) {
		        objects.addElement(player);
		    } else {
		        // A player that is already listed is only reported with a stack trace; the
		        // insertion still goes ahead.
		        if (objects.contains(player)) {
		        	try {
						throw new Exception("mapObject a children existing " + player);
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
		        
		        int childY = player.getElement().getInput().getValues()[4];
		        index = findInsertIndex(player, childY, count);
		    }
		    
		    // The player receives the sorted index it was placed at.
		    player.attachTo(this, layer, index);
		}
	}
	
	@Override
	public final void removePlayer(Player player, int x, int y, int width, int height)
	{
		synchronized(lock)
		{
			objects.removeElement(player);
		}
	}	

	@Override
	public final  boolean containsPlayer(Player player)
	{
		return objects.contains(player);
	}

	/**
	 * Leaves every list null, so initLists must be called again before any add or remove.
	 */
	protected final void clearAll() {
		objects.removeAllElements();
		overlays.removeAllElements();
		focusables.removeAllElements();
		focusables = null;
		overlays = null;
		objects = null;
			
		if(slots != null) {
			for(int i=0; i < 4; ++i) {
				if(slots[i] != null) {
					slots[i].removeAllElements();
					slots[i] = null;
				}
			}
			slots = null;
		}
	}
	
	protected final void removeSlotItem(int slotIndex, Object item) {
		if(slotIndex >= 0 && slotIndex < 4 && slots[slotIndex] != null)
			slots[slotIndex].removeElement(item);
	}
	
	protected final void removeFocusable(KeyedContainer container) { 
		focusables.removeElement(container);
	}
	
	// init objs & focusables
	protected final void initLists() {
		// Also resets focus to none and the origin to 0,0.
		objects = new Vector(10);
		overlays = new Vector(4);
		focusables = new Vector(4);
		slots = new Vector[4];
		focusIndex = -1;
		originX = originY = 0;	
	}

	/**
	 * Focusing moves the container to the end of focusables, so the last entry is the most
	 * recently focused. Unfocusing leaves its position alone. Unregistered containers are ignored
	 * and get no setFocus call.
	 */
	protected final void setFocused(KeyedContainer container, boolean focused) {
		int size = focusables.size();
		if(size > 0 && focusables.contains(container)) {
			if(size > 1 && focused && focusables.elementAt(focusables.size() - 1) != container) {
				focusables.removeElement(container);
				focusables.addElement(container);
			}
			
			container.setFocus(focused);
		}
	}

	/**
	 * The CanvasHost geometry methods are stubs: no bounds, zero size and count, and setters that
	 * do nothing.
	 */
	@Override
	public final int[] getBounds() {
		return null;
	}

	@Override
	public final int getSize() {
		return 0;
	}

	@Override
	public final int getCount() {
		return 0;
	}

	@Override
	public final void setBounds(int x, int y, int w, int h) {		
	}

	@Override
	public final void setIndex(int index) {		
	}

	@Override
	public final void setState(int state) {		
	}

	@Override
	public final boolean isActive() {
		return true;
	}
	
	@Override
	public final View getView() {
		return this;
	}

	@Override
	public final ExeCanvas getCanvas() {
		return this;
	}
}
