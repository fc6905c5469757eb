/*
 * Tracks whether the soft keyboard is showing over an activity's window and reports visibility
 * changes to a listener along with a keyboard height. On Android 11 and later it reads IME
 * visibility and bottom inset from window insets. On older versions it compares the root view's
 * height with the visible display frame on each layout pass. displayKeyboard asks the input method
 * manager to show or hide the keyboard, and IMMResult reports the answer on the main thread.
 * detach removes whichever callback attachListener installed.
 */
package Runtime;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

public class KeyboardVisibilityDetector {
	private Activity activity;
	private final View rootView;
	private final KeyboardVisibilityListener listener;

	private boolean isKeyboardVisible = false;
	/**
	 * Set only by the insets callback, so before Android 11 this stays at -1.
	 */
	private int keypadHeight;
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	private final InputMethodManager imm;

	public interface KeyboardVisibilityListener {
		void onVisibilityChanged(boolean visible, int keypadHeight);
	}

	public KeyboardVisibilityDetector(Activity activity, KeyboardVisibilityListener listener) {
		this.activity = activity;
		this.rootView = activity.getWindow().getDecorView().getRootView();
		this.listener = listener;
		this.keypadHeight = -1;
		this.imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		attachListener();
	}

	private void attachListener() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Modern API for Android 11+
			rootView.setOnApplyWindowInsetsListener((v, insets) -> {
				boolean visible = insets.isVisible(WindowInsets.Type.ime());
				Insets ime = insets.getInsets(WindowInsets.Type.ime());
				// Only a flip in visibility updates the stored height and notifies, so height
				// changes while the keyboard stays open are not reported.
				if (visible != isKeyboardVisible) {
					isKeyboardVisible = visible;
					keypadHeight = ime.bottom;
					listener.onVisibilityChanged(visible, keypadHeight);
				}
				// Handing the insets on to the view's default handling keeps normal inset
				// processing working.
				return v.onApplyWindowInsets(insets);
			});
		} else {
			// Legacy fallback
			globalLayoutListener = () -> {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);

				int visibleHeight = r.bottom;
				if (visibleHeight == 0) {
					// Unreliable early state
					Log.Log("Skipping unreliable layout callback");
					return;
				}

				int screenHeight = rootView.getHeight();
				// For example, a root height of 2000 with a visible bottom of 1200 gives a
				// difference of 800, which exceeds 15% (300), so the keyboard counts as visible.
				int heightDiff = screenHeight - visibleHeight;

				// A negative difference means the visible frame reaches below the root view, which
				// this check treats as unusable.
				if (heightDiff < 0) {
					return; // invalid measurement, ignore
				}

				boolean visible = heightDiff > (screenHeight * 0.15); // 15% threshold
				if (visible != isKeyboardVisible) {
					isKeyboardVisible = visible;
					listener.onVisibilityChanged(visible, heightDiff);
				}
			};

			rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		}
	}

	public void detach() {
		if (globalLayoutListener != null) {
			rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
			globalLayoutListener = null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Clearing the insets listener is what detaches the Android 11+ path, since it never
			// sets globalLayoutListener.
			rootView.setOnApplyWindowInsetsListener(null);
		}
	}

	public boolean isExternalKeyboardConnected(Activity activity) {
		Configuration config = activity.getResources().getConfiguration();

		// Check if a hardware keyboard is connected.
		if (config.keyboard == Configuration.KEYBOARD_QWERTY
				&& config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			return true;
		}

		return false;
	}

	public int getKeypadHeight(){
		return keypadHeight;
	}

	private boolean lastState = false;
	public void displayKeyboard(View _focusedView, boolean bShow) {
		if (imm == null)
			return;

		// The cast runs on every call with an available input method manager, so the activity must
		// be an MMFRuntime even when a focused view exists.
		MMFRuntime runtime = (MMFRuntime)activity;
		View focusedView = (_focusedView != null) ? _focusedView : activity.getCurrentFocus();
        IMMResult result = new IMMResult();
		if (!bShow) {
			lastState = false;
			// Hide keyboard
			if (focusedView != null) {
				imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0, result);
			}
		} else {
			lastState = true;
			// Show keyboard
			if (focusedView == null) {
				// With nothing focused, the main view's window is used, and no result receiver is
				// passed, so IMMResult never reports this case.
				imm.toggleSoftInputFromWindow(runtime.mainView.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			} else {
				imm.showSoftInput(focusedView, 0, result);
			}
		}
	}

	public class IMMResult extends ResultReceiver {
		public IMMResult() {
			// Results are handed to the UI thread, where the layout callbacks also update the state.
			super(new Handler(Looper.getMainLooper()));
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			Log.Log("Received result is: " + resultCode);
			switch (resultCode) {
				case InputMethodManager.RESULT_SHOWN:
				case InputMethodManager.RESULT_UNCHANGED_SHOWN:
					// Notifies even when the state was unchanged, using the last stored height;
					// the hidden branch always reports -1.
					isKeyboardVisible = true;
					listener.onVisibilityChanged(isKeyboardVisible, keypadHeight);
					break;
				case InputMethodManager.RESULT_HIDDEN:
				case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
					isKeyboardVisible = false;
					listener.onVisibilityChanged(isKeyboardVisible, -1);
					break;
				default:
					Log.Log("Unknown keyboard result code: " + resultCode);
			}
		}
	}
}
