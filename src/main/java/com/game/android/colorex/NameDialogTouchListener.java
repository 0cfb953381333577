package com.game.android.colorex;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;

/**
 * OK of the high-score dialog: records the score under the typed name and stores the solo list
 * and its totals.
 */
public class NameDialogTouchListener implements OnTouchListener {
	private FlexiTetView view;
	private Button btn;
	private EditText nameEdit;
	private long score;
	private Dialog dialog;

	public NameDialogTouchListener(FlexiTetView view, Button btn, EditText nameEdit, long score, Dialog dialog) {
		this.view = view;
		this.btn = btn;
		this.nameEdit = nameEdit;
		this.score = score;
		this.dialog = dialog;
	}

	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			btn.setBackgroundResource(view.buttonResIdAlt);
		}
		else if (action == MotionEvent.ACTION_UP) {
			btn.setBackgroundResource(view.buttonResId);
			FlexiTetView.playerName = nameEdit.getText().toString().trim();
			// As recordSession does for a blank opponent: the entry needs a fourth field.
			if ("".equals(FlexiTetView.playerName)) FlexiTetView.playerName = " ";
			view.recordScore(score, FlexiTetView.playerName);
			FlexiTetScores.saveScores(view.getContext(), true);
			dialog.dismiss();
		}
		return true;
	}
}
