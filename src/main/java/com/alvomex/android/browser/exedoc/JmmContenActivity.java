/*
 * Shows one stored document. onCreate raises a splash and schedules ContentLoadRunnable, which
 * builds docView, posts the first render and dismisses the splash. As ContentCallback it flips
 * contentFrame in two halves through ContentAnimationListener and ContentFlipRunnable. It also
 * opens JmmTextInputActivity, keeping the requesting player until onActivityResult writes the text
 * back. The back key and the menu step back through the document's history, and onDestroy releases
 * the document.
 */
package com.alvomex.android.browser.exedoc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.alvomex.android.browser.IdRes;
import com.alvomex.android.browser.LayoutRes;
import com.alvomex.android.browser.ResIds;
import com.alvomex.android.browser.ViewIdRes;
import com.alvomex.android.browser.database.JmmContentProvider;
import com.alvomex.android.browser.players.Player;
import com.alvomex.android.browser.players.TextInputPlayer;

public class JmmContenActivity extends Activity implements ContentCallback {
    
    ViewGroup contentFrame;
    /**
     * Null until ContentLoadRunnable builds it, and again after onDestroy releases it.
     */
    ExeDocument docView;
    View loadingFrame;
    
    /** Only used to find and destroy splash dialog */
    Dialog splashDialog;    
    
    /**
     * The player waiting for a text-input result. It is set by startTextInput and cleared when the
     * request-code-1 result arrives or the activity is destroyed.
     */
    private Player currentPlayer;

    /** UI Handler ready for messaging */    
    final Handler uiHandler = new Handler();
   
    
    /**
     * Nulls the dialog after dismissing it, so a later call, such as the one in onDestroy, does
     * nothing.
     */
    final void dismissSplash() {
       if (splashDialog != null) {
           splashDialog.dismiss();
           splashDialog = null;
       }       
   }

    /**
     * Static so the loader can set the image. It does nothing once the splash is gone or when
     * decoding gave no bitmap.
     */
    static void setSplashIcon(JmmContenActivity activity, Bitmap bitmap) {
        if (activity.splashDialog != null && bitmap != null) {
            ImageView splashImage = (ImageView) activity.splashDialog.findViewById(ResIds.splashImage);
            if (splashImage != null) {
                System.out.println("*********** setSplashIcon !!!!!");
                splashImage.setImageBitmap(bitmap);
            }
        }
    }
    
    /**
     * With switchDirection set, it skips animation: progress shows and ContentShowRunnable jumps
     * the queue to hide the canvas. Otherwise the first half turns 0 to rotateY over 500 ms,
     * accelerating. Its listener carries forward false, so ContentFlipRunnable brings the canvas
     * from 90, or -90 with swapSides, back to 0. Example: rotateY 90 turns the frame edge-on, then
     * back face-on.
     */
    @Override
    public synchronized final void flipContent(float rotateY, boolean switchDirection, boolean swapSides) {
        if (switchDirection) {
            setProgressBarIndeterminateVisibility(true);
            uiHandler.postAtFrontOfQueue(new ContentShowRunnable(this));
        }
        else {
            synchronized (contentFrame) {
                final float centerX = contentFrame.getWidth() / 2.0f;
                final float centerY = contentFrame.getHeight() / 2.0f;
    
                final Rotate3dAnimation rotation = new Rotate3dAnimation(0, rotateY, centerX, centerY, true);
                rotation.setDuration(500);
                rotation.setFillAfter(true);
                rotation.setInterpolator(new AccelerateInterpolator());
                rotation.setAnimationListener(new ContentAnimationListener(this, switchDirection, swapSides, (byte) 0));
                // Posted rather than started here, so the animation begins on the UI thread behind
                // uiHandler.
                uiHandler.post(new ContentAnimateRunnable(this, rotation));
            }
        }
    }
    
	@Override
    public final void startTextInput(TextInputPlayer player) {

        currentPlayer = player;
        
        Intent intent = new Intent(this, JmmTextInputActivity.class);
        // The value is trimmed before editing, and the extra keys must match those
        // JmmTextInputActivity and TextInputOkListener use.
        intent.putExtra("com.alvomex.android.browser.player.jmmdoc.txtinputplayer.value", player.getProperties().getAttribute("value").trim());
        intent.putExtra("com.alvomex.android.browser.player.jmmdoc.txtinputplayer.type", player.getInputType());
        
        
        startActivityForResult(intent, 1);
        
    }	    
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    System.out.println("*** ------------------------------------");
	    System.out.println("*** JmmContenActivity onActivityResult");
	    System.out.println("*** ------------------------------------");
	    
