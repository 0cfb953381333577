package com.game.android.colorex;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * OK of the high-score dialog: records the score under the typed name, stores the solo list and
 * its totals, and closes the dialog.
 */
public class NameDialogTouchListener extends ResultDialogTouchListener {
	private EditText nameEdit;
	private long score;

	public NameDialogTouchListener(FlexiTetView view, Button btn, EditText nameEdit, long score, Dialog dialog) {
		super(view, btn, dialog);
		this.nameEdit = nameEdit;
		this.score = score;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			FlexiTetView.playerName = nameEdit.getText().toString().trim();
			// As recordSession does for a blank opponent: the entry needs a fourth field.
			if ("".equals(FlexiTetView.playerName)) FlexiTetView.playerName = " ";
			view.recordScore(score, FlexiTetView.playerName);
			FlexiTetScores.saveScores(view.getContext(), true);
		}
		return super.onTouch(v, event);
	}
}
