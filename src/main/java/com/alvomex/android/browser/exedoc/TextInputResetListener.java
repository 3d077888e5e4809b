/*
 * Restores the text the input screen was opened with, held in the activity's value field, and
 * leaves the screen open.
 */
package com.alvomex.android.browser.exedoc;

import android.view.View;
import android.widget.EditText;

import com.alvomex.android.browser.ResIds;

final class TextInputResetListener implements View.OnClickListener {
    final JmmTextInputActivity activity;

    TextInputResetListener(JmmTextInputActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        final EditText textEdit = (EditText) activity.findViewById(ResIds.inputText);
        textEdit.setText(activity.value);
    }
}
