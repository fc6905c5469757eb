package Runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardVisibilityDetectorTest {
    private MMFRuntime activity;
    private KeyboardVisibilityDetector keyboard;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MMFRuntime.class).setup().get();
        keyboard = activity.keyboard;
    }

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
        activity.keyboardHeight = 7;
        ime(0);
        assertEquals(7, activity.keyboardHeight);

        keyboard.detach();
        ime(300);
        assertFalse(activity.keyboardVisible);
    }

    @Test
    public void displayKeyboardShowsAndHidesTheSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.displayKeyboard(activity.mainView, true);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        activity.keyboardVisible = true;
        keyboard.displayKeyboard(activity.mainView, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(activity.keyboardVisible);
        assertEquals(-1, activity.keyboardHeight);
    }

    @Test
    public void resultsReportTheKeyboardState() {
        ime(250);
        ime(0);
        KeyboardVisibilityDetector.IMMResult result = keyboard.new IMMResult();
        result.send(InputMethodManager.RESULT_UNCHANGED_SHOWN, null);
        assertTrue(activity.keyboardVisible);
        assertEquals(keyboard.getKeypadHeight(), activity.keyboardHeight);
        result.send(InputMethodManager.RESULT_HIDDEN, null);
        assertFalse(activity.keyboardVisible);
        assertEquals(-1, activity.keyboardHeight);
        activity.keyboardHeight = 9;
        result.send(42, null);
        assertEquals(9, activity.keyboardHeight);
    }

    @Test
    public void externalKeyboardIsAnExposedQwertyKeyboard() {
        Configuration config = activity.getResources().getConfiguration();
        assertFalse(keyboard.isExternalKeyboardConnected(activity));
        config.keyboard = Configuration.KEYBOARD_QWERTY;
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        assertFalse(keyboard.isExternalKeyboardConnected(activity));
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        assertTrue(keyboard.isExternalKeyboardConnected(activity));
    }
}
