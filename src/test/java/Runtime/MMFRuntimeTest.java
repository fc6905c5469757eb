/*
 * These tests check MMFRuntime on a Robolectric-built activity: the crash reporter's single report
 * and hand-on, Log output reaching logcat, and how the surface size sets the viewport and
 * joystick. log() collects the logcat messages under the "MMFRuntime" tag for the assertions.
 */
package Runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MMFRuntimeTest {
    private MMFRuntime activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MMFRuntime.class).setup().get();
    }

    private static List<String> log() {
        return ShadowLog.getLogsForTag("MMFRuntime").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void crashReporterIsInstalledOnceAndReportsWhatItCollected() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Replaces the default handler with a recorder so the test can see what the reporter
        // passes on; the finally block restores the real one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            // onSurfaceCreated runs first so that the GPU lines appear in the report.
            activity.onSurfaceCreated(null, null);
            // Installing here, on top of whatever the activity set up, must still give exactly one
            // Crash report and one hand-on.
            MMFRuntime.installCrashReporter();
            CrashReporter.addInfo("Level", "3");
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertEquals(List.of(crash), handedOn);
            List<String> reports = log().stream().filter(m -> m.startsWith("Crash")).collect(Collectors.toList());
            assertEquals(1, reports.size());
            assertTrue(reports.get(0).contains("GPU: Stand-in GPU\nGPU Vendor: Stand-in vendor\n"));
            assertTrue(reports.get(0).contains("Level: 3"));
            assertTrue(reports.get(0).contains("RuntimeException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void logWritesToLogcat() {
        Log.Log("hello");
        assertEquals("hello", log().get(log().size() - 1));
    }

    @Test
    public void surfaceSizeFitsTheAppWindowAndPlacesTheJoystick() {
        // No joystick exists until the test supplies one.
        assertNull(activity.app.joystick);
        activity.onSurfaceCreated(null, null);
        activity.app.joystick = new Joystick();
        // Both fits keep a 4:3 shape: a 480-high surface gives 640 wide, centred at (800-640)/2 =
        // 80; a 320-wide one gives 240 high, centred at (480-240)/2 = 120.
        activity.onSurfaceChanged(null, 800, 480);
        assertEquals("80,0 640x480", activity.viewportX + "," + activity.viewportY + " "
                + activity.viewportWidth + "x" + activity.viewportHeight);
        activity.onSurfaceChanged(null, 320, 480);
        assertEquals("0,120 320x240", activity.viewportX + "," + activity.viewportY + " "
                + activity.viewportWidth + "x" + activity.viewportHeight);
        // The joystick values reflect the last surface size, 320x480.
        Joystick joystick = activity.app.joystick;
        assertEquals("60: 60,300 260,300", joystick.size + ": " + joystick.stickX + "," + joystick.stickY + " "
                + joystick.fireX + "," + joystick.fireY);
    }
}
