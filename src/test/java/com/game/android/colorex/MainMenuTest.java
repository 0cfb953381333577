/*
 * Checks how the main menu activity starts up. At startup it must copy the settings and score
 * lists from the "MyPrefsFile" preferences into static fields of FlexiTetView and FlexiTetScores.
 * applySettings must take each "@@"-separated field by its position, and applyTheme must turn the
 * button colour index into a background and button drawables. Private methods are reached through
 * ReflectionHelpers, and drawables are compared by the resource they were loaded from.
 */
package com.game.android.colorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private FlexiTetMain main;

	/**
	 * The Bluetooth service and media player are static, so they are cleared before each test;
	 * otherwise a value left by another test could change what the menu does when it starts.
	 */
	@Before
	public void reset() {
		FlexiTetMain.bluetoothService = null;
		FlexiTetView.mediaPlayer = null;
	}

	/**
	 * setup() runs create, start and resume, so the returned menu has already read the preferences
	 * and applied its theme.
	 */
	private FlexiTetMain start() {
		return Robolectric.buildActivity(FlexiTetMain.class).setup().get();
	}

	/**
	 * Robolectric's drawable shadow records the resource id a drawable was created from, which
	 * lets the tests compare against R.drawable constants.
	 */
	private int resourceOf(android.graphics.drawable.Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void menuOpensWithStoredSettingsAndScores() {
		// commit() writes before returning, so the values are stored before start() builds the
		// menu that reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("settings", "2@@8@@1@@6@@4@@4@@1@@0@@0@@0@@1@@0@@1")
				.putString("s0", "000120@@12:00 01/02/26@@65@@Ann").putString("totalGames", "1@@65")
				.putString("sm0", "2:1@@12:00 01/02/26@@300@@You - Bob").commit();
		main = start();

		// The first fields are read as numbers by position: 2 is the start level, 8 the column
		// count and 1 the tile set; the fourth, 6, is the button colour, which picks bkg_sunset
		// and button_red below.
		assertEquals(2, FlexiTetView.startLevel);
		assertEquals(8, FlexiTetView.boardColumns);
		assertEquals(1, FlexiTetView.tileSetIndex);
		// simpleLevels comes from the seventh field and oneTileMode from the thirteenth, both "1"
		// here.
		assertTrue(FlexiTetView.simpleLevels);
		assertTrue(FlexiTetView.oneTileMode);
		assertEquals("000120@@12:00 01/02/26@@65@@Ann", FlexiTetScores.singleScores.get(0));
		assertEquals("1@@65", FlexiTetScores.singleTotals);
		assertEquals(1, FlexiTetScores.multiScores.size());
		assertEquals(R.drawable.bkg_sunset, resourceOf(((ImageView) main.findViewById(R.id.background)).getDrawable()));
		// Every menu button is expected to use button_red, the primary drawable for colour 6.
		int[] buttons = { R.id.btnPlay, R.id.btnGameMode, R.id.btnSettings, R.id.btnScores, R.id.btnHelp };
		String[] words = { "Play", "Game Mode", "Settings", "Scores", "Help" };
		for (int i = 0; i < buttons.length; i++) {
			Button button = (Button) main.findViewById(buttons[i]);
			assertEquals(words[i], button.getText().toString());
			assertEquals(R.drawable.button_red, resourceOf(button.getBackground()));
		}
		assertEquals("ColorEx", ((TextView) main.findViewById(R.id.title)).getText().toString());
	}

	private void applySettings(String settings) {
		ReflectionHelpers.callInstanceMethod(main, "applySettings", ClassParameter.from(String.class, settings));
	}

	@Test
	public void applySettingsReadsFieldsByPosition() {
		main = start();
		// The first call sets values other than the defaults, so the asserts show that null brings
		// the defaults back (start level 1, 10 columns) rather than keeping 3 and 7.
		applySettings("3@@7@@2@@1@@6@@5@@1@@0@@0@@1@@1@@1@@1");
		applySettings(null);
		assertEquals(1, FlexiTetView.startLevel);
		assertEquals(10, FlexiTetView.boardColumns);
		assertEquals(4, FlexiTetView.buttonColor);
		assertEquals(5, FlexiTetView.colorCount);
		assertEquals(3, FlexiTetView.minRunLength);
		assertEquals(1, FlexiTetView.soundLevel);
		assertTrue(FlexiTetView.simpleLevels);
		assertFalse(FlexiTetView.soundOn);
		assertFalse(FlexiTetView.oneTileMode);

		applySettings("1@@10@@0@@4@@5@@3@@0@@1@@0@@1@@1@@1@@1");
		assertTrue(FlexiTetView.oneTileMode);
		// An empty string is expected to leave the column count at 10, the value the previous call
		// also set.
		applySettings("");
		assertEquals(10, FlexiTetView.boardColumns);
		// twelve fields leave oneTileMode false
		applySettings("1@@10@@0@@4@@5@@3@@0@@1@@0@@1@@1@@1@@1");
		applySettings("1@@10@@0@@4@@5@@3@@0@@1@@0@@1@@1@@1");
		assertFalse(FlexiTetView.oneTileMode);
		// only "1" counts as true
		applySettings("1@@10@@0@@4@@5@@3@@true@@1@@0@@yes@@1@@0@@true");
		assertFalse(FlexiTetView.simpleLevels);
		assertFalse(FlexiTetView.rotateOnTap);
		// shadowEnabled is still read as true because its field holds a plain "1", unlike the word
		// fields.
		assertTrue(FlexiTetView.shadowEnabled);
		assertFalse(FlexiTetView.showShadow);
		assertFalse(FlexiTetView.oneTileMode);
	}

	@Test
	public void applyThemePicksBackgroundAndButtonsByColour() {
		main = start();
		int[] backgrounds = { R.drawable.bkg_orange, R.drawable.bkg_blue, R.drawable.bkg_green, R.drawable.bkg_violet,
				R.drawable.bkg_drop, R.drawable.bkg_beach, R.drawable.bkg_sunset };
		int[] buttons = { R.drawable.button_orange, R.drawable.button_blue, R.drawable.button_green,
				R.drawable.button_violet, R.drawable.button_blue, R.drawable.button_blue, R.drawable.button_red };
		ImageView background = (ImageView) main.findViewById(R.id.background);
		Button scores = (Button) main.findViewById(R.id.btnScores);
		// Colours 0 to 6 are the valid indexes; the Scores button is checked as one of the menu
		// buttons.
		for (int colour = 0; colour < 7; colour++) {
			FlexiTetView.buttonColor = colour;
			ReflectionHelpers.callInstanceMethod(main, "applyTheme");
			assertEquals(backgrounds[colour], resourceOf(background.getDrawable()));
			assertEquals(buttons[colour], resourceOf(scores.getBackground()));
			assertEquals(buttons[colour], main.primaryButtonRes);
			// The secondary button is green for every colour but 2, whose primary is already
			// green, so it switches to blue.
			assertEquals(colour == 2 ? R.drawable.button_blue : R.drawable.button_green, main.secondaryButtonRes);
		}
		// out of range: the views and primary stay, the secondary goes back to green
		FlexiTetView.buttonColor = 7;
		// The loop left colour 6 applied, which is why the untouched background is still sunset
		// and the primary still red.
		ReflectionHelpers.callInstanceMethod(main, "applyTheme");
		assertEquals(R.drawable.bkg_sunset, resourceOf(background.getDrawable()));
		assertEquals(R.drawable.button_red, main.primaryButtonRes);
		assertEquals(R.drawable.button_green, main.secondaryButtonRes);
	}
}
