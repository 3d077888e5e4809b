/*
 * Returns RESULT_CANCELED and closes the input screen; JmmContenActivity then only forgets its
 * waiting player.
 */
package com.alvomex.android.browser.exedoc;

import android.app.Activity;
import android.view.View;

final class TextInputCancelListener implements View.OnClickListener {
    final JmmTextInputActivity activity;

    TextInputCancelListener(JmmTextInputActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
