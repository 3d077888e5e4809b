/*
 * Places an Android view on a canvas host and changes its bounds over time. The bounds live in the
 * actor's input values as x, y, width and height at indices 0 to 3. applyValue and applyPosition
 * rewrite that array in place through applyBounds, using the anchor read in applyAttribute. They
 * then post a LayoutUpdater to the owner's handler, which copies the array into the view. attachTo
 * calls prepare and inserts playerView into the host; detach and release undo this. Touch events
 * reach notifyPress, notifyRelease and notifyTap according to the flags that setTouchMode
 * accumulates.
 */
package com.alvomex.android.browser.players;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvomex.android.browser.exedoc.CanvasHost;
import com.alvomex.android.browser.exedoc.ResourceProvider;

/**
 * object that holds, animates and manages view components for animations
 * 
 */
public abstract class BaseViewPlayer extends Player implements
        GestureDetector.OnGestureListener, View.OnTouchListener{

    /** container at which object is animated on */
	protected CanvasHost container;
    /** should scroll this component */
    protected ScrollController scroller;
    /** original location of element on canvas */
    protected int[] baseBounds;
    /** current location of element on canvas */
    protected int[] tempBounds;
    /** handler view if present for this animation */
    protected View playerView;

    /**
     * Created lazily by setTouchMode when tap mode is requested; onTouch feeds events to it only
     * while it is not null.
     */
    protected GestureDetector gestureDetector;

    /**
     * Bits OR-ed in by setTouchMode: 0x01 press, 0x04 release, 0x02 tap, 0x08 for mode 6. Nothing
     * in this class clears them, so modes accumulate across calls.
     */
    protected int touchFlags;

    /** task to update view area and size */
	private Runnable layoutTask;
    /**
     * pivotX, pivotY and pivotMode are only zeroed in the constructor and are not read anywhere in
     * this class.
     */
    protected int pivotX;
    protected int pivotY;
    protected int pivotMode;
    /** stopped */
    protected boolean stopped;
    /** anchor mode used when resizing or moving */
    private int anchor;
    /** default bounds of view */
    protected int[] defaultBounds;
    

    /**
     * base constructor
     */
    public BaseViewPlayer(ResourceProvider document) {
        super(document);

        pivotX = 0;
        pivotY = 0;
        pivotMode = 0;
        stopped = false;
        anchor = 0;

        // actor is inherited, so it must be set by super(document). The copy lets detach restore
        // the bounds the actor had when this player was built, even after animations changed them.
        int[] bounds = actor.getInput().getValues();
        defaultBounds = new int[bounds.length];
        for (int i = 0; i < bounds.length; i++) {
            defaultBounds[i] = bounds[i];
        }
    }

    /**
     * adds player view to container at given z order
     */
    private void attachView(int zOrder, ViewGroup.LayoutParams layout) {
        // A view can have only one parent, and addView throws if it already has one. If the parent
        // is already this container, the method returns and zOrder is ignored; any other parent
        // loses the view first.
        if (playerView.getParent() != null) {
            if (container.getView() == playerView.getParent()) {
                return;
            } else {
                ((ViewGroup) playerView.getParent()).removeView(playerView);
            }
        }
        // zOrder is clamped into 0..childCount so addView always gets a valid index. For example,
        // zOrder 9 with 3 children inserts at index 3, after all the others.
        if (zOrder < 0) {
            zOrder = 0;
        } else {
            if (((ViewGroup) container.getView()).getChildCount() < zOrder) {
                zOrder = ((ViewGroup) container.getView()).getChildCount();
            }
        }
        ((ViewGroup) container.getView()).addView(playerView, zOrder, layout);
    }

    /**
     * applies new size or position to bounds, shifted by anchor
     * (1 shifts x, 2 shifts y, 3 shifts both, 4 centers);
     * Width and Height use only origW and newW
     */
    private void applyBounds(String attributeName, int[] bounds, int  origW, int  origH,
                             float newW, float newH) {
        // bounds is changed in place. Anchor 0, or any value not handled below, leaves x and y
        // where they are.
        if (attributeName.equals("Width")) {
            bounds[2] = (int) newW;
            // Anchor 1 or 3 moves x by the width lost, so the right edge stays put. For example,
            // origW 100 and newW 80 give x += 20.
            switch (anchor) {
            	case 1 :
            	case 3 :
            		bounds[0] += origW - bounds[2];
            		break;
            	// Centring: when the width difference is odd, the width is nudged by one using the
            	// fraction of newW, so the x shift is exact. For example, origW 100 and newW 81.7
            	// give width 81 and a difference of 19; the fraction 0.7 is at least 0.5, so the
            	// width becomes 82 and x += 9.
            	case 4 : 
            		if ((origW - bounds[2]) % 2 != 0) {
            			if (newW - bounds[2] >= 0.5) {
            				bounds[2]++;
            			}else {
            				bounds[2]--;
            			}
            		}
            		bounds[0] += (origW - bounds[2]) / 2;
            		break;
            }
        } else if (attributeName.equals("Height")) {
            bounds[3] = (int) newW;
            // Anchor 2 or 3 keeps the bottom edge in place; anchor 4 centres vertically with the
            // same odd-difference nudge as width.
            switch (anchor) {
        		case 2 :
        		case 3 :
        			bounds[1] += origW - bounds[3];
        			break;
        		case 4 : 
        			if ((origW - bounds[3]) % 2 != 0) {
        				if (newW - bounds[3] >= 0.5) {
        					bounds[3]++;
        				}else {
        					bounds[3]--;
        				}
        			}
        			bounds[1] += (origW - bounds[3]) / 2;
        			break;
            }
        } else if (attributeName.equals("Scale")) {
            bounds[2] = (int) newW;
            bounds[3] = (int) newH;
            // Both axes change. Anchor 1 fixes the right edge, 2 the bottom, 3 both, and 4 centres
            // each axis on its own.
            switch (anchor) {
                case 1 :
                    bounds[0] += origW - bounds[2];
                    break;
                case 2 :
                    bounds[1] += origH - bounds[3];
                    break;
                case 3 :
                    bounds[0] += origW - bounds[2];
                    bounds[1] += origH - bounds[3];
                    break;
                case 4 :
                    if ((origW - bounds[2]) % 2 != 0) {
                        if (newW - bounds[2] >= 0.5) {
                            bounds[2]++;
                        }else {
                            bounds[2]--;
                        }
                    }
                    if ((origH - bounds[3]) % 2 != 0) {
                        if (newH - bounds[3] >= 0.5) {
                            bounds[3]++;
                        }else {
                            bounds[3]--;
                        }
                    }
                    bounds[0] += (origW - bounds[2]) / 2;
                    bounds[1] += (origH - bounds[3]) / 2;
                    break;
            }
        } else if (attributeName.equals("Position")) {
            bounds[0] = (int) newW;
            bounds[1] = (int) newH;
            // newW and newH are the target point. It becomes the top-left corner for anchor 0, the
            // right edge for 1, the bottom edge for 2, the bottom-right for 3 and the centre for
            // 4. For example, anchor 4 with newW 200 and width 50 gives x = (400 − 50) / 2 = 175.
            // The current width and height are used, so a size change must be applied before the
            // position.
            switch (anchor) {
                case 1 :
                    bounds[0] = (int) (newW - bounds[2]);
                    break;
                case 2 :
                    bounds[1] = (int) (newH - bounds[3]);
                    break;
                case 3 :
                    bounds[0] = (int) (newW - bounds[2]);
                    bounds[1] = (int) (newH - bounds[3]);
                    break;
                case 4 :
                    bounds[0] = (int) ((2*newW - bounds[2])/2);
                    bounds[1] = (int) ((2*newH - bounds[3])/2);
                    break;
            }
        }
    }

    public void advance(int last, long current) {
        super.advance(last, current);
            
    }
    
    public void detach() {
        super.detach();

        // These bounds are handed to removePlayer before they are reset to defaults. detach must
        // run before release, which nulls container and defaultBounds.
        int[] bounds = actor.getInput().getValues();

        container.removePlayer(this, bounds[0], bounds[1], bounds[2], bounds[3]);
        if (scroller != null){
            scroller.clearLayout();
        }
        
        int[] current = actor.getInput().getValues();
        // Copies defaultBounds back into the array read at the start, element by element. The loop
        // length comes from the current values, so defaultBounds must be at least that long.
        for (int j = 0; j < current.length; j++) {
            bounds[j] = defaultBounds[j];
        }
        
        if (playerView != null) {
            if (container.getView() instanceof ViewGroup) {
                ((ViewGroup) container.getView()).removeView(playerView);
            } else {
                Double.parseDouble("");
            }
        }
    }
    
    protected void applyAttribute(String attribute) {

        // A null attribute reapplies every setting. When a scroll axis is switched off and that
        // axis was not enabled, the scroller is released and dropped, unless the other axis keeps it.
        if (attribute == null || attribute.equals("VScroll")) {
            if (attributes.getString("VScroll") != null
                    && attributes.getString("VScroll").equals("true")) {
                if (scroller == null){
                    // One ScrollController serves both axes, so it is created only if the other
                    // axis has not already made it.
                    scroller = new ScrollController(this);
                }
                scroller.setVerticalEnabled(true);
            } else {
                if (scroller != null && scroller.isVerticalEnabled()){
                    scroller.setVerticalEnabled(false);
                }else if (scroller != null && !scroller.isHorizontalEnabled()){
                    scroller.release();
                    scroller = null;
                }
            }
        }

        if (attribute == null || attribute.equals("HScroll")) {
            if (attributes.getString("HScroll") != null
                    && attributes.getString("HScroll").equals("true")) {
                
                if (scroller == null){
                    scroller = new ScrollController(this);
                }
                scroller.setHorizontalEnabled(true);
            } else {
                if (scroller != null && scroller.isHorizontalEnabled()){
                    scroller.setHorizontalEnabled(false);
                }else if (scroller != null && !scroller.isVerticalEnabled()){
                    scroller.release();
                    scroller = null;
                }
            }
        }
        if (attribute == null || attribute.equals("anchor")) {
        	// Read on a full reapply or when only the anchor changes; applyBounds uses it on the
        	// next size or position update.
        	anchor = attributes.getInt("anchor");
        }
    }

    protected final void applyValue(String attribute, String target,
                                    float value) {
        // Does nothing until the player is prepared. Target "sum" adds the value to the current
        // size; "replace" takes it as the new size.
        if (isPrepared()) {
            int[] bounds = actor.getInput().getValues();

            if (attribute.equals("Width")) {
                int oldWidth = bounds[2];

                if (target.equals("sum")) {
                    value = bounds[2] + value;
                } else if (target.equals("replace")) {
                    value += 0;
                }
                // When the width shrinks, the old area widened by one pixel on each side goes to
                // container.setBounds before the new width is written. For example, x 10, y 20 and
                // size 100×50 give setBounds(9, 19, 102, 52).
                if (oldWidth > value ? true : false) {
                    if (container != null) {
                        container.setBounds(bounds[0] - 1, bounds[1] - 1,
                                oldWidth + 2, bounds[3] + 2);
                    }
                }

                // Width reads only origW and newW, so zero fills the height slots.
                applyBounds(attribute, bounds, oldWidth , 0, value, 0);

            } else if (attribute.equals("Height")) {
                int oldHeight = bounds[3];

                if (target.equals("sum")) {
                    // Unlike Width, the sum here is truncated to an int before it is compared and
                    // applied.
                    value = (int)(bounds[3] + value);
                } else if (target.equals("replace")) {
                    value += 0;
                }
                if (oldHeight > value ? true : false) {
                    if (container != null) {
                        container.setBounds(bounds[0] - 1, bounds[1] - 1,
                                bounds[2] + 2, oldHeight + 2);
                    }
                }

                applyBounds(attribute, bounds, oldHeight, 0, value, 0);

            } else if (attribute.equals("Scale")) {
                int oldWidth = bounds[2], oldHeight = bounds[3];
                // Scale multiplies the constructed size, not the current one. For example, 0.5 on
                // a default of 200×100 gives 100×50 whatever scale was applied before.
                float scaledWidth = (int)(defaultBounds[2] * value) ;
                float scaledHeight = (int)(defaultBounds[3] * value);

                // -1 means no area needs reporting. A shrinking axis reports its old size, the
                // other axis its new size, each plus 2. For example, 100×50 scaled to 80×60
                // reports 102×62.
                int areaWidth = -1, areaHeight = -1;

                if ((oldWidth > scaledWidth ? true : false) && container != null) {
                    areaWidth = oldWidth + 2;
                    areaHeight = (int) scaledHeight + 2;
                }
                if ((oldHeight > scaledHeight ? true : false) && container != null) {
                    areaWidth = areaWidth == -1? (int)scaledWidth + 2 : areaWidth;
                    areaHeight = oldHeight + 2;
                }
                if (areaWidth != -1) {
                    container.setBounds(bounds[0] - 1, bounds[1] - 1, areaWidth,
                            areaHeight);
                }
                applyBounds(attribute, bounds, oldWidth, oldHeight,scaledWidth ,
                        scaledHeight);

            } else if (attribute.equals("FillPaint")) {
                // Sets the top eight bits of the low 32 bits. For example, 0x00FF00 becomes
                // 0xFF00FF00.
                setFillColor(0xFF000000L | ((int) value));
            } else if (attribute.equals("LinePaint")) {
                setLineColor((0xFF000000L | ((int) value)));
            }

            // One LayoutUpdater is reused. Removing it before posting keeps at most one copy
            // pending, and postAtFrontOfQueue runs it ahead of other queued messages.
            if (layoutTask == null) {
            	layoutTask = new LayoutUpdater(this);
            }

            attributes.owner.handler.removeCallbacks(layoutTask);
        	attributes.owner.handler.postAtFrontOfQueue(layoutTask);

        }
    }

    /**
     * Does nothing here; applyValue calls it for FillPaint with the colour built above.
     */
    protected void setFillColor(long color) {
    }

    public void attachTo(CanvasHost host, long l, int zOrder) {

        int[] bounds = actor.getInput().getValues();

        // With an active host, baseBounds is the actor's live array and tempBounds is left
        // unchanged. Otherwise baseBounds is a snapshot of five values and tempBounds is a new
        // five-element array, so the input must hold at least five values.
        if (host.isActive()) {
            baseBounds = bounds;
        } else {
            baseBounds = new int[5];
            baseBounds[0] = bounds[0];
            baseBounds[1] = bounds[1];
            baseBounds[2] = bounds[2];
            baseBounds[3] = bounds[3];
            baseBounds[4] = bounds[4];
            tempBounds = new int[5];
        }
       
        // prepare runs before container is assigned, and applyValue and applyPosition check
        // isPrepared before they act.
        super.prepare();

        container = host;
        if (container.getView() instanceof RelativeLayout) {
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                                bounds[2], bounds[3]);
            // RelativeLayout places the view by margins, which are clamped so negative x or y land
            // at 0. Width and height come straight from the bounds.
            layout.leftMargin = bounds[0] >= 0 ? bounds[0] : 0;
            layout.topMargin = bounds[1] >= 0 ? bounds[1] : 0;

            attachView(zOrder, layout);
        } else if (container.getView() instanceof LinearLayout) {
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                       bounds[2], LinearLayout.LayoutParams.MATCH_PARENT);

            // In a LinearLayout the width is taken from the bounds. The height and the x offset are
            // applied only in a vertical layout.
            if (((LinearLayout) container.getView()).getOrientation() == LinearLayout.VERTICAL) {
                layout.height = bounds[3];
                layout.leftMargin = bounds[0];
            }
            attachView(zOrder, layout);
        } else {
            Double.parseDouble(" setMargins ");
        }
        
        // The scroller's layout is prepared only after the view sits in the host.
        if (scroller != null){
            scroller.prepareLayout();
        }
        
        // Restores the paused state kept in stopped, so a player paused while detached stays
        // paused when attached again. Both branches refresh the canvas.
        if(stopped){
            pause();
        }else{
            resume();
        }
    }

    protected void setLineColor(long color) {
    }

    @Override
    public final boolean isAttached() {
        // This check calls containsPlayer, so it depends on whatever that call does to the
        // container.
        return container != null && container.containsPlayer(this);
    }

    public void setActive(boolean active) {

    }

    protected final void applyPosition(float[] positions) {
        // positions[0] and positions[1] are read as the target point in the current anchor mode;
        // width and height stay as they are. The same layout update as applyValue is then
        // scheduled.
        if (isPrepared()) {
            int[] bounds = actor.getInput().getValues();

            applyBounds("Position", bounds, 0, 0, positions[0],
                    positions[1]);

            if (layoutTask == null) {
            	layoutTask = new LayoutUpdater(this);
            }

            attributes.owner.handler.removeCallbacks(layoutTask);
        	attributes.owner.handler.postAtFrontOfQueue(layoutTask);
        }
    }

    public void setTouchMode(int mode) {
        // Needs playerView, so calling it before the view exists has no effect. Modes other than 4
        // to 7 add no flags.
        if (playerView != null) {
            int curTouchFlags = 0;
            switch (mode) {
	            case 4 : // press
	                curTouchFlags |= 0x01;
	                break;
	            case 5 : // release
	                curTouchFlags |= 0x04;
	                break;
	            case 6 :
	                curTouchFlags |= 0x08;
	                break;
	            case 7 : // tap
	                curTouchFlags |= 0x02;
	                break;
            }
            touchFlags |= curTouchFlags;
            
            // Press or release installs this as the touch listener. Mode 6 only records its flag
            // and installs nothing.
            if ((curTouchFlags & 0x01) > 0 || (curTouchFlags & 0x04) > 0) {
                playerView.setOnTouchListener(this);
            }
            // The detector is created once; later tap requests reuse it.
            if ((curTouchFlags & 0x02) > 0 && gestureDetector == null) {
                playerView.setOnTouchListener(this);
                gestureDetector = new GestureDetector(playerView.getContext(), this );
            }
        }
    }
    
    public void release() {
        super.release();

        // The scroller is released here so it is not left holding this player after container is
        // dropped.
        if (scroller != null){
            scroller.release();
            scroller = null;
        }
        container = null;

        baseBounds = null;
        tempBounds = null;
        defaultBounds = null;

        // A player released before it built its view (a menu never prepared) has none.
        if (playerView != null) playerView.setOnTouchListener(null);
        playerView = null;
        gestureDetector = null;

        layoutTask = null;
    }

    public final boolean isInteractive() {
        return true;
    }

    public final void seek(long toTime) {
        super.seek(toTime);

    }
    
    protected final boolean isStopped(){
        return stopped;
    }
    
    protected final void refreshDisplay(){
        // Before attach or after release there is no container, and nothing is refreshed.
        if (container != null){
            container.getCanvas().releaseStatic();
        }
    }
    protected final Bitmap loadImage(String url) {
        // Uses this player as the callback for asynchronous loads.
        return loadBitmap(url, this);
    }

    protected final Bitmap loadBitmap(String url, ImageCallback callback) {
        Bitmap bitmap = null;
        byte[] rawImage = null;
        if (attributes != null) {
            // Expressions in the URL are resolved before its prefix is examined.
            url = attributes.resolveExpression(url, this, null).trim();
        }
        // http and https URLs load through ImageCache asynchronously with the given callback, and
        // loading is set.
        if (url.startsWith("http://") || url.startsWith("https://")){
            loading = true;
            bitmap = ImageCache.loadImageAsync(url, callback);
        }else if (useDocResources) {
            int entity = attributes.evaluateInt(url, this);
            // -1 means the URL does not evaluate to a document entity, so it is treated as a path.
            if (entity != -1) {
                rawImage = attributes.owner.loadBytes(entity);
                if (rawImage != null) {
                    try {
                        // decodeByteArray returns null for data it cannot decode; exceptions are
                        // swallowed as well, so either way the result is null.
                        bitmap = BitmapFactory.decodeByteArray(rawImage, 0,
                                rawImage.length);
                    } catch (Exception e) {
                    }
                }
            } else {
            // Res/ paths go through resolvePath and an async load when the owner has a database.
            // Otherwise a known prefix is stripped before the owner loads the file. For example,
            // "Res/a.png" becomes "a.png" and "resource:/a.png" becomes "a.png".
            if (attributes.owner.hasDatabase() &&
                    url.startsWith("Res/")) {
                    loading = true;
                    url = attributes.owner.resolvePath(url);
                    bitmap = ImageCache.loadImageAsync(url, callback);
                }else{
                    if (url.startsWith("/")) {
                        url = url.substring(1);
                    }else if (url.startsWith("Res/")) {
                        url = url.substring(4);
                    }else if(url.startsWith("resource:/")) {
                        url = url.substring(10);
                    }
                    bitmap = attributes.owner.loadBitmap(url);
                }
            }
        } else {
            // Without document resources, only images already cached can be returned.
            bitmap = ImageCache.loadCachedImage(url);
        }
        return bitmap;
    }

    public void pause(){
        // stopped is kept so attachTo can apply the same state after a later attach.
        stopped = true;
        refreshDisplay();
    }

    public void resume(){
        stopped = false;
        refreshDisplay();
    }

    protected void notifyTap() {
        // Runs only with a ready parent. The opcode passed matches the touch mode number from
        // setTouchMode: 7 for tap, 5 for release, 4 for press.
        if (parent != null && parent.isReady()) {
            parent.runOpcodes(0x07);
        }
    }

    protected void notifyRelease() {
        if (parent != null && parent.isReady()) {
            parent.runOpcodes(0x05);
        }
    }

    protected void notifyPress() {
        if (parent != null && parent.isReady()) {
            parent.runOpcodes(0x04);
        }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the event, which keeps later events of the gesture, such as UP,
		// coming to this listener.
		boolean result = true; 
    
        // DOWN with the press flag fires press and also feeds the detector, so it can recognise a
        // tap when UP arrives.
        if ((touchFlags & 0x01) > 0 && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            notifyPress();
            if (((touchFlags & 0x02) > 0) && gestureDetector != null){
                gestureDetector.onTouchEvent(event);
            }
        } else if ((touchFlags & 0x04) > 0 && (event.getAction() == MotionEvent.ACTION_UP)) {
            // On UP, a tap is reported only if the detector confirms it through onSingleTapUp, and
            // always before the release.
            if (((touchFlags & 0x02) > 0) && gestureDetector != null && 
            		gestureDetector.onTouchEvent(event)) {
                    notifyTap();
            }
            notifyRelease();

        } else if (gestureDetector != null) {

            // Other events, such as MOVE, or DOWN and UP whose flag is not set, go to the detector
            // when the tap flag is set. Without that flag they are not consumed.
            if ((touchFlags & 0x02) > 0){
                if (gestureDetector.onTouchEvent(event)) {
                    notifyTap();
                }
            } else {
                result = false;
            }
        }else {
        	// With no detector, the event is consumed only if release is wanted, so the later UP
        	// still arrives.
        	result = (touchFlags & 0x04) > 0? true : false;
        }
		return result;
	}    
 
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
        // On UP, GestureDetector.onTouchEvent returns this value, so onTouch counts a tap only
        // while the tap flag is set.
        return ((touchFlags & 0x02) > 0); 
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// GestureDetector.onTouchEvent returns this on DOWN, so onTouch relies on its own return
		// value rather than the detector's.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}	
}
