/*
 * Dialog button listener that calls RankView.stopAndFinish, whichever button is pressed.
 */
package jp.co.evneren.game.stamps;

import android.content.DialogInterface;

class RankDialogListener implements DialogInterface.OnClickListener {
	
	final RankView view;
	
	
	RankDialogListener(RankView view) {
		
		this.view = view;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {

		// 通信エラーのOKで画面を閉じる
		view.stopAndFinish();
	}

}
