/*
 * Dialog button listener that sets the owning download activity's result to the code fixed at
 * construction, then finishes that activity.
 */
package com.alvomex.android.browser;

import android.content.DialogInterface;

final class ResultClickListener implements android.content.DialogInterface.OnClickListener {
	final DlJmmContentViewCtrl owner;
	private final int result_code;

	ResultClickListener(DlJmmContentViewCtrl pAct, int resultCode) {
		owner = pAct;
		result_code = resultCode;
	}

	public final void onClick(DialogInterface dialog, int which) {
		owner.setResult(result_code);
		owner.finish();

	}
}
