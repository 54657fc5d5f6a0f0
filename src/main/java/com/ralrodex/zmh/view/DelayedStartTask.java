/*
 * Restarts playback of a PreVideoView after a delay, unless forceStop was called in the meantime.
 * It reads the owner's state through the completion listener that scheduled it.
 */
package com.ralrodex.zmh.view;

import app.util.DebugLog;

class DelayedStartTask implements Runnable {

	final PlayerCompletionListener completionListener;
	
	DelayedStartTask(PlayerCompletionListener listener){
		this.completionListener=listener;
	}
	
	@Override
	public void run() {
		DebugLog.logDebugFormat("Delayed start play isForceStopPlay:%b",this.completionListener.owner.forceStopped);
		if (!this.completionListener.owner.forceStopped) {
			this.completionListener.owner.videoView.start();
		}
	}
	
}
