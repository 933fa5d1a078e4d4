/*
 * Stores colour brightness, the current colour value and four last-used colours as ints in one
 * private preferences file, each under its own key. Each setter commits through the editor created
 * in the constructor, writing before it returns; getters fall back to 100 for brightness and 0 for
 * the colours when a key is missing.
 */
package com.telvitor.light_zhuoye.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvitor.light_zhuoye.constants.Constants;

public class SharedPreferenceUtil {
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	public SharedPreferenceUtil(Context context) {
		sp = context.getSharedPreferences(Constants.SHARED_FILE_NAME, Context.MODE_PRIVATE);
		// Every setter reuses this one editor.
		editor = sp.edit();
	}
	
	public void setColorBrightness(int colorBrightness) {
		editor.putInt("COLOR_BRIGHTNESS", colorBrightness);
		editor.commit();
	}

	public int getColorBrightness() {
		return sp.getInt("COLOR_BRIGHTNESS", 100);
	}

	public void setColorValue(int colorValue) {
		editor.putInt("COLOR_VALUE", colorValue);
		editor.commit();
	}

	public int getColorValue() {
		return sp.getInt("COLOR_VALUE", 0x00000000);
	}
	
	/**
	 * The four last-colour slots are independent; nothing shifts values between them.
	 */
	public void setLastColor1(int colorValue) {
		editor.putInt("LAST_COLOR_VALUE_1", colorValue);
		editor.commit();
	}

	public int getLastColor1() {
		return sp.getInt("LAST_COLOR_VALUE_1", 0x00000000);
	}
	
	public void setLastColor2(int colorValue) {
		editor.putInt("LAST_COLOR_VALUE_2", colorValue);
		editor.commit();
	}

	public int getLastColor2() {
		return sp.getInt("LAST_COLOR_VALUE_2", 0x00000000);
	}
	
	public void setLastColor3(int colorValue) {
		editor.putInt("LAST_COLOR_VALUE_3", colorValue);
		editor.commit();
	}

	public int getLastColor3() {
		return sp.getInt("LAST_COLOR_VALUE_3", 0x00000000);
	}
	
	public void setLastColor4(int colorValue) {
		editor.putInt("LAST_COLOR_VALUE_4", colorValue);
		editor.commit();
	}

	public int getLastColor4() {
		return sp.getInt("LAST_COLOR_VALUE_4", 0x00000000);
	}
	
	
}
