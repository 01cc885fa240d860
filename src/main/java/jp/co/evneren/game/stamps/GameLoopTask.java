/*
 * Wraps the given Stamps as a Runnable whose run calls runGameLoop.
 */
package jp.co.evneren.game.stamps;

class GameLoopTask implements Runnable {
	
	final Stamps stamps;
	

	GameLoopTask(Stamps stamps) {
		
		this.stamps = stamps;
	}


	@Override
	public void run() {
		
		stamps.runGameLoop();
	}

}
