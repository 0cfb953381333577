/*
 * Lets the player change game options that live in FlexiTetView static fields, and saves them as
 * one "@@"-joined string when the screen is left with Back. onCreate sets the background from
 * buttonColor. For each spinner, radio button and checkbox, it then loads the field's current
 * value into the widget and attaches a listener that writes the player's choice straight back to
 * that field, so the game sees changes at once. saveSettings runs only from onBackPressed, which
 * also marks the exit so onPause and onStop leave the music playing. Any other pause or stop stops
 * the music when sound is on.
 */
package com.game.android.colorex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

public class FlexiTetSettings extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
                
        // Lets the hardware volume keys change the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.flexitet_layout_settings);

    	ImageView view = (ImageView)findViewById(R.id.background);
        
    	// buttonColor picks one of seven backgrounds by index 0 to 6, the same positions as the
    	// background spinner below. Any other value keeps the layout's default image.
    	if (FlexiTetView.buttonColor == 0) view.setImageResource(R.drawable.bkg_orange);
    	else if (FlexiTetView.buttonColor == 1) view.setImageResource(R.drawable.bkg_blue);
    	else if (FlexiTetView.buttonColor == 2) view.setImageResource(R.drawable.bkg_green);
    	else if (FlexiTetView.buttonColor == 3) view.setImageResource(R.drawable.bkg_violet);
    	else if (FlexiTetView.buttonColor == 4) view.setImageResource(R.drawable.bkg_drop);
    	else if (FlexiTetView.buttonColor == 5) view.setImageResource(R.drawable.bkg_beach);
    	else if (FlexiTetView.buttonColor == 6) view.setImageResource(R.drawable.bkg_sunset);

        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-BoldCondensed.ttf");        
        
        //START LEVEL SPINNER        
        TextView level = (TextView) findViewById(R.id.level);
        level.setTextColor(Color.YELLOW);
        level.setTypeface(face);
                
        String levelTxt = getString(R.string.level);
        // There are ten entries, so spinner position p means level p+1. startLevel must stay
        // within 1..10 for setSelection to show it.
        String[] items = new String[]{levelTxt+" 1", levelTxt+" 2", levelTxt+" 3", levelTxt+" 4", levelTxt+" 5",
        		levelTxt+" 6", levelTxt+" 7", levelTxt+" 8", levelTxt+" 9", levelTxt+" 10"};
        
        Spinner spin = (Spinner) findViewById(R.id.spinner_level);
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_dropdown_item, items);
        // Attaching data adapter to spinner
        spin.setAdapter(dataAdapter);
        // The listener is attached after the initial selection. If the spinner reports that
        // position once it is laid out, the handler only writes back the value just loaded.
        spin.setSelection(FlexiTetView.startLevel-1);
        
        spin.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				//startLevel
				FlexiTetView.startLevel = arg2+1;
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {			                               
			}
		});
        //END START LEVEL SPINNER
        
        //WIDTH SPINNER            	        		
        
        
        TextView width = (TextView) findViewById(R.id.width);
        width.setTextColor(Color.YELLOW);
        width.setTypeface(face);
        
        String widthTxt = getString(R.string.width_txt);
        items = new String[]{widthTxt+" 6", widthTxt+" 7", widthTxt+" 8", widthTxt+" 9", 
        		widthTxt+" 10", widthTxt+" 11", widthTxt+" 12"};
        
        spin = (Spinner) findViewById(R.id.spinner_width);
        // Creating adapter for spinner
        dataAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_dropdown_item, items);
        // Attaching data adapter to spinner
        spin.setAdapter(dataAdapter);
        // Positions 0 to 6 map to widths 6 to 12, so width 9 is position 3. boardColumns must stay
        // in 6..12.
        spin.setSelection(FlexiTetView.boardColumns-6);
        
        spin.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Position 3 stores width 9, the reverse of the offset used by setSelection above.
				FlexiTetView.boardColumns = arg2+6;
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {			                               
			}
		});
        //END WIDTH SPINNER        
                        
             
        //SHAPE SPINNER
        
        TextView shape = (TextView) findViewById(R.id.shape);
        shape.setTextColor(Color.YELLOW);
        shape.setTypeface(face);

        String shapeTxt1 = getString(R.string.brick_txt1);
        String shapeTxt2 = getString(R.string.brick_txt2);
        String shapeTxt3 = getString(R.string.brick_txt3);
        String shapeTxt4 = getString(R.string.brick_txt4);
        
        // The items put brick_txt2 first, so spinner position 0, and tileSetIndex 0, shows the
        // second text. tileSetIndex is stored as the raw position with no offset.
        items = new String[]{shapeTxt2, shapeTxt1, shapeTxt3, shapeTxt4};
        
        spin = (Spinner) findViewById(R.id.spinner_shape);
        // Creating adapter for spinner
        dataAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_dropdown_item, items);
        // Attaching data adapter to spinner
        spin.setAdapter(dataAdapter);
        spin.setSelection(FlexiTetView.tileSetIndex);
        
        spin.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				//tileSetIndex
				FlexiTetView.tileSetIndex = arg2;
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {			                               
			}
		});
        //END SHAPE SPINNER        
        
        //BACKGROUND SPINNER                    
        TextView backtext = (TextView) findViewById(R.id.backtext);
        backtext.setTextColor(Color.YELLOW);
        backtext.setTypeface(face);

        String bkg1 = getString(R.string.bkg_txt1);
        String bkg2 = getString(R.string.bkg_txt2);
        String bkg3 = getString(R.string.bkg_txt3);
        String bkg4 = getString(R.string.bkg_txt4);
        String bkg5 = getString(R.string.bkg_txt5);
        String bkg6 = getString(R.string.bkg_txt6);
        String bkg7 = getString(R.string.bkg_txt7);
        
        items = new String[]{bkg1, bkg2, bkg3, bkg4, bkg5, bkg6, bkg7};
        
        spin = (Spinner) findViewById(R.id.spinner_background);
        // Creating adapter for spinner
        dataAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_dropdown_item, items);
        // Attaching data adapter to spinner
        spin.setAdapter(dataAdapter);
        // The position is stored in buttonColor, the same field that chose the image above. The
        // image is set only in onCreate, so a new choice appears the next time this screen is
        // created.
        spin.setSelection(FlexiTetView.buttonColor);
        
        spin.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				FlexiTetView.buttonColor = arg2;
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {			                               
			}
		});
        //END BACKGROUND SPINNER                	
        
        TextView maxcolortext = (TextView) findViewById(R.id.maxcolortext);
        maxcolortext.setTextColor(Color.YELLOW);
        maxcolortext.setTypeface(face);
        
        // Positions 0 to 4 map to colorCount 2 to 6. Choosing "4" is position 2, which is stored
        // as 2+2.
        items = new String[]{"2", "3", "4", "5", "6"};
        
        spin = (Spinner) findViewById(R.id.spinner_maxcolor);
        // Creating adapter for spinner
        dataAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_dropdown_item, items);
        spin.setAdapter(dataAdapter);
        spin.setSelection(FlexiTetView.colorCount - 2);
        
        spin.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				FlexiTetView.colorCount = 2+arg2; //starts with 2
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {			                               
			}
		});
           
        TextView maxcolorrowtext = (TextView) findViewById(R.id.maxcolorrowtext);
        maxcolorrowtext.setTextColor(Color.YELLOW);
        maxcolorrowtext.setTypeface(face);
        
        // Positions 0 to 2 map to minRunLength 3 to 5, so the stored value must stay within 3..5
        // for setSelection to match.
        items = new String[]{"3", "4", "5"};
        
        spin = (Spinner) findViewById(R.id.spinner_maxcolorrow);
        // Creating adapter for spinner
        dataAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_dropdown_item, items);
        spin.setAdapter(dataAdapter);
        spin.setSelection(FlexiTetView.minRunLength-3);
        
        spin.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				FlexiTetView.minRunLength = 3+arg2;
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {			                               
			}
		});

		        
		TextView mode = (TextView)findViewById(R.id.mode);
		mode.setTypeface(face);
		mode.setTextColor(Color.YELLOW);
	
		// gameButton1 clears simpleLevels and gameButton2 sets it. Either field changes only when
		// the player clicks.
		RadioButton rbtn = (RadioButton)findViewById(R.id.gameButton1);
		rbtn.setTypeface(face);
		rbtn.setTextColor(Color.YELLOW);		
		rbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlexiTetView.simpleLevels = false;
			}
		});
		
		rbtn = (RadioButton)findViewById(R.id.gameButton2);
		rbtn.setTypeface(face);
		rbtn.setTextColor(Color.YELLOW);		
		rbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlexiTetView.simpleLevels = true;
			}
		});
		// setChecked does not run the click listeners, so restoring the saved mode here leaves
		// simpleLevels unchanged.
		if (FlexiTetView.simpleLevels) rbtn.setChecked(true);
		else {
			rbtn = (RadioButton)findViewById(R.id.gameButton1); 
			rbtn.setChecked(true);				
		}
        
        TextView options = (TextView)findViewById(R.id.options);
        options.setTypeface(face);
        options.setTextColor(Color.YELLOW);
        
        // soundLevel is stored as 1 when the box is checked and 0 when it is not. Any nonzero
        // stored value shows as checked below.
        CheckBox chkbox = (CheckBox)findViewById(R.id.checkBox1);  //SOUND LEVEL
		chkbox.setTextColor(Color.YELLOW);
		chkbox.setTypeface(face);
		chkbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox chkbox = (CheckBox)findViewById(R.id.checkBox1);
				if(chkbox.isChecked()) FlexiTetView.soundLevel = 1;
				else {
					// The click has already unchecked the box, so this call leaves its state as it
					// is.
					chkbox.setChecked(false);
					FlexiTetView.soundLevel  = 0;
				}
			}
		   });         
		if (FlexiTetView.soundLevel==0) chkbox.setChecked(false);
		else chkbox.setChecked(true);

		chkbox = (CheckBox)findViewById(R.id.checkBoxMusic);  //SOUND ON/OFF
		chkbox.setTextColor(Color.YELLOW);
		chkbox.setTypeface(face);
		chkbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox chkbox = (CheckBox)findViewById(R.id.checkBoxMusic);
				// soundOn decides whether stopMusic acts on pause and stop, on this screen and
				// on the scores screen.
				FlexiTetView.soundOn = false;
				if (chkbox.isChecked()) FlexiTetView.soundOn = true;
				else {
					FlexiTetView.soundOn = false;
				}
			}
		   });         
		chkbox.setChecked(FlexiTetView.soundOn);
	
		 // This and each following box use one pattern. On click the field is set to false and
		 // then set to true if the box is checked, and after wiring the box shows the field's
		 // current value.
		 chkbox = (CheckBox)findViewById(R.id.checkBox2); //ROTATE ON TAP
	
		chkbox.setTextColor(Color.YELLOW);
		chkbox.setTypeface(face);
		chkbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox chkbox = (CheckBox)findViewById(R.id.checkBox2);
				FlexiTetView.rotateOnTap = false;
				if(chkbox.isChecked()) FlexiTetView.rotateOnTap = true;
				else {
					FlexiTetView.rotateOnTap = false;
				}
			}
		   });         
		chkbox.setChecked(FlexiTetView.rotateOnTap);
		
		chkbox = (CheckBox)findViewById(R.id.checkBox3); //Enable Shadow
		chkbox.setTextColor(Color.YELLOW);
		chkbox.setTypeface(face);
		chkbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox chkbox = (CheckBox)findViewById(R.id.checkBox3);
				FlexiTetView.shadowEnabled = false;
				if(chkbox.isChecked()) FlexiTetView.shadowEnabled = true;
				else {
					FlexiTetView.shadowEnabled = false;
				}
			}
		   });         
		chkbox.setChecked(FlexiTetView.shadowEnabled);
		
		chkbox = (CheckBox)findViewById(R.id.checkBox4); //Show Shadow
		chkbox.setTextColor(Color.YELLOW);
		chkbox.setTypeface(face);
		chkbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox chkbox = (CheckBox)findViewById(R.id.checkBox4);
				FlexiTetView.showShadow = false;
				if(chkbox.isChecked()) FlexiTetView.showShadow = true;
				else {
					FlexiTetView.showShadow = false;
				}
			}
		   });         
		chkbox.setChecked(FlexiTetView.showShadow);
		
		chkbox = (CheckBox)findViewById(R.id.checkBox5); //One Tile Mode
		chkbox.setTextColor(Color.YELLOW);
		chkbox.setTypeface(face);
		chkbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox chkbox = (CheckBox)findViewById(R.id.checkBox5);
				FlexiTetView.oneTileMode = false;
				if(chkbox.isChecked()) FlexiTetView.oneTileMode = true;
				else {
					FlexiTetView.oneTileMode = false;
				}
			}
		   });         
		chkbox.setChecked(FlexiTetView.oneTileMode);

		
    }
	
    /**
     * Set only by onBackPressed, so the pause and stop caused by Back leave the music running.
     */
    boolean leaving = false;
    
    @Override
    protected void onPause() {
        super.onPause();

        // A pause not caused by Back stops the music when sound is on.
        if (!leaving) stopMusic();
        
    }
     
    @Override 
    protected void onStop(){
        super.onStop();
        
        if (!leaving) stopMusic();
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
	
	public void showMainMenu() {
		SoundEffects.play(SoundEffects.clickSound);		
	}	
	
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
	    //OVERRIDE to change music behavior on Exiting
		leaving = true;
		// Settings are written only here, before the activity finishes. Leaving by any other route
		// keeps the changes in the static fields without storing them.
		saveSettings();
		
		super.onBackPressed();
	}	
	
	public void saveSettings() {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	// Builds thirteen values in fixed order, joined by "@@" with no trailing separator, with
    	// booleans written as 1 or 0. Level 3, width 10, tile set 0, background 2, four colours,
    	// runs of 3, simple levels off, sound level 1, music on and all other boxes off give
    	// "3@@10@@0@@2@@4@@3@@0@@1@@1@@0@@0@@0@@0".
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append(FlexiTetView.startLevel);
		sb.append("@@");

		sb.append(FlexiTetView.boardColumns);
		sb.append("@@");
		sb.append(FlexiTetView.tileSetIndex);
		sb.append("@@");
		sb.append(FlexiTetView.buttonColor);
		sb.append("@@");
		sb.append(FlexiTetView.colorCount);
		sb.append("@@");
		sb.append(FlexiTetView.minRunLength);
		sb.append("@@");

		// Each value's position is part of the stored format, so inserting or reordering a field
		// shifts every later value in strings already saved.
		int simpleLevels = (FlexiTetView.simpleLevels==true) ? 1 : 0;
		sb.append(simpleLevels);
		sb.append("@@");
		
		sb.append(FlexiTetView.soundLevel);
		sb.append("@@");
		
		int soundOn = (FlexiTetView.soundOn==true)? 1: 0;
		sb.append(soundOn);
		sb.append("@@");
	
		int rotateOnTap = (FlexiTetView.rotateOnTap==true)? 1: 0;
		sb.append(rotateOnTap);
		sb.append("@@");

		int shadowEnabled = (FlexiTetView.shadowEnabled==true)? 1: 0;
		sb.append(shadowEnabled);
		sb.append("@@");

		int showShadow = (FlexiTetView.showShadow==true)? 1: 0;
		sb.append(showShadow);
		sb.append("@@");

		int oneTileMode = (FlexiTetView.oneTileMode==true)? 1: 0;
		sb.append(oneTileMode);
		
    	editor.putString("settings", sb.toString());		    
    	// commit writes synchronously, so the string is stored before super.onBackPressed finishes
    	// the activity.
    	editor.commit();					
	}
    

}