	    // Code 1 is the text-input request; code 0 is a download result that opens the downloaded
	    // document.
	    if (requestCode == 1) {            
            
		    // Only RESULT_OK carries text. On cancel the player keeps its value but is still
		    // forgotten below.
		    if (resultCode == Activity.RESULT_OK) {
		                	                
	            if (currentPlayer!=null && currentPlayer instanceof TextInputPlayer) {
	                ((TextInputPlayer) currentPlayer).setInputValue(data.getStringExtra("com.alvomex.android.browser.player.jmmdoc.txtinputplayer.value"));        
	            }
	            
	            System.out.println("\t=> JmmContenActivity onActivityResult RESULT_OK ="+ data.getStringExtra("com.alvomex.android.browser.player.jmmdoc.txtinputplayer.value"));
            }
            
            //clear
            currentPlayer = null;
	    }
        else if (requestCode == 0){	    
        	
        	if (resultCode == Activity.RESULT_CANCELED) {

        		System.out.println("\t=> JmmContenActivity onActivityResult GET_DL_RESUlT_CODE RESULT_CANCELED ");
        		
        	}
        	else if (resultCode == Activity.RESULT_OK) {
        		
        		System.out.println("\t=> JmmContenActivity onActivityResult GET_DL_RESUlT_CODE RESULT_OK ");
        		
        		final int docId = data.getIntExtra("com.alvomex.android.browser.player.jmmdoc.downloadjmmdoc.id", -1);
		            
        		if (docId != -1) {
        			
        			// Opens a new instance of this activity with the content URI and the id as a
        			// long, which is the form onCreate reads back.
        			final Uri uri =  Uri.withAppendedPath(JmmContentProvider.CONTENT_URI, String.valueOf(docId));

        			final Intent content = new Intent(getApplicationContext(), JmmContenActivity.class);
        			content.setData(uri);
        			content.putExtra("com.alvomex.android.browser.database.jmmdoc.ID", (long)docId);

        			startActivity(content);		            	
        		}
        	}
        }
            
	}
    
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        System.out.println("*** ------------------------------------");
        System.out.println("*** JmmContenActivity onCreate");
        System.out.println("*** ------------------------------------");
        
        
        //progress animation        
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // Window features must be requested before this call, which is why the progress feature
        // comes first.
        setContentView(LayoutRes.layoutContent);
        
        contentFrame = (ViewGroup) findViewById(ResIds.contentFrame);        
        loadingFrame = findViewById(ResIds.loadingFrame);
        		                
        currentPlayer = null;        
        
        splashDialog = new Dialog(this, ViewIdRes.splashTheme);
        splashDialog.setContentView(LayoutRes.layoutSplash);
        splashDialog.setCancelable(false);
        splashDialog.show();        
        
        // The id arrives as a long and is narrowed to int; a missing extra gives -1.
        final int docId = (int)getIntent().getLongExtra("com.alvomex.android.browser.database.jmmdoc.ID", -1);
                        
        if (docId == -1) {        	
        	finish();
        }
        // Both this handler and uiHandler post to the UI thread, so the load's one-second sleep
        // holds that thread and its posted render runs only afterwards.
        new Handler().postDelayed(new ContentLoadRunnable(this, docId), 500);
        
    }
    
    @Override
    protected void onDestroy() {
        System.out.println(">>>JmmContenActivity onDestroy");
        super.onDestroy();
        
        dismissSplash();
        
        if (docView!=null) {
            docView.release();
            docView = null;
        }
        
        currentPlayer = null;

        
        System.out.println("<<< ------------------------------------");
        System.out.println("<<< JmmContenActivity onDestroy");
        System.out.println("<<< ------------------------------------");
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is reported as handled unless the default handling returns otherwise.
		boolean handled = true;
	    switch (keyCode) {	    
		    case KeyEvent.KEYCODE_BACK: {
		    	// Back steps back in the document's history when there is one; with none it falls
		    	// through to the default handling, which closes the activity.
		    	if (docView.hasHistory()) {
		    		docView.scheduleBack();
		    		break;
		    	}
		    }
		    default: {
		        handled = super.onKeyDown(keyCode, event);
		    }
	    }
	    return handled;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(IdRes.jmmMenu, menu);
        System.out.println(">>>JmmContenActivity onCreateOptionsMenu t");
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
      System.out.println(">>>JmmContenActivity onResume");
	}	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		System.out.println(">>>JmmContenActivity onPrepareOptionsMenu "+findViewById(ResIds.menuBack)+" can do back "+(docView != null && docView.hasHistory()));
		if (menu!=null) {
			if (menu.getItem(0)!=null) {
				// Item 0 is the back entry; it is only enabled while the document, once loaded, has
				// history to go back to.
				menu.getItem(0).setEnabled(docView != null && docView.hasHistory());
			}
		}
		return true;
	}
    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    // Returns false for unknown items so the framework can pass them on.
	    boolean handled = true;
        final int itemId = item.getItemId();

	    if (itemId == ResIds.menuQuit) {
			finish();
		}
	    else if (itemId == ResIds.menuBack) {
			docView.scheduleBack();
		} else {
		    handled = false;
		}
        return handled;
	}
	
}
