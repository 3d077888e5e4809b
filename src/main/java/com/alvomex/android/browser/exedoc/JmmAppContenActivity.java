/*
 * An Activity that shows the document stored in the asset "Ctmanmobile.jmm" behind a splash
 * dialog. onCreate shows the splash, initializes the database and posts AppLoadRunnable after 500
 * ms. loadDocs reads the header and viewport, then length-prefixed sections, which loadSection
 * splits into string rows and hands to docSource by section id. The loading flag makes only the
 * first text section build the node tree; later ones load subtrees. The activity also routes the
 * back key and menu to the document history, runs text input through JmmTextInputActivity (request
 * code 1), and handles a download result (request code 0) by opening a new instance.
 */
package com.alvomex.android.browser.exedoc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.alvomex.android.browser.database.DocumentDatabase;
import com.alvomex.android.browser.database.JmmContentProvider;
import com.alvomex.android.browser.players.Player;
import com.alvomex.android.browser.players.TextInputPlayer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class JmmAppContenActivity extends Activity implements ContentCallback
{
	/**
	 * "_EFP" ends a section and "_EOD" ends the document. The *_I tags start a new row inside a
	 * section, and the plain tags name the section type.
	 */
	private String endOfFileTag = "_EFP";
	String endOfDocTag = "_EOD";
	private String fontIndexTag = "_FNT_I";
	private String viewIndexTag = "_V_I";
	private String colorIndexTag = "_C_I";
	private String sizeIndexTag = "_S_I";
	private String textIndexTag = "_T_I";
	private String fontTag = "_FNT";
	private String viewTag = "_V";
	private String colorTag = "_C";
	private String sizeTag = "_S";
	private String textTag = "_T";
	
	ExeDocument docSource;
	
	ViewGroup contentContainer;
	View loadingView;	
	private Dialog splashDialog;		
	boolean loading;
		
	private Player pendingObject; 

	final Handler handler = new Handler();	

	/**
	 * Each index tag starts a new row, and plain strings are appended to the current row. For
	 * example "_C_I","a","b","_C_I","c","_EFP" gives rows {{"a","b"},{"c"}}, which are then
	 * dispatched on sectionId.
	 */
	final void loadSection(DataInputStream stream, String sectionId) {
		try {
			Vector group = null;
			String entry = stream.readUTF();

			final Vector groups = new Vector(10);
			while(!entry.equals(endOfFileTag)) {
				// A plain string arriving before any index tag reaches a null group and aborts
				// the section through the catch below.
				if(entry.equals(colorIndexTag) || entry.equals(sizeIndexTag) || entry.equals(textIndexTag) || entry.equals(viewIndexTag) || entry.equals(fontIndexTag)) {
					if(group != null) groups.addElement(group);
					group = new Vector(5);
				} else group.addElement(entry);
				entry = stream.readUTF();
			}
			groups.addElement(group);

			int rowCount = groups.size();
			if(rowCount > 0) {
				String[][] rows = new String[rowCount][];

				for(int i=0;i<rowCount;i++) {
					group = (Vector)groups.elementAt(i);
					String[] row = new String[group.size()];
					group.copyInto(row);
					rows[i] = row;
				}

				if(sectionId.equals(fontTag)) docSource.loadFonts(rows);
				else if(sectionId.equals(viewTag)) docSource.buildVariables(rows);
				else if(sectionId.equals(colorTag)) docSource.buildActors(rows);
				else if(sectionId.equals(sizeTag)) docSource.buildLayers(rows);
				else if(sectionId.equals(textTag)) {
					// loadDocs sets loading to true, so only the first text section of a load
					// calls buildNodes; every later one goes to loadSubtree.
					if(loading) {
						docSource.buildNodes(rows, null);
						loading = false;
					} else docSource.loadSubtree(rows);
				}
				else System.out.println(" ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	final void dismissSplash() {
		// dismiss splash
		if (splashDialog != null) {
			splashDialog.dismiss();
			splashDialog = null;
		}
	}

	final void loadDocs() {
		Log.d("JmmAppContenActivity", "Loading docs...");
		getResources();
		InputStream stream = null;
		try {
			loading = true;
			stream = docSource.openAsset("Ctmanmobile.jmm");
			DataInputStream dis = new DataInputStream(stream);
			// The first byte is skipped, and the second is the format version.
			dis.readByte();
			byte version = dis.readByte();
			// Versions above 65 carry a long and a string, which are read and discarded.
			if(version > 65) {
				dis.readLong();
				dis.readUTF();
			}
			short width = dis.readShort();
			short height = dis.readShort();
			// The scale is stored as an int divided by 1e9, e.g. 750000000 gives 0.75; older
			// versions use 0.75.
			if(version >= 67) ExeDocument.scale = dis.readInt() / 1E09F;
			else ExeDocument.scale = 0.75F;
			byte mode = dis.readByte();
			// The int is widened to long with its sign, so 0xFFFFFFFF becomes -1L.
			long bkgColor = dis.readInt();
			String bkgImage = dis.readUTF();
			docSource.setViewport(width, height, mode, bkgColor, bkgImage);
			dis.readInt();

			// read the sections up to the end of document tag
			for(String sectionId = dis.readUTF(); !sectionId.equals(endOfDocTag); sectionId = dis.readUTF()) {
				// Reading the whole section by its length prefix keeps the outer stream aligned
				// even if loadSection stops early.
				byte[] data = new byte[dis.readInt()];
				dis.readFully(data);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream sectionStream = new DataInputStream(bais);
				loadSection(sectionStream, sectionId);
				sectionStream.close();
				bais.close();
			}
			// Reached only if every section was read without an exception.
			docSource.startDisplay();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Log.d("JmmAppContenActivity", "DONE loading docs.");
	}

	public String getAppPackage() {
		return "com.alvomex.android.browser";
	}

	@Override
	public final synchronized void flipContent(float rotateY, boolean switchDirection, boolean swapSides) {
		if(switchDirection) {
			setProgressBarIndeterminateVisibility(true);
			handler.postAtFrontOfQueue(new AppShowRunnable(this));
		} else {
			synchronized(contentContainer) {
				final float center_x = contentContainer.getWidth()/2.0f;
				final float center_y = contentContainer.getHeight()/2.0f;

				final Rotate3dAnimation rotation = new Rotate3dAnimation(0.0f, rotateY, center_x, center_y, true);
				rotation.setDuration(500);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new AccelerateInterpolator());
				rotation.setAnimationListener(new AppAnimationListener(this, switchDirection, swapSides, (byte) 0));

				handler.post(new AppAnimateRunnable(this, rotation));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		System.out.println("*** ------------------------------------");
		System.out.println("*** JmmAppContenActivity onActivityResult");
		System.out.println("*** ------------------------------------");
		
		// Code 1 comes from startTextInput; pendingObject is cleared whatever the result.
		if(requestCode == 1) {
			if (resultCode == Activity.RESULT_CANCELED) {
				// nothing to do
			} else if(resultCode == Activity.RESULT_OK) {
				if (pendingObject != null && pendingObject instanceof TextInputPlayer)
					((TextInputPlayer)pendingObject).setInputValue(data.getStringExtra("com.alvomex.android.browser.player.jmmdoc.txtinputplayer.value"));
				System.out.println("\t=> JmmAppContenActivity onActivityResult RESULT_OK =" + data.getStringExtra("com.alvomex.android.browser.player.jmmdoc.txtinputplayer.value"));
			}
			pendingObject = null;
		} else if (requestCode == 0) {
			if(resultCode == Activity.RESULT_CANCELED) {
				System.out.println("\t=> JmmAppContenActivity onActivityResult GET_DL_RESUlT_CODE RESULT_CANCELED ");					
			} else if(resultCode == Activity.RESULT_OK) {
				System.out.println("\t=> JmmAppContenActivity onActivityResult GET_DL_RESUlT_CODE RESULT_OK ");		
				// The id comes from an int extra with -1 as the default when it is absent. A found
				// id opens a new instance on the provider URI with the id appended, and the id is
				// also passed as a long extra.
				long jmmDocId = data.getIntExtra("com.alvomex.android.browser.player.jmmdoc.downloadjmmdoc.id", -1);

				if(jmmDocId != -1) {
					Uri docIdUri = Uri.withAppendedPath(JmmContentProvider.CONTENT_URI, String.valueOf(jmmDocId));

					Intent intent = new Intent(getApplicationContext(), JmmAppContenActivity.class);
					intent.setData(docIdUri);
					intent.putExtra("com.alvomex.android.browser.database.jmmdoc.ID", jmmDocId);
					
					startActivity(intent);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		System.out.println("*** ------------------------------------");
		System.out.println("*** JmmAppContenActivity onCreate");
		System.out.println("*** ------------------------------------");

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(LayoutRes.layoutContent);

		contentContainer = (ViewGroup) findViewById(ResIds.contentFrame);
		loadingView = findViewById(ResIds.loadingFrame);	

		pendingObject = null;

		splashDialog = new Dialog(this, ViewIdRes.splashTheme);

		splashDialog.setContentView(LayoutRes.layoutSplash);
		splashDialog.setCancelable(false);

		splashDialog.show();

		// The splash image is looked up by raw resource name in the package given by
		// getAppPackage.
		int splashResId = this.getResources().getIdentifier("jmm_appflash", "raw", this.getAppPackage());
		Bitmap imagSplash = BitmapFactory.decodeResource(this.getResources(), splashResId);

		if(splashDialog != null && imagSplash != null) {		
			ImageView splash = (ImageView) splashDialog.findViewById(ResIds.splashImage);
			if(splash != null) {
				System.out.println("*********** setSplashIcon !!!!!");

				splash.setImageBitmap(imagSplash);
			}
		}

		DocumentDatabase.init(getApplicationContext());

		// Loading is delayed 500 ms after the splash is shown.
		new Handler().postDelayed(new AppLoadRunnable(this), 500L);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(IdRes.jmmMenu, menu);

		Log.i("JmmAppContenActivity", ">>>JmmAppContenActivity onCreateOptionsMenu t");

		return true;
	}

	@Override
	protected void onDestroy() {
		System.out.println(">>>JmmAppContenActivity onDestroy");
		super.onDestroy();
		dismissSplash();

		// Releases the document and drops it so it is not released twice.
		if(docSource != null) {
			docSource.release();
			docSource = null;
		}

		pendingObject = null;

		System.out.println("<<< ------------------------------------");
		System.out.println("<<< JmmAppContenActivity onDestroy");
		System.out.println("<<< ------------------------------------");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOk = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed only when the document has history; otherwise the default handling
			// runs.
			if(docSource.hasHistory()) {
				docSource.scheduleBack();
				isOk = true;
				break;
			}
			// no history: fall through to the default handling
		default:
			isOk = super.onKeyDown(keyCode, event);
		}

		return isOk;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOk = true;
		
		final int menuItemId = item.getItemId();
		
		if(menuItemId == ResIds.menuQuit) {
			finish();
		} else if(menuItemId == ResIds.menuBack) {
			// get back if we can go back
			docSource.scheduleBack();
		} else {
			isOk = false;
		}
		return isOk;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i("JmmAppContenActivity", ">>>JmmAppContenActivity onPrepareOptionsMenu " + findViewById(ResIds.menuBack) + " can do back " + docSource.hasHistory());
		if(menu != null && menu.getItem(0) != null) {
			// The first menu item is enabled only while the document has history.
			menu.getItem(0).setEnabled(docSource.hasHistory());
		}
		return true;
	}

	@Override
	public void startTextInput(TextInputPlayer player) {
		// Remembered so that onActivityResult can pass the edited value back to this player.
		pendingObject = player;

		Intent intent = new Intent(this, JmmTextInputActivity.class);
		intent.putExtra("com.alvomex.android.browser.player.jmmdoc.txtinputplayer.value", player.getProperties().getString("value").trim());
		intent.putExtra("com.alvomex.android.browser.player.jmmdoc.txtinputplayer.type", player.getInputType());		
		
		// Request code 1 matches the text input branch in onActivityResult.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println(">>>JmmAppContenActivity onResume");
	}
}
