/*
 * Feeds Android key events into bit masks on the TouchManager held in pad. onKeyDown turns each
 * handled key into one bit, writes it to pad.pressedKeys and pad.heldKeys and sets pad.dirty;
 * onKeyUp clears that bit from heldKeys only. Keys outside the handled set, and every key while
 * pad is null, go to the default Activity handling. The lifecycle overrides only call through to
 * Activity.
 */
package jp.co.cymevan.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

@SuppressLint("NewApi")
public class GameActivity extends Activity {

	GameLoopView screen;
	/**
	 * Nothing in this class assigns pad; while it is null, onKeyDown and onKeyUp pass every key to
	 * Activity.
	 */
	TouchManager pad;
	
	//新規作成用
	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		// Hardware volume buttons then adjust the music stream, which is the stream SoundPlayer's
		// effect pool plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@SuppressLint("Override")
	public View onCreateView (View parent, String name, Context context, AttributeSet attrs){
		// Activity has this four-argument onCreateView only from Honeycomb on, so older systems
		// skip the super call. Returning null lets the layout inflater create the view itself.
		if(Build.VERSION_CODES.HONEYCOMB<=Build.VERSION.SDK_INT){
			return super.onCreateView(parent, name, context, attrs);
		}
		return null;
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	//キーダウン時
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(pad == null){
			return super.onKeyDown(keyCode, event);
		}
		boolean unhandled = false;
		//決定・戻る・メニューは他のキー入力を消して単独にする
		boolean single = false;
		int kcode = keyCode;
		switch (kcode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_DEL:	
				// Each decimal value here is the same bit that onKeyUp clears with a hex mask. For
				// example, 1048576 is 0x00100000, used for ENTER and DPAD_CENTER.
				switch (kcode) {
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_BUTTON_Y:
					case KeyEvent.KEYCODE_BUTTON_SELECT:
						kcode = 33554432;
						single = true;
						break;
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_DEL:
						kcode = 16777216;
						single = true;
						break;
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						kcode = 1048576;
						single = true;
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						kcode = 131072;
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						kcode = 524288;
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						kcode = 65536;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						kcode = 262144;
						break;
					case KeyEvent.KEYCODE_BUTTON_L1:
						kcode = 67108864;
						break;
					case KeyEvent.KEYCODE_BUTTON_R1:
						kcode = 134217728;
						break;
				}
				pad.dirty = true;
				// With UP down, pressedKeys is 131072, and pressing LEFT ORs it to 196608.
				// Pressing ENTER then replaces it with 1048576 alone.
				if(single){
					pad.pressedKeys = kcode;
				}else{
					pad.pressedKeys |= kcode;
				}
				// The held mask keeps every pressed bit until the matching key-up clears it. A
				// single-key press clears other bits only in pressedKeys.
				pad.heldKeys |= kcode;
				break;
			default:
				unhandled = true;
				break;
		}
		if(unhandled)return super.onKeyDown(keyCode, event);
		// Returning true consumes the event, so while pad is set, handled keys such as BACK and
		// MENU never reach Activity's default behavior.
		return true;
	}
	
	//キーアップ時
	public boolean onKeyUp(int keyCode, KeyEvent event){
		if(pad == null){
			return super.onKeyUp(keyCode, event);
		}
		boolean unhandled = false;
		int kcode = keyCode;
		switch (kcode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_R1:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DEL:	
			// ENTER and DPAD_CENTER share one bit, as do BACK and DEL. Releasing either key of a
			// pair clears the bit even while the other is still down.
			switch (kcode) {
				case KeyEvent.KEYCODE_MENU:
					pad.heldKeys &= ~0x02000000;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					pad.heldKeys &= ~0x00100000;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					pad.heldKeys &= ~0x00020000;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					pad.heldKeys &= ~0x00080000;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					pad.heldKeys &= ~0x00010000;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					pad.heldKeys &= ~0x00040000;
					break;
				case KeyEvent.KEYCODE_BUTTON_L1:
					pad.heldKeys &= ~0x04000000;
					break;
				case KeyEvent.KEYCODE_BUTTON_R1:
					pad.heldKeys &= ~0x08000000;
					break;
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_DEL:
					pad.heldKeys &= ~0x01000000;
					break;
			}
			break;
		default:
			unhandled = true;
			break;
	}
		if(unhandled)return super.onKeyUp(keyCode, event);
		return true;
	}





	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onStop() {
		super.onStop();
	}

}
