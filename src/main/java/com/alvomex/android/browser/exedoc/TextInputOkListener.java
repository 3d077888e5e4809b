/*
 * Returns the edited text as RESULT_OK and closes the input screen.
 */
package com.alvomex.android.browser.exedoc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alvomex.android.browser.ResIds;

final class TextInputOkListener implements View.OnClickListener {
    final JmmTextInputActivity activity;

    TextInputOkListener(JmmTextInputActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(View view) {

        final EditText textEdit = (EditText)activity.findViewById(ResIds.inputText);                       
        // This extra key must match the one JmmContenActivity reads in onActivityResult, where the
        // text goes to the waiting TextInputPlayer.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("com.alvomex.android.browser.player.jmmdoc.txtinputplayer.value" , textEdit.getText().toString()));
        activity.finish();        
        
    }
    
}
