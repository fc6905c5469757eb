/*
 * These tests drive KeyboardVisibilityDetector through the MMFRuntime activity that Robolectric
 * builds, and check the keyboard state it leaves in the activity's keyboardVisible and
 * keyboardHeight fields. Keyboard appearance is simulated by dispatching IME insets to the decor
 * view. Show and hide requests are checked against the InputMethodManager shadow, and input-method
 * answers go through IMMResult. Before Android 11 the detector uses the global layout path
 * instead, and external keyboards are judged from the Configuration.
 */
package Runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyboardVisibilityDetectorTest {
    private MMFRuntime activity;
    private KeyboardVisibilityDetector keyboard;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MMFRuntime.class).setup().get();
        keyboard = activity.keyboard;
    }

    /**
     * Builds insets whose IME inset is height pixels at the bottom and marks the IME visible only
     * when height > 0, so ime(0) reads as a hidden keyboard.
     */
    private void ime(int height) {
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height))
                .setVisible(WindowInsets.Type.ime(), height > 0).build());
    }

    @Test
    public void listenerHearsTheKeyboardShowAndHide() {
        ime(300);
        assertTrue(activity.keyboardVisible);
        assertEquals(300, activity.keyboardHeight);
        assertEquals(300, keyboard.getKeypadHeight());
        // Only a change of visibility is news.
        ime(0);
        assertFalse(activity.keyboardVisible);
        assertEquals(0, activity.keyboardHeight);
        // Hiding again is no change of visibility, so the listener is not told and the 7 set by
        // hand survives.
        activity.keyboardHeight = 7;
        ime(0);
        assertEquals(7, activity.keyboardHeight);

        // After detach, insets no longer reach the activity, so showing a keyboard leaves it
        // hidden.
        keyboard.detach();
        ime(300);
        assertFalse(activity.keyboardVisible);
    }

    @Test
    public void displayKeyboardShowsAndHidesTheSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.displayKeyboard(activity.mainView, true);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Marked visible by hand so that the hide below is a change the activity hears.
        activity.keyboardVisible = true;
        keyboard.displayKeyboard(activity.mainView, false);
        // The hide only takes effect once the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(activity.keyboardVisible);
        assertEquals(-1, activity.keyboardHeight);
    }

    @Test
    public void resultsReportTheKeyboardState() throws InterruptedException {
        // Showing and then hiding leaves the detector with a hidden keyboard, so a shown result
        // below counts as a change.
        ime(250);
        ime(0);
        KeyboardVisibilityDetector.IMMResult result = keyboard.new IMMResult();
        // The input method answers through the receiver's binder, on a binder thread; the listener
        // hears it on the UI thread.
        Parcel parcel = Parcel.obtain();
        // Writing the result to a parcel, as handing it to the input method would, makes
        // ResultReceiver create its binder-side mReceiver, which the thread below calls directly.
        result.writeToParcel(parcel, 0);
        parcel.recycle();
        Object binderSide = ReflectionHelpers.getField(result, "mReceiver");
        Thread binder = new Thread(() -> ReflectionHelpers.callInstanceMethod(binderSide, "send",
                from(int.class, InputMethodManager.RESULT_UNCHANGED_SHOWN), from(Bundle.class, null)));
        binder.start();
        binder.join();
        // The answer was only queued for the UI thread, so nothing has changed until the looper
        // idles.
        assertFalse(activity.keyboardVisible);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.keyboardVisible);
        assertEquals(keyboard.getKeypadHeight(), activity.keyboardHeight);
        // A send from the test thread takes effect with no idling.
        result.send(InputMethodManager.RESULT_HIDDEN, null);
        assertFalse(activity.keyboardVisible);
        assertEquals(-1, activity.keyboardHeight);
        activity.keyboardHeight = 9;
        // An unknown result code leaves the height untouched.
        result.send(42, null);
        assertEquals(9, activity.keyboardHeight);
    }

    @Test
    public void beforeAndroid11TheVisibleFrameTellsTheKeyboard() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as Q only while the detector is built, so it takes the pre-Android-11
        // route; the finally block restores the real level for the rest of the run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            new KeyboardVisibilityDetector(activity, activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The visible frame is the display; a taller root means the keyboard covers the rest.
        View root = activity.getWindow().getDecorView();
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        // The height is the root's bottom minus the visible frame's bottom; a frame bottom of 800
        // against a root of 1600 gives a keyboard of 800.
        root.layout(0, 0, frame.width(), frame.bottom * 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(activity.keyboardVisible);
        assertEquals(frame.bottom, activity.keyboardHeight);
        // In a fullscreen window the hidden keyboard leaves the frame as tall as the root.
        root.layout(0, 0, frame.width(), frame.bottom);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(activity.keyboardVisible);
        assertEquals(0, activity.keyboardHeight);
    }

    @Test
    public void externalKeyboardIsAnExposedQwertyKeyboard() {
        Configuration config = activity.getResources().getConfiguration();
        assertFalse(keyboard.isExternalKeyboardConnected(activity));
        config.keyboard = Configuration.KEYBOARD_QWERTY;
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        // A QWERTY keyboard that is hidden does not count; only an exposed one
        // (HARDKEYBOARDHIDDEN_NO) does.
        assertFalse(keyboard.isExternalKeyboardConnected(activity));
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        assertTrue(keyboard.isExternalKeyboardConnected(activity));
    }
}
