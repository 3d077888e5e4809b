/*
 * Empty final class; ContentState keeps a field of this type.
 */
package com.alvomex.android.browser.exedoc;

public final class ExeDocConstants {

    public ExeDocConstants() {
    }
}
