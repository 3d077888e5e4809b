/*
 * Edits one text value for JmmContenActivity. The starting text and an input type arrive as intent
 * extras and the field is set up to match. The OK and cancel listeners return a result and close
 * the screen, and reset restores the original text.
 */
package com.alvomex.android.browser.exedoc;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;

import com.alvomex.android.browser.LayoutRes;
import com.alvomex.android.browser.ResIds;

public class JmmTextInputActivity extends Activity {

    /**
     * The original text, kept so TextInputResetListener can restore it.
     */
    String value;
    private int inputType;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.layoutTextInput);
        
        value =  getIntent().getStringExtra("com.alvomex.android.browser.player.jmmdoc.txtinputplayer.value");
        inputType = getIntent().getIntExtra("com.alvomex.android.browser.player.jmmdoc.txtinputplayer.type", 0);
        final EditText editText = (EditText) findViewById(ResIds.inputText);
        
        editText.setText(value);
        
        editText.requestFocus();
        
        // Type 2 masks the text as a password. Type 1 accepts only digits with an optional sign
        // and decimal point. 0, the default, and any other type leave a plain field.
        switch (inputType) {        
            case 2: {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            }
            case 1: {
                editText.setKeyListener(new DigitsKeyListener(true, true));
                break;
            }
        }
        
        ((Button)findViewById(ResIds.okButton)).setOnClickListener(new TextInputOkListener(this));
        ((Button)findViewById(ResIds.cancelButton)).setOnClickListener(new TextInputCancelListener(this));
        ((Button)findViewById(ResIds.resetButton)).setOnClickListener(new TextInputResetListener(this));        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
}
