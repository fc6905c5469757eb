/*
 * Checks DisplayUIHelper, which MMFRuntime uses to build the window's views around mainView and to
 * control the toolbar, the status and navigation bars, the display cutout mode and the paddings
 * that keep content clear of them. Each test builds a fresh activity with Robolectric and works on
 * its displayUI. shown() reads bar visibility from the decor view's root insets after running
 * posted work. padFor() feeds the root a fixed set of insets and returns the paddings that result.
 * Within a test, later assertions depend on the state earlier calls left, so their order matters.
 */
package Runtime;

import static android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
import static android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
import static android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
import static android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DisplayUIHelperTest {
    private ActivityController<MMFRuntime> controller;
    private MMFRuntime activity;
    private DisplayUIHelper ui;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MMFRuntime.class).setup();
        activity = controller.get();
        ui = activity.displayUI;
    }

    private boolean shown(int type) {
        // Idles the main looper first so that work the helper posted has run before the insets are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView().getRootWindowInsets().isVisible(type);
    }

    /** Hands the root these insets, as the window does, and returns the paddings: left, top, right, bottom. */
    private int[] padFor(Insets status, Insets nav, Insets cutout) {
        ui.root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), status)
                .setInsets(WindowInsets.Type.navigationBars(), nav)
                .setInsets(WindowInsets.Type.displayCutout(), cutout).build());
        // Left and right are read from root, top from the toolbar and bottom from the container,
        // the views the helper pads.
        return new int[] {ui.root.getPaddingLeft(), ui.toolbar.getPaddingTop(), ui.root.getPaddingRight(),
                ui.container.getPaddingBottom()};
    }

    private int[] padFor() {
        // Status bar 40 at the top; navigation 5 left, 7 right and 48 bottom; cutout 10 left and
        // 30 top. The values differ so that each padding shows which inset it came from.
        return padFor(Insets.of(0, 40, 0, 0), Insets.of(5, 0, 7, 48), Insets.of(10, 30, 0, 0));
    }

    private int cutoutMode() {
        return activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
    }

    @Test
    public void buildShowsTheMainViewAloneWithTheToolbarAndBarsHidden() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(ui.root, content.getChildAt(0));
        assertSame(activity.mainView, ui.container.getChildAt(0));
        // The view tree nests content, root, container, mainView and glView in that order.
        assertSame(activity.glView, activity.mainView.getChildAt(0));
        assertEquals(View.GONE, ui.toolbar.getVisibility());
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(ui.toolbar.getLogo());
        // The popup theme is looked up by style name and must resolve to a real style, not 0.
        assertEquals(DisplayUIHelper.getStyleId(activity, "ThemeOverlay.FusionApp.Popup.Dark"), ui.toolbar.getPopupTheme());
        assertNotEquals(0, ui.toolbar.getPopupTheme());
        assertFalse(shown(WindowInsets.Type.statusBars()));
        assertFalse(shown(WindowInsets.Type.navigationBars()));
    }

    @Test
    public void screenModeShowsTheBarsOfItsMask() {
        // With the action bar and status bar flags, the toolbar and status bar show and the
        // navigation bar stays hidden.
        ui.applyScreenMode(DisplayUIHelper.ACTION_BAR | DisplayUIHelper.STATUS_BAR);
        assertEquals(View.VISIBLE, ui.toolbar.getVisibility());
        assertTrue(shown(WindowInsets.Type.statusBars()));
        assertFalse(shown(WindowInsets.Type.navigationBars()));

        ui.hideStatusBar(true);
        ui.showNavigationBar(true);
        assertFalse(shown(WindowInsets.Type.statusBars()));
        assertTrue(shown(WindowInsets.Type.navigationBars()));

        // Mode 0 hides the toolbar and also the navigation bar that showNavigationBar had shown.
        ui.applyScreenMode(0);
        assertEquals(View.GONE, ui.toolbar.getVisibility());
        assertFalse(shown(WindowInsets.Type.navigationBars()));

        // Immersive mode: the second call of each kind changes nothing.
        ui.turnOffImmersiveMode();
        assertTrue(shown(WindowInsets.Type.statusBars()));
        ui.hideStatusBar(false);
        ui.turnOffImmersiveMode();
        assertFalse(shown(WindowInsets.Type.statusBars()));
        ui.turnOnImmersiveMode();
        assertFalse(shown(WindowInsets.Type.navigationBars()));
        // exitImmersive in between does not let the second turnOnImmersiveMode hide the navigation
        // bar again.
        ui.exitImmersive();
        ui.turnOnImmersiveMode();
        assertTrue(shown(WindowInsets.Type.navigationBars()));
    }

    @Test
    public void paddingPolicyFollowsTheVisibleBars() {
        int base = ui.toolbar.getLayoutParams().height;
        ui.applyUiMode(DisplayUIHelper.ACTION_BAR | DisplayUIHelper.NAVIGATION_BAR | DisplayUIHelper.STATUS_BAR,
                DisplayUIHelper.CUTOUT_SHORT_EDGES);
        // With every bar shown, left is the cutout's 10 rather than navigation's 5, top is the
        // status bar's 40, and right and bottom are navigation's 7 and 48.
        assertEquals("[10, 40, 7, 48]", Arrays.toString(padFor()));
        // The toolbar grows by that top inset of 40.
        assertEquals(base + 40, ui.toolbar.getLayoutParams().height);
        ui.applyUiMode(DisplayUIHelper.NAVIGATION_BAR | DisplayUIHelper.STATUS_BAR, DisplayUIHelper.CUTOUT_SHORT_EDGES);
        // Without the action bar, top is 0 and left is navigation's 5; the cutout's 10 no longer
        // counts.
        assertEquals("[5, 0, 7, 48]", Arrays.toString(padFor()));
        assertEquals(base, ui.toolbar.getLayoutParams().height);
        ui.applyUiMode(DisplayUIHelper.ACTION_BAR | DisplayUIHelper.STATUS_BAR, DisplayUIHelper.CUTOUT_SHORT_EDGES);
        // Navigation is hidden, so right and bottom drop to 0.
        assertEquals("[10, 40, 0, 0]", Arrays.toString(padFor()));
        ui.applyUiMode(DisplayUIHelper.ACTION_BAR, DisplayUIHelper.CUTOUT_SHORT_EDGES);
        // With only the action bar shown, no inset pads.
        assertEquals("[0, 0, 0, 0]", Arrays.toString(padFor()));
        ui.applyUiMode(true, DisplayUIHelper.CUTOUT_SHORT_EDGES, DisplayUIHelper.PAD_NAV_PLUS_CUTOUT_IGNORE_STATUS);
        // This policy takes the top from the cutout's 30 instead of the status bar's 40.
        assertEquals("[10, 30, 7, 48]", Arrays.toString(padFor()));

        // A later change of the bars pads for the bars now shown.
        ui.applyScreenMode(DisplayUIHelper.ACTION_BAR | DisplayUIHelper.NAVIGATION_BAR | DisplayUIHelper.STATUS_BAR);
        // Same paddings as the first all-bars case.
        assertEquals("[10, 40, 7, 48]", Arrays.toString(padFor()));
        ui.enterImmersive();
        // Immersive mode hides the bars, so every padding returns to 0.
        assertEquals("[0, 0, 0, 0]", Arrays.toString(padFor()));
    }

    @Test
    public void uiModeSetsCutoutModeAndBarColours() {
        ui.applyUiMode(DisplayUIHelper.STATUS_BAR, DisplayUIHelper.CUTOUT_SHORT_EDGES);
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, cutoutMode());
        // Both bar colours become transparent in this mode.
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
        ui.applyUiMode(DisplayUIHelper.STATUS_BAR, DisplayUIHelper.CUTOUT_ALWAYS);
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, cutoutMode());
        ui.setDisplayCutouts(DisplayUIHelper.CUTOUT_DEFAULT);
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, cutoutMode());
        ui.setDisplayCutouts(7);
        // An unrecognised value, 7, falls back to the default cutout mode.
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, cutoutMode());

        // Without edge-to-edge the content stays out of the cutout, under opaque bars.
        ui.setEdgeToEdge(2);
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, cutoutMode());
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        // Mode 1 differs from mode 2 only in the transparent status bar; both use
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER.
        ui.setEdgeToEdge(1);
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, cutoutMode());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());

        ui.setUILimitsMode(5);
        // Mode 5 sets FLAG_LAYOUT_NO_LIMITS, and mode 0 clears it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        ui.setUILimitsMode(0);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Test
    public void actionBarTakesOpaqueColoursAndItsTitle() {
        ui.showActionBar(true);
        ui.setActionBarTitle("Level 2");
        ui.setActionBarColors(0x80123456, 0x0000FF00);
        // Alpha is forced to FF: 0x80123456 becomes 0xFF123456, and the fully transparent text
        // colour 0x0000FF00 becomes 0xFF00FF00.
        assertEquals(0xFF123456, ((ColorDrawable) ui.toolbar.getBackground()).getColor());
        TextView title = null;
        // The title view is found by scanning the toolbar's children, and the last TextView among
        // them is kept.
        for (int i = 0; i < ui.toolbar.getChildCount(); i++)
            if (ui.toolbar.getChildAt(i) instanceof TextView) title = (TextView) ui.toolbar.getChildAt(i);
        assertEquals("Level 2", title.getText().toString());
        assertEquals(0xFF00FF00, title.getCurrentTextColor());
        ui.setActionBarColor(0x00FF0000);
        ui.setActionBarTextColor(0x000000FF);
        assertEquals(0xFFFF0000, ((ColorDrawable) ui.toolbar.getBackground()).getColor());
        assertEquals(0xFF0000FF, title.getCurrentTextColor());

        ui.setActionBarShowTitle(false);
        // A hidden title may read as either null or empty.
        assertTrue(ui.toolbar.getTitle() == null || ui.toolbar.getTitle().length() == 0);
        ui.setActionBarShowTitle(true);
        // Showing the title again brings back the text set earlier.
        assertEquals("Level 2", ui.toolbar.getTitle().toString());
    }

    @Test
    public void drawableNamesResolveInTheirPackage() {
        int launcher = ui.resolveDrawableId("ic_launcher");
        assertNotEquals(0, launcher);
        // A name with the drawable. prefix resolves to the same id as the bare name.
        assertEquals(launcher, ui.resolveDrawableId("drawable.ic_launcher"));
        // A full android.R.drawable name resolves in the framework's package.
        assertEquals(android.R.drawable.ic_menu_add, ui.resolveDrawableId("android.R.drawable.ic_menu_add"));
        assertEquals(0, ui.resolveDrawableId("drawable.missing"));
        // An unknown name and null both give 0.
        assertEquals(0, ui.resolveDrawableId(null));
    }

    @Test
    public void logoAndHomeButtonFollowTheirSwitches() {
        ActionBar ab = activity.getSupportActionBar();
        int logo = ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME;
        ui.setDisplayLogo(0);
        assertEquals(0, ab.getDisplayOptions() & logo);
        ui.setDisplayLogo(1);
        // Value 1 sets both DISPLAY_USE_LOGO and DISPLAY_SHOW_HOME, and value 0 clears both.
        assertEquals(logo, ab.getDisplayOptions() & logo);
        ui.setActionBarShowLogo(false);
        assertEquals(0, ab.getDisplayOptions() & logo);
        ui.setActionBarShowLogo(true);
        assertEquals(logo, ab.getDisplayOptions() & logo);
        // A logo that does not resolve leaves the options as they are.
        ui.setDisplayLogo(0);
        ui.LogoActionBar = "drawable.missing";
        ui.setDisplayLogo(1);
        // With LogoActionBar unresolvable, setDisplayLogo(1) leaves the flags as the previous call
        // cleared them.
        assertEquals(0, ab.getDisplayOptions() & logo);

        ui.setActionBarHomeEnabled(true);
        assertTrue((ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ui.setDisplayHomeUp(0);
        assertEquals(0, ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Turning home-up off also leaves no navigation icon.
        assertNull(ui.toolbar.getNavigationIcon());
        ui.HomeActionBar = "ic_launcher";
        ui.setDisplayHomeUp(1);
        assertTrue((ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Once HomeActionBar names a drawable, home-up shows it as the navigation icon.
        assertNotNull(ui.toolbar.getNavigationIcon());
    }

    @Test
    public void statusBarColourTakesAClampedAlpha() {
        ui.setStatusBarColor(0x12FF8000, 300);
        // Alpha 300 clamps to 255 and replaces the colour's own alpha of 0x12.
        assertEquals(0xFFFF8000, activity.getWindow().getStatusBarColor());
        ui.setStatusBarColor(0xFF8000, -5);
        // Alpha -5 clamps to 0, which gives a fully transparent colour.
        assertEquals(0x00FF8000, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void insetQueriesReadTheWindowsBars() throws Exception {
        // The host's system UI gets a status bar and three-button navigation.
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        // SystemUi and its behaviour enums are reached by reflection; STANDARD_STATUS_BAR and
        // THREE_BUTTON_NAVIGATION give the display both kinds of bar.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"),
                "setBehavior", from(Class.forName(systemUi.getName() + "$StatusBarBehavior"),
                        ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR")),
                from(Class.forName(systemUi.getName() + "$NavigationBarBehavior"),
                        ReflectionHelpers.getStaticField(systemUi, "THREE_BUTTON_NAVIGATION")));
        // Rebuilds the activity so that it starts under the new system UI.
        start();
        // The bars are hidden after build, so immersive mode is left and the looper idled before
        // the insets are read.
        ui.exitImmersive();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ui.getStatusBarInsets().top > 0);
        assertEquals(0, ui.getStatusBarInsets().bottom);
        assertTrue(ui.getNavigationBarInsets().bottom > 0);
        assertEquals(androidx.core.graphics.Insets.NONE, ui.getDisplayCutoutInsets());
        // The host display has no cutout: no insets and an empty rectangle.
        assertEquals(new Rect(), ui.getDisplayCutoutRect());
    }

    @Test
    public void uiStateSurvivesARecreation() {
        ui.applyScreenMode(DisplayUIHelper.ACTION_BAR | DisplayUIHelper.NAVIGATION_BAR);
        // recreate goes through onSaveInstanceState and a new onCreate, so the activity and its
        // helper must be fetched again.
        controller.recreate();
        activity = controller.get();
        ui = activity.displayUI;
        assertEquals(View.VISIBLE, ui.toolbar.getVisibility());
        assertTrue(shown(WindowInsets.Type.navigationBars()));
        // The toolbar and navigation bar come back as set, and the status bar stays hidden because
        // the mode left it out.
        assertFalse(shown(WindowInsets.Type.statusBars()));
    }
}
