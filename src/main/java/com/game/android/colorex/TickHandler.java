package com.game.android.colorex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The game timer: sleep posts the next update of the view, and each tick redraws it. A view that
 * has left its window gets no more ticks.
 */
public class TickHandler extends Handler {
	private FlexiTetView view;

	public TickHandler(FlexiTetView view) {
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (view.isAttachedToWindow()) {
			view.update();
			view.invalidate();
		}
	}

	public void sleep(long delayMillis) {
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delayMillis);
	}
}
