/*
 * Dialog click listener that ignores both the dialog and the button index.
 */
package jp.co.evneren.game.stamps;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Do nothing
	}
	
}
