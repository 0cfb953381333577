/*
 * Shows the top solo or multiplayer scores held in the static string lists, and lets the player
 * wipe them together with their stored copies in the "MyPrefsFile" preferences. onCreate binds
 * fifteen score rows and fifteen name rows, builds a yes/no dialog, wires the dialog's two buttons
 * and the three screen buttons, and draws the solo list first. showScores parses each
 * "@@"-separated entry into a padded row and then fills the time and game totals from singleTotals
 * or multiTotals. The static lists and totals are shared with the rest of the game. clearScores
 * and saveScores keep the preference keys "s"+i or "sm"+i and "totalGames" or "totalGamesMulti" in
 * step with those lists. onPause and onStop stop the background music unless the screen is being
 * left with Back.
 */
package com.game.android.colorex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class FlexiTetScores extends Activity {
	/**
	 * showScores reads each entry as four "@@" parts: the score, a text field split after its
	 * fifth character, the play time in whole seconds, and the player name. In multi lists the
	 * score part is two numbers joined by ":".
	 */
	public static ArrayList<String>singleScores = new ArrayList<String>();
	public static ArrayList<String>multiScores = new ArrayList<String>();
 	/**
 	 * Caps how many rows are drawn and how many "s"/"sm" keys are written or cleared. It must not
 	 * go above the 15 row views bound in onCreate, or showScores would index past the end of
 	 * scoreViews and nameViews.
 	 */
 	public static int maxEntries = 15;
 	public static String singleTotals = "";
 	public static String multiTotals = "";
 	
	/**
	 * Built once in onCreate. The Yes handler decides what to clear from the text currently in
	 * dialogTitle.
	 */
	public Dialog dialog = null;
	public TextView dialogTitle = null;
	public TextView dialogPrompt = null; 	
    
	/**
	 * Filled in onCreate from top to bottom, so index i is display row i+1. showScores writes
	 * entry i into position i of both this list and nameViews.
	 */
	public ArrayList<TextView> scoreViews = new ArrayList<TextView>();	
	public ArrayList<TextView> nameViews = new ArrayList<TextView>();
	
	public ArrayList<String> reserveListA = new ArrayList<String>();
	public ArrayList<String> reserveListB = new ArrayList<String>();	
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  
        // Lets the hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-BoldCondensed.ttf");			
		
		setContentView(R.layout.flexitet_layout_scores);
	
		TextView tv0 = (TextView)findViewById(R.id.scoreTitle);
		tv0.setTextColor(Color.YELLOW);
		tv0.setTypeface(face);
		
		scoreViews.clear();
		scoreViews.add((TextView)findViewById(R.id.score1));
		scoreViews.add((TextView)findViewById(R.id.score2));
		scoreViews.add((TextView)findViewById(R.id.score3));
		scoreViews.add((TextView)findViewById(R.id.score4));
		scoreViews.add((TextView)findViewById(R.id.score5));
		scoreViews.add((TextView)findViewById(R.id.score6));
		scoreViews.add((TextView)findViewById(R.id.score7));
		scoreViews.add((TextView)findViewById(R.id.score8));
		scoreViews.add((TextView)findViewById(R.id.score9));
		scoreViews.add((TextView)findViewById(R.id.score10));
		scoreViews.add((TextView)findViewById(R.id.score11));
		scoreViews.add((TextView)findViewById(R.id.score12));
		scoreViews.add((TextView)findViewById(R.id.score13));
		scoreViews.add((TextView)findViewById(R.id.score14));
		scoreViews.add((TextView)findViewById(R.id.score15));

		nameViews.clear();
		nameViews.add((TextView)findViewById(R.id.name1));
		nameViews.add((TextView)findViewById(R.id.name2));
		nameViews.add((TextView)findViewById(R.id.name3));
		nameViews.add((TextView)findViewById(R.id.name4));
		nameViews.add((TextView)findViewById(R.id.name5));
		nameViews.add((TextView)findViewById(R.id.name6));
		nameViews.add((TextView)findViewById(R.id.name7));
		nameViews.add((TextView)findViewById(R.id.name8));
		nameViews.add((TextView)findViewById(R.id.name9));
		nameViews.add((TextView)findViewById(R.id.name10));
		nameViews.add((TextView)findViewById(R.id.name11));
		nameViews.add((TextView)findViewById(R.id.name12));
		nameViews.add((TextView)findViewById(R.id.name13));
		nameViews.add((TextView)findViewById(R.id.name14));
		nameViews.add((TextView)findViewById(R.id.name15));
		
        //BUILD Dialog
        dialog = new Dialog(this);
        // Drops the window title so the layout's own title view is the only heading.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_yesno);

        dialogTitle = (TextView) dialog.findViewById(R.id.dilog_title);
        dialogTitle.setTypeface(face);
        dialogTitle.setTextColor(Color.YELLOW);
        
        dialogPrompt = (TextView) dialog.findViewById(R.id.dilog_prompt);
        dialogPrompt.setTypeface(face);
        dialogPrompt.setTextColor(Color.YELLOW);
        
        Button dialogButtonY = (Button) dialog.findViewById(R.id.dialogButtonYes);
        // Every button here uses a touch listener rather than a click listener. ACTION_DOWN shows
        // the selected look, ACTION_UP restores the look and runs the action, and returning true
        // consumes each event.
        dialogButtonY.setOnTouchListener(new OnTouchListener() {
			private Button btn;
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
	    		if (action == MotionEvent.ACTION_DOWN) {
	    			this.btn = (Button)dialog.findViewById(R.id.dialogButtonYes);
	    			this.btn.setBackgroundResource(R.drawable.but_select);
	    			btn.setTextColor(Color.YELLOW);
				}
				else if (action == MotionEvent.ACTION_UP) {
					this.btn = (Button)dialog.findViewById(R.id.dialogButtonYes);
					this.btn.setBackgroundResource(R.drawable.but_commit);
					btn.setTextColor(Color.WHITE);
					dialog.dismiss();
					SoundEffects.play(SoundEffects.clickSound);
					// The action is chosen by an exact match on the title text. The dialog must be
					// shown with one of these two titles for Yes to do more than close it.
					String title = dialogTitle.getText().toString();
					if (title.equals("Clear Solo Scores")) {
						//reset totals
						FlexiTetScores.singleScores.clear();
						singleTotals = "0@@0";
						
				    	SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
				    	SharedPreferences.Editor editor = settings.edit();
				    	editor.putString("totalGames", "0@@0");
				    	for (int i=0; i<maxEntries; i++) {
							// putString with a null value removes the key, so each slot below
							// maxEntries is deleted rather than overwritten.
							editor.putString("s"+i, null); 				    	}
						// commit writes synchronously, so the reset is stored before the handler
						// returns.
						editor.commit();	
					}
					else if (title.equals("Clear Multi Scores")) {
						//reset totals
						FlexiTetScores.multiScores.clear();
						multiTotals = "0@@0";
						
				    	SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
				    	SharedPreferences.Editor editor = settings.edit();
				    	// Same reset as the solo branch, applied to "totalGamesMulti" and the
				    	// "sm"+i keys; it matches clearScores(false).
				    	editor.putString("totalGamesMulti", "0@@0");
				    	for (int i=0; i<maxEntries; i++) {
							editor.putString("sm"+i, null); 				    	
						}
						editor.commit();	
					}	
				}
				return true;
			}
        });     
        
        Button dialogButtonN = (Button) dialog.findViewById(R.id.dialogButtonNo);
        dialogButtonN.setOnTouchListener(new OnTouchListener() {
			private Button btn;
			
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
	    		if (action == MotionEvent.ACTION_DOWN) {
	    			this.btn = (Button)dialog.findViewById(R.id.dialogButtonNo);
	    			this.btn.setBackgroundResource(R.drawable.but_select);
	    			btn.setTextColor(Color.YELLOW);
				}
				else if (action == MotionEvent.ACTION_UP) {
					this.btn = (Button)dialog.findViewById(R.id.dialogButtonNo);
					// The No button returns to the navy background instead of the commit one and
					// only closes the dialog.
					this.btn.setBackgroundResource(R.drawable.but_navy);
					btn.setTextColor(Color.WHITE);
					dialog.dismiss();				
				}
				return true;
			}
        });
        
        // Drawing the solo list here means the screen opens on solo scores before any button is
        // touched.
        showScores(true);
        
        Button btnScoresSingle = (Button) findViewById(R.id.btnScoresSingle);
        btnScoresSingle.setOnTouchListener(new OnTouchListener() {
			private Button btn;
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
	    		if (action == MotionEvent.ACTION_DOWN) {
	    			this.btn = (Button)findViewById(R.id.btnScoresSingle);
	    			this.btn.setBackgroundResource(R.drawable.but_select);
	    			btn.setTextColor(Color.YELLOW);
				}
				else if (action == MotionEvent.ACTION_UP) {
					this.btn = (Button)findViewById(R.id.btnScoresSingle);
					this.btn.setBackgroundResource(R.drawable.but_commit);
					btn.setTextColor(Color.WHITE);
					showScores(true);
				}
				return true;
			}
        });  

        Button btnScoresMulti = (Button) findViewById(R.id.btnScoresMulti);
        btnScoresMulti.setOnTouchListener(new OnTouchListener() {
			private Button btn;
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
	    		if (action == MotionEvent.ACTION_DOWN) {
	    			this.btn = (Button)findViewById(R.id.btnScoresMulti);
	    			this.btn.setBackgroundResource(R.drawable.but_select);
	    			btn.setTextColor(Color.YELLOW);
				}
				else if (action == MotionEvent.ACTION_UP) {
					this.btn = (Button)findViewById(R.id.btnScoresMulti);
					this.btn.setBackgroundResource(R.drawable.but_commit);
					btn.setTextColor(Color.WHITE);
					// false selects multiScores and multiTotals in showScores.
					showScores(false);
				}
				return true;
			}
        });  

        Button btnScoresClear = (Button) findViewById(R.id.btnScoresClear);
        btnScoresClear.setOnTouchListener(new OnTouchListener() {
			private Button btn;
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
	    		if (action == MotionEvent.ACTION_DOWN) {
	    			this.btn = (Button)findViewById(R.id.btnScoresClear);
	    			this.btn.setBackgroundResource(R.drawable.but_select);
	    			btn.setTextColor(Color.YELLOW);
				}
				else if (action == MotionEvent.ACTION_UP) {
					this.btn = (Button)findViewById(R.id.btnScoresClear);
					this.btn.setBackgroundResource(R.drawable.but_commit);
					btn.setTextColor(Color.WHITE);
					// Clears the solo list, its totals and its stored keys straight away, without
					// the confirmation dialog, and then redraws the now empty solo view.
					clearScores(true);
					showScores(true);
				}
				return true;
			}
        });  
                
	}
	
    boolean initialized = true;
    /**
     * Set only by onBackPressed, so the pause and stop that follow a Back exit leave the music
     * playing.
     */
    boolean exiting = false;	
    @Override
    protected void onPause() {
        super.onPause();

        // Any other pause, such as moving to the home screen, stops the music when sound is on.
        if (!exiting) stopMusic();
    }

    @Override 
    protected void onStop(){
        super.onStop();
        
        if (!exiting) stopMusic();
   }

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		exiting = true;
		super.onBackPressed();
	}

	public void showMainMenu() {
		SoundEffects.play(SoundEffects.clickSound);
	}	
	
	/**
	 * Turns seconds into "Xh, Ym, Zs" and drops the zero parts. 3725 gives hours 1, minutes 62%60
	 * = 2 and seconds 5, so "1h, 2m, 5s". 120 gives "2m, " and 0 gives an empty string.
	 */
	private String formatDuration(long duration) {
        long minutes = duration/60;
        long hours =  minutes/60;
        long seconds = duration%60;
        minutes = minutes%60;
        String s = "";
        if (hours>0) { s += ""+hours+"h, "; }
        if (minutes>0 || hours>0) { s += ""+minutes+"m, "; }
        if (seconds>0) { s += ""+seconds+"s"; }         
		return s;
	}
	
	/**
	 * Blanks all fifteen rows first so a shorter list leaves no old text behind. It then fills
	 * rows from the chosen list until the list ends, an empty entry appears or maxEntries is
	 * reached, adding up play time along the way, and finally writes the time and game totals.
	 */
	private void showScores(boolean single) {
        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-BoldCondensed.ttf");	
        
        TextView totalTime = (TextView)findViewById(R.id.totalTime);
        TextView totalGames = (TextView)findViewById(R.id.totalGames);
        TextView grandTotalTime = (TextView)findViewById(R.id.grandTotalTime);
        
    	//Clear score fields			
		for (TextView tv : scoreViews) {
			tv.setTypeface(face);
			tv.setTextColor(Color.YELLOW);		
			tv.setText("");	
		}
		for (TextView tv : nameViews) {
			tv.setTypeface(face);
			tv.setTextColor(Color.YELLOW);		
			tv.setText("");	
		}
		
		totalTime.setTypeface(face);
		totalTime.setTextColor(Color.YELLOW);		
		
		totalGames.setTypeface(face);
		totalGames.setTextColor(Color.YELLOW);		
		
		grandTotalTime.setTypeface(face);
		grandTotalTime.setTextColor(Color.YELLOW);		
		
		Comparator<String> comparator = Collections.reverseOrder();
		// Sorts the solo list in place in descending string order on every call, whichever list is
		// about to be drawn.
		Collections.sort(FlexiTetScores.singleScores, comparator);	
		
		long grandTotal = 0L;
	    
		String pad = "      ";
		String pad2 = pad + pad;
		
		long playerTotal1 = 0L;
		long playerTotal2 = 0L;
		long playerTotalAll = 0L;
		
		ArrayList<String> sc = FlexiTetScores.singleScores;
		
		// Multi mode swaps in the multi list, and every later step reads sc.
		if (single==false) {
			sc = FlexiTetScores.multiScores;
		}
		
		for (int i=0; i<sc.size() && i<maxEntries; i++) {
			String scoreEntry = sc.get(i);
			// A null or empty entry ends the drawing, so entries after it are not shown.
			if (scoreEntry==null || scoreEntry.isEmpty()) break;
			
	    	String[] entry = scoreEntry.split("@@");	    			        
	        String score = null;
	    	
	    	if (single) {
	    		// Parsing and printing again drops leading zeros, so "0450" shows as 450. A score
	    		// that is not a number throws NumberFormatException.
	    		score = Long.parseLong(entry[0])+"";
	    	}
	    	else {
	    		score = entry[0];	    		
	    		// A multi score is "first:last". Both sides are summed over the drawn rows into
	    		// playerTotal1 and playerTotal2 for the totals line.
	    		String[] ta = score.split(":");
	        	
	    		long first = Long.valueOf(ta[0]);
	    		long last = Long.valueOf(ta[1]);
	    		
	    		playerTotal1 += first;
	    		playerTotal2 += last;
	    		
	    		playerTotalAll += first+last;
	    	}
        	
	    	// An entry with fewer than four "@@" parts throws ArrayIndexOutOfBoundsException here
	    	// or at the player name.
	    	long seconds = Long.parseLong(entry[2]);
	    	String player = entry[3];
	    	
	    	grandTotal += seconds;
	    	
	    	String score_time = formatShortTime(seconds);
	    	
			// pad2 is twelve spaces, and each score character takes away two. "450" gets 12-6 = 6
			// leading spaces, and a score of six or more characters gets none.
			int pad_len = pad2.length() - score.length()*2;
			String ps = "";
			if (pad_len>0) {
				ps = pad2.substring(0,pad_len);
			}
	    	
	    	ps += score;
			// entry[1] needs at least five characters, or substring throws. It is shown as two
			// columns split after the fifth character.
			String dd = entry[1].substring(0, 5);			
			String d2 = entry[1].substring(5);
			
			String indx = (i+1)+"";
			// Rows 1 to 9 get two leading spaces so their dots line up with rows 10 to 15.
			if (i<9) {
				indx = "  "+indx;
			}
			
			String txtScore = ps+"   "+dd+"  "+d2+"  "+score_time;
			String txtName = indx+". "+player+" ";
			
			scoreViews.get(i).setText(txtScore);
			nameViews.get(i).setText(txtName);
		}
    	
    	// This total covers only the rows drawn. The grand total further down comes from the
    	// stored totals string.
    	String timeText = "\n "+getString(R.string.total_time)+" "+formatDuration(grandTotal);
    	String scoreLabel = "    "+getResources().getString(R.string.score_multi)+": ";
    	String scoreTotals = playerTotal1+":"+playerTotal2;
    	
    	String txt_total = "";
    	if (single) {
    		txt_total = timeText;
    	}
    	else {
    		txt_total = timeText+scoreLabel+scoreTotals;    		
    	}
    	
    	totalTime.setText(txt_total);
    	
    	String games = getString(R.string.total_games);
    	
    	String[] tg;
    	if (single) {
    		tg = singleTotals.split("@@");    	    	
    	}
    	else {
    		tg = FlexiTetScores.multiTotals.split("@@");    	    			
    	}
    	// "" or "n@@" splits into one part; the missing time part becomes null and reads as 0 below.
    	tg = Arrays.copyOf(tg, 2);
    	games += " "+tg[0];
    	
    	totalGames.setText(" "+games);

    	if (tg[1]==null || "".equals(tg[1])) {
    		tg[1]="0";
    	}
    	// Only null or empty are mapped to 0 first. Any other time part that is not a number makes
    	// Long.valueOf throw.
    	grandTotal=Long.valueOf(tg[1]);
    	
    	String gtotal = getString(R.string.grand_total_time)+" "+formatDuration(grandTotal);
    	grandTotalTime.setText(" "+gtotal);    	
	}
	
    /**
     * Formats seconds as minutes and seconds, each padded with two spaces when below 10. 65 gives
     * "  1m,   5s" and 600 gives "10m,   0s".
     */
    private String formatShortTime(long score_time) {
        long minutes = score_time/60;
        long seconds = score_time%60;    
		return ((minutes<10) ? "  "+minutes+"m" : minutes+"m")+
							   ", "+
							((seconds<10) ? "  "+seconds+"s" : seconds+"s");
	}
    
   	/**
   	 * Fills FlexiTetView.appContext with the application context when it is still null, then asks
   	 * FlexiTetView to stop the music resource. Nothing happens when soundOn is false.
   	 */
   	private void stopMusic() {
       	if (FlexiTetView.soundOn) {
       		//stop background music
       		if (FlexiTetView.appContext == null) FlexiTetView.appContext = this.getApplicationContext();
       		FlexiTetView.stopMusic(R.raw.fleximino_music);
       	  }
   	}
   	
	/**
	 * Resets the chosen list and its totals in memory and in preferences together, so a later
	 * saveScores or reload finds the same empty state. The null values remove the slot keys.
	 */
	private void clearScores(boolean single) {
    	SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	if (single) {
			FlexiTetScores.singleScores.clear();
			singleTotals = "0@@0";
	    	editor.putString("totalGames", "0@@0");

	    	for (int i=0; i<maxEntries; i++) {
				editor.putString("s"+i, null);		
			}		
    	}
    	else {
			FlexiTetScores.multiScores.clear();
			FlexiTetScores.multiTotals = "0@@0";
	    	editor.putString("totalGamesMulti", "0@@0");
	    	
	    	for (int i=0; i<maxEntries; i++) {
				editor.putString("sm"+i, null);		
			}			    		
    	}
    	
    	// One commit covers both the totals key and every slot removal.
    	editor.commit();
	}   	

	/**
	 * Stores the solo (true) or multi (false) list, up to maxEntries, and its totals under the
	 * keys that FlexiTetMain.loadPreferences reads.
	 */
	public static void saveScores(Context context, boolean single) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
		ArrayList<String> sc = single ? singleScores : multiScores;
		editor.putString(single ? "totalGames" : "totalGamesMulti", single ? singleTotals : multiTotals);
		for (int i = 0; i < sc.size() && i < maxEntries; i++) {
			editor.putString((single ? "s" : "sm") + i, sc.get(i));
		}
		editor.commit();
	}
}
