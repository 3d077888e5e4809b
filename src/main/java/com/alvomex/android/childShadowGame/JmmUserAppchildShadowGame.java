/*
 * Activity for this app that only tells the shared content activity base its package name.
 */
package com.alvomex.android.childShadowGame;

import com.alvomex.android.browser.exedoc.JmmAppContenActivity;

public class JmmUserAppchildShadowGame extends JmmAppContenActivity {

	private static final String APP_PACKAGE		= "com.alvomex.android.childShadowGame";

	@Override
	public final String getAppPackage() {
			return APP_PACKAGE;
	}

}
