/*
 * Handles touches on a dialog's OK button: a press swaps in the view's alternate button
 * background, and a release restores it and dismisses the dialog.
 */
package com.game.android.colorex;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;

/**
 * OK of the won/lost dialog of a two-player round: closes it.
 */
public class ResultDialogTouchListener implements OnTouchListener {
	protected FlexiTetView view;
	private Button btn;
	private Dialog dialog;

	public ResultDialogTouchListener(FlexiTetView view, Button btn, Dialog dialog) {
		this.view = view;
		this.btn = btn;
		this.dialog = dialog;
	}

	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			btn.setBackgroundResource(view.buttonResIdAlt);
		}
		else if (action == MotionEvent.ACTION_UP) {
			btn.setBackgroundResource(view.buttonResId);
			dialog.dismiss();
		}
		// Returning true for every action keeps the button receiving the rest of the gesture,
		// including ACTION_UP.
		return true;
	}
}
