/*
 * Dismisses the dialog on any button; MatchGame uses it for both buttons of its start prompt.
 */
package com.fenvofen.linkupbxjingang;

import android.content.DialogInterface;

class BeginDialogListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
