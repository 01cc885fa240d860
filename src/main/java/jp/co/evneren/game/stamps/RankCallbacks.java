package jp.co.evneren.game.stamps;

/**
 * ランキングビュー用のコールバックリスナ
 */
public interface RankCallbacks {

	/**
	 * タグ0のボタンが押された
	 */
	void onBack();

	/**
	 * タグ1のボタンが押された
	 */
	void onRetry();

	/**
	 * タグ2のボタンが押された
	 */
	void onSave();
}
