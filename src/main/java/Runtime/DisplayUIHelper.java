/*
 * Builds and drives an activity's screen layout: a RelativeLayout root holding a toolbar at the
 * top and a container below it that wraps the caller's view, plus the window's status bar,
 * navigation bar, display cutout and edge-to-edge settings. The screen-mode methods record which
 * of toolbar, status bar and navigation bar are visible in shared flags and show or hide each one.
 * setPaddingPolicy turns those flags into one padding policy. A window-insets listener on the root
 * reads that policy on every inset pass and pads the toolbar, root and container. build() must run
 * first, because almost every other method touches root, toolbar or container.
 */
package Runtime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Objects;

public class DisplayUIHelper {
    public Toolbar toolbar;
    public CharSequence titleBar;
    /** Нижный контейнер, куда по вашей логике добавляют содержимое. */
    public RelativeLayout container;
    /** Корень вашего UI */
    public RelativeLayout root;
    /** Ссылка на основной view, помещаемый в контейнер */
    public ViewGroup mainView;
    private boolean isActionBarVisible;
    private boolean isNavigationBarVisible;
    private boolean isStatusBarVisible;
    /** 0 = DEFAULT, 1 = SHORT_EDGES, 2 = NEVER, 3 = ALWAYS (API 30+) */
    private int cutoutMode;
    /**
     * Bit values for the screenMode mask, so 7 means toolbar, navigation bar and status bar all
     * shown, and 5 means toolbar and status bar with the navigation bar hidden.
     */
    public static final short STATUS_BAR = 4;
    public static final short NAVIGATION_BAR = 2;
    public static final short ACTION_BAR = 1;
    /**
     * Holds one of the PAD_* values and is read by the insets listener on each pass;
     * setPaddingPolicy(-1) recomputes it from the visibility flags.
     */
    private int paddingPolicy;
    public static final int PAD_NAV_PLUS_CUTOUT_IGNORE_STATUS = 0;
    public static final int PAD_SYSTEM_BARS = 1;
    public static final int PAD_NAV_ONLY = 2;
    public static final int PAD_STATUS_ONLY = 3;
    public static final int PAD_NONE = 4;
    /**
     * Values for cutoutMode; with edge-to-edge on, applyUiMode maps each one to the matching
     * window cutout mode.
     */
    public static final int CUTOUT_DEFAULT = 0;
    public static final int CUTOUT_SHORT_EDGES = 1;
    public static final int CUTOUT_NEVER = 2;
    public static final int CUTOUT_ALWAYS = 3;

    /**
     * Toolbar height with no inset added, in pixels, or WRAP_CONTENT when the theme gives no
     * actionBarSize; the listener adds the top padding to it.
     */
    private int baseToolbarHeight;

    /**
     * Default toolbar colours are opaque black background and opaque white text; the setters keep
     * them opaque.
     */
    private int colorActionBar = 0xff000000;
    private int colorActionText = 0xFFFFFFFF;

    /**
     * Weak reference, so this helper does not keep the activity alive; once the activity is
     * collected every helper that goes through getActivity returns null and most methods do
     * nothing.
     */
    private final WeakReference<AppCompatActivity> activityRef;
    private boolean isFullScreen = false;

    /**
     * Used for both the status and navigation bar colour whenever edge-to-edge is off.
     */
    private int colorStatusBar = 0xff000000;
    /**
     * LogoActionBar is resolved through resolveDrawableId and so accepts the prefixed forms;
     * HomeActionBar goes through getDrawableId and must be a bare drawable name.
     */
    public String HomeActionBar;
    public String IconActionBar;
    public String LogoActionBar;
    private boolean isEdgeToEdge = false;
    /**
     * Toolbar size in pixels taken from the theme, written by build() and getActionBarHeight(); 0
     * when the attribute does not resolve.
     */
    private int actionBarHeight;
    private boolean forceUiInProgress = false;

    /**
     * Paints the status bar right away, so the activity's window must already exist; a null
     * activity or window makes requireNonNull throw NullPointerException.
     */
    public DisplayUIHelper(AppCompatActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.LogoActionBar = "drawable.ic_launcher";
        this.isFullScreen = false;
        Objects.requireNonNull(getWindow()).setStatusBarColor(colorStatusBar);
    }


    /**
     * Returns the root for the caller to set as content view; the caller's view is added into
     * container and so must not already have a parent.
     */
    public View build(AppCompatActivity activity, ViewGroup mainViewInstance) {
        this.mainView = mainViewInstance;
        this.root = new RelativeLayout(activity);
        this.root.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // Lets the window draw behind the system bars; applyUiMode later sets this again from its
        // edge-to-edge argument.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        // The generated id lets the container be placed BELOW the toolbar and lets callers anchor
        // their own rules to it through getToolbarId().
        this.toolbar = new Toolbar(activity);
        this.toolbar.setId(View.generateViewId());
        actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // Converts the theme's actionBarSize to pixels, e.g. 56dp at density 2.625 gives 147px.
        if (activity.getTheme().resolveAttribute(
                androidx.appcompat.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, activity.getResources().getDisplayMetrics());
        }
        // A zero or missing size falls back to WRAP_CONTENT, so the toolbar then sizes itself to
        // its content.
        baseToolbarHeight = (actionBarHeight > 0 ? actionBarHeight : ActionBar.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams tbLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                baseToolbarHeight);
        tbLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.toolbar.setLayoutParams(tbLp);

        this.toolbar.setTitle(activity.getTitle());
        this.toolbar.setTitleTextColor(this.colorActionText);
        this.toolbar.setBackgroundColor(this.colorActionBar);
        // With the default "drawable.ic_launcher" this looks up ic_launcher in the app package; a
        // result of 0 means no such drawable, and the toolbar then gets no logo.
        int logoId = resolveDrawableId(this.LogoActionBar);
        if (logoId != 0) this.toolbar.setLogo(logoId);
        // Keeps the title so setActionBarShowTitle(true) can put it back after it was cleared.
        this.titleBar = this.toolbar.getTitle();

        // Makes the toolbar the activity's support action bar, which is what the later
        // getSupportActionBar() calls in this class act on.
        activity.setSupportActionBar(this.toolbar);

        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayUseLogoEnabled(true);   // гарантирует отображение логотипа

            ab.setDisplayShowHomeEnabled(true);  // чтобы вообще была зона «home».


        }

        this.container = new RelativeLayout(activity);
        this.container.setId(View.generateViewId());
        RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The container sits directly under the toolbar and fills the rest of the root.
        containerLp.addRule(RelativeLayout.BELOW, this.toolbar.getId());
        this.container.setLayoutParams(containerLp);

        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        this.container.addView(this.mainView, mainParams);

        this.root.addView(this.toolbar);
        this.root.addView(this.container);

        // getStyleId returns 0 when this style is not in the app package, and the toolbar then
        // gets a popup theme id of 0.
        int themeId = getStyleId(activity, "ThemeOverlay.FusionApp.Popup.Dark");
        this.toolbar.setPopupTheme(themeId);
        // The toolbar starts hidden; showActionBar or applyScreenMode with the ACTION_BAR bit
        // makes it visible.
        this.toolbar.setVisibility(View.GONE);

        // Starts with both system bars hidden; this needs root, which is why it comes after root
        // is built.
        enterImmersive();
        return this.root;
    }

    /**
     * Looks the style up by name in the app's own package and returns 0 when it is not found.
     */
    static public int getStyleId(@NonNull Context ctx, @NonNull String style) {
        return ctx.getResources().getIdentifier(
                style,
                "style",
                ctx.getPackageName()
        );
    }


    /** ID тулбара — для правил в расширении, когда строишь свои RelativeLayout. */
    public int getToolbarId() {
        return this.toolbar.getId();
    }

    /** Доступ к тулбару. */
    public Toolbar getToolbar() {
        return this.toolbar;
    }

    /** Контейнер, куда ты можешь добавлять вьюхи (если нужно). */
    public RelativeLayout getContainerView() {
        return container;
    }

    /**
     * The controller is bound to root, so root must have been built; null means the activity or
     * its window is gone.
     */
    private WindowInsetsControllerCompat getWindowInsetsController() {
        Window window = getWindow();
        if (window == null) return null;
        return WindowCompat.getInsetsController(window, root);
    }

    /**
     * Locale.US keeps the digits in ASCII whatever the device locale, e.g. "[0,90,0,0]".
     */
    private static String toStr(Insets i) {
        return String.format(Locale.US, "[%d,%d,%d,%d]", i.left, i.top, i.right, i.bottom);
    }

    /** Применить UI по маске screenMode и режиму выреза mode. */
    public void applyUiMode(int screenMode, int mode) {
        // Shows and hides the toolbar and system bars as the mask asks, and sets their flags.
        applyScreenMode(screenMode);
        // Odd modes turn edge-to-edge on: 1 (SHORT_EDGES) and 3 (ALWAYS) enable it, while 0 and 2
        // leave content inside the safe area.
        this.cutoutMode = mode;
        this.isEdgeToEdge = mode % 2 != 0;
        // Derives the padding policy from the flags applyScreenMode just set, e.g. screenMode 7
        // gives PAD_SYSTEM_BARS and screenMode 3 gives PAD_NAV_ONLY.
        setPaddingPolicy(-1);
        applyUiMode(this.isEdgeToEdge, this.cutoutMode, this.paddingPolicy);
    }

    /**
     * Stores all three settings, pushes the window flags, cutout mode and bar colours, and
     * installs the insets listener on root, which replaces any listener set by an earlier call.
     */
    public void applyUiMode (boolean edgeToEdge, int cutoutMode, int paddingPolicy) {
        final Window window = getWindow();
        this.cutoutMode = cutoutMode;
        this.isEdgeToEdge = edgeToEdge;
        this.paddingPolicy = paddingPolicy;
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdge);
            // layoutInDisplayCutoutMode is only set from API 28 on; on older devices only the
            // decor flag and the colours change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Without edge-to-edge, content is always kept out of the cutout, whatever
                // cutoutMode holds.
                if (!edgeToEdge) {
                    lp.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                } else {
                    // A cutoutMode outside 0 to 3 matches no case and keeps the window's current
                    // cutout mode.
                    switch (cutoutMode) {
                        case CUTOUT_ALWAYS:
                            // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists only from API 30, so
                            // older devices fall back to SHORT_EDGES.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                //API 30+ :
                                lp.layoutInDisplayCutoutMode =
                                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                            } else {
                                lp.layoutInDisplayCutoutMode =
                                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                            }
                            break;
                        case CUTOUT_DEFAULT:
                            lp.layoutInDisplayCutoutMode =
                                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                            break;
                        case CUTOUT_SHORT_EDGES:  // режим 1 тем, что границы уходят под вырез
                            lp.layoutInDisplayCutoutMode =
                                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                            break;
                        case CUTOUT_NEVER:
                            lp.layoutInDisplayCutoutMode =
                                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                            break;
                    }
                }
                // Changed attributes take effect only after being set back on the window.
                window.setAttributes(lp);
            }
            // Transparent bars let edge-to-edge content show through; otherwise both bars use
            // colorStatusBar.
            window.setStatusBarColor(edgeToEdge ? Color.TRANSPARENT : colorStatusBar);
            window.setNavigationBarColor(edgeToEdge ? Color.TRANSPARENT : colorStatusBar);
        }
        // The listener reads the paddingPolicy field, so a later setPaddingPolicy(-1) takes effect
        // with the next inset pass. It also reads toolbar, container and baseToolbarHeight, so
        // build() must have run before any applyUiMode call.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Each side takes the largest of the insets the policy includes, so the bar or cutout
            // that reaches furthest decides the padding.
            final Insets status = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            final Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            final Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            int pTop = 0, pBottom = 0, pLeft = 0, pRight = 0;
            switch (DisplayUIHelper.this.paddingPolicy) {
                case PAD_SYSTEM_BARS: // STATUS + NAV + CUTOUT
                    // Example: status top 80 and cutout top 90 give pTop 90; cutout insets are not
                    // counted at the bottom.
                    pTop = Math.max(Math.max(status.top, nav.top), cutout.top);
                    pBottom = Math.max(nav.bottom, status.bottom);
                    pLeft = Math.max(Math.max(status.left, nav.left), cutout.left);
                    pRight = Math.max(Math.max(status.right, nav.right), cutout.right);
                    break;
                // The bottom stays unpadded, so content may run under a visible navigation bar.
                case PAD_STATUS_ONLY:  // STATUS + CUTOUT ИГНОРИРУЕМ NAV
                    pTop = Math.max(status.top, cutout.top);
                    pBottom = 0;
                    pLeft = Math.max(status.left, cutout.left);
                    pRight = Math.max(status.right, cutout.right);
                    break;
                // The top stays 0, so the toolbar sits under the status bar or cutout if either is
                // present.
                case PAD_NAV_ONLY:   // NAV UI отступ ИГНОРИРУЕМ 'STATUS'
                    pTop = 0;
                    pBottom = nav.bottom;
                    pLeft = nav.left;
                    pRight = nav.right;
                    break;
                // Pads for the cutout and navigation bar but not for the status bar height;
                // setPaddingPolicy never picks this value, so only an explicit applyUiMode
                // argument selects it.
                case PAD_NAV_PLUS_CUTOUT_IGNORE_STATUS:
                    pTop = cutout.top;
                    pBottom = nav.bottom;
                    pLeft = Math.max(nav.left, cutout.left);
                    pRight = Math.max(nav.right, cutout.right);
                    break;
                // Any unknown policy, including one never set, is treated as no padding.
                case PAD_NONE:  // Без отступов
                default:
                    pTop = 0; pBottom = 0; pLeft = 0; pRight = 0;
                    break;
            }
            // The toolbar grows by the top padding and takes it as inner top padding, so its
            // visible row keeps baseToolbarHeight; e.g. 147 + 90 = 237px tall with 90px top
            // padding.
            RelativeLayout.LayoutParams tbLp = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            int desiredToolbarH = baseToolbarHeight + pTop;
            // The layout params are set only when the height changes, which avoids a new layout
            // request on every inset pass.
            if (tbLp.height != desiredToolbarH) {
                tbLp.height = desiredToolbarH;
                toolbar.setLayoutParams(tbLp); // заставит перелэйаут toolbar с учётом новой высоты
            }
            // Root takes only side padding, so the top goes to the toolbar and the bottom to the
            // container, and the top padding lands in the toolbar background instead of above it.
            setPaddingRelativeSafe(root,
                    pLeft,
                    0,
                    pRight,
                    0);

            setPaddingRelativeSafe(toolbar,
                    toolbar.getPaddingStart(),
                    pTop,
                    toolbar.getPaddingEnd(),
                    toolbar.getPaddingBottom());

            // Only the container's bottom padding changes; its other paddings are kept as they
            // were.
            setPaddingRelativeSafe(container,
                    container.getPaddingStart(),
                    container.getPaddingTop(),
                    container.getPaddingEnd(),
                    pBottom);

            // Reads the insets again, including the IME, only to build the text passed to Log.Log;
            // the IME inset does not affect padding.
            final Insets statusI = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            final Insets navI    = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            final Insets cutI    = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            final Insets imeI    = insets.getInsets(WindowInsetsCompat.Type.ime());

            Log.Log(String.format(Locale.US,
                    "status=%s  nav=%s  cutout=%s  ime=%s  | padding LTRB=(%d,%d,%d,%d)",
                    toStr(statusI), toStr(navI), toStr(cutI), toStr(imeI), pLeft, pTop, pRight, pBottom));
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });

        // запросить повторное применение инсетов
        ViewCompat.requestApplyInsets(root);
    }

    /** Полная иммерсия. */
    public void enterImmersive() {
        // The controller is null when the window is gone; the flags and the padding policy are
        // updated anyway.
        WindowInsetsControllerCompat controller = getWindowInsetsController();
        if (controller != null) {
            // Поведение скрытия
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            // Скрываем системные бары
            controller.hide(
                    WindowInsetsCompat.Type.statusBars()
                            | WindowInsetsCompat.Type.navigationBars());
        }
        // The toolbar flag is left as it is, so with both bars hidden the policy becomes PAD_NONE
        // and a visible toolbar keeps its place; isFullScreen is not changed here.
        this.isNavigationBarVisible = false;
        this.isStatusBarVisible = false;
        setPaddingPolicy(-1); //отсупы
        root.requestApplyInsets();
    }

    /**
     * Uses ViewCompat so start and end follow the view's layout direction on every API level.
     */
    private static void setPaddingRelativeSafe(@NonNull View v, int start, int top, int end, int bottom) {
        ViewCompat.setPaddingRelative(v, start, top, end, bottom);
    }

    /** Возврат из иммерсии. */
    public void exitImmersive() {
        final Window window = this.getWindow();
        if (window == null) return;
        // Unlike the other methods, this controller is bound to the decor view, and insets are
        // requested on the decor view too.
        View rootView = window.getDecorView();
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, rootView);
        if (controller != null) {
            controller.show(
                    WindowInsetsCompat.Type.statusBars() |
                            WindowInsetsCompat.Type.navigationBars());
        }
        // With both bars shown, the derived policy is PAD_SYSTEM_BARS if the toolbar is visible
        // and PAD_NAV_ONLY if it is not.
        this.isNavigationBarVisible = true;
        this.isStatusBarVisible = true;
        setPaddingPolicy(-1); //отсупы
        rootView.requestApplyInsets();  // Принудительно применяем инсеты заново
    }

    /**
     * -1 means derive the policy from the flags; the order matters: the navigation bar is checked
     * before the status bar, so status and navigation bar shown without the toolbar give
     * PAD_NAV_ONLY, and only the status bar gives PAD_STATUS_ONLY.
     */
    private void setPaddingPolicy(int policy) {
        if (policy != -1) this.paddingPolicy = policy;
        else if (this.isStatusBarVisible && this.isActionBarVisible && this.isNavigationBarVisible) this.paddingPolicy = PAD_SYSTEM_BARS;
        else if (this.isNavigationBarVisible) this.paddingPolicy = PAD_NAV_ONLY;
        else if (this.isStatusBarVisible) this.paddingPolicy = PAD_STATUS_ONLY;
        else this.paddingPolicy = PAD_NONE;
    }

    /** Универсальное применение комбинации ACTION_BAR | NAVIGATION_BAR | STATUS_BAR. */
    public void applyScreenMode(int screenMode) {
        // Each flag is one bit of the mask, e.g. 5 sets the toolbar and status bar flags and
        // clears the navigation bar flag.
        this.isActionBarVisible = (screenMode & DisplayUIHelper.ACTION_BAR) != 0;
        this.isNavigationBarVisible = (screenMode & DisplayUIHelper.NAVIGATION_BAR) != 0;
        this.isStatusBarVisible = (screenMode & DisplayUIHelper.STATUS_BAR) != 0;
        // screenMode 0 hides everything: the action bar, then both system bars through
        // enterImmersive.
        if (screenMode == 0) {
            // isFullScreen is set here; the other path leaves it to forceUILayout, which derives
            // it from the three flags.
            this.isFullScreen = true;
            this.hideActionBar(false);
            this.enterImmersive();
            return;
        }
        // Показ / скрытие ActionBar и StatusBar
        if (this.isActionBarVisible)  this.showActionBar(false);
        else this.hideActionBar(false);
        if (this.isStatusBarVisible) this.showStatusBar(false);
        else this.hideStatusBar(false);

        // Навигационная полоса
        if (this.isNavigationBarVisible) this.showNavigationBar(false);
        else this.hideNavigationBar(false);
        // The show and hide calls above pass false so the layout is redone once here instead of
        // after each call.
        forceUILayout();
        root.requestApplyInsets();
    }

    /** Повторно применить текущее состояние UI. */
    public void reapplyScreenMode() {
        // In full screen only the immersive path runs, so the stored toolbar flag is not
        // reapplied.
        if (this.isFullScreen) {
            this.enterImmersive();
            return;
        }
        // Replays the stored flags, e.g. after restoreFromBundle, without reading a screenMode
        // mask.
        if (this.isActionBarVisible)  this.showActionBar(false);
        else this.hideActionBar(false);
        if (this.isStatusBarVisible)  this.showStatusBar(false);
        else this.hideStatusBar(false);

        if (this.isNavigationBarVisible) this.showNavigationBar(false);
        else this.hideNavigationBar(false);
        forceUILayout();
        if (isFullScreen) this.enterImmersive();
        root.requestApplyInsets();
    }

    /** Выключение иммерсивного режима. */
    public void turnOffImmersiveMode() {
        // Guarded by isFullScreen, so repeated calls do nothing; the toolbar's visibility is not
        // changed here.
        if (!this.isFullScreen) return;
        this.isFullScreen = false;
        this.exitImmersive();
    }

    /** Включение иммерсивного режима. */
    public void turnOnImmersiveMode() {
        if (this.isFullScreen) return;
        this.isFullScreen = true;
        this.enterImmersive();
    }

    /**
     * Any non-zero value turns FLAG_LAYOUT_NO_LIMITS on and 0 turns it off; an exception goes to
     * Log.Log with its text instead of being thrown.
     */
    public void setUILimitsMode(int enable) {
        try {
            setLayoutNoLimits(enable != 0);
        } catch (Exception e) {
            Log.Log("Error "+e.toString());
        }
    }

    private void setLayoutNoLimits(boolean enable) {
        // Получаем текущее окно
        final Window window = getWindow();
        if (window == null) return;
        // FLAG_LAYOUT_NO_LIMITS — разрешает окну быть нарисованным за границами экрана и под
        // системными элементами, что позволяет задействовать весь экран.
        if (enable) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        // Выключить (вернуть обычное поведение):
        else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Returns the theme's actionBarSize in pixels, or the toolbar's minimum height when the
     * attribute does not resolve.
     */
    int getActionBarSize() {
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize,
                tv,
                true))
            return TypedValue.complexToDimensionPixelSize(tv.data,
                    getActivity().getResources().getDisplayMetrics());
        return toolbar.getMinimumHeight();
    }

    /** Показать ActionBar (через свой Toolbar). */
    public void showActionBar(boolean reapply) {
        // The flag changes only when a toolbar exists; GONE takes the toolbar out of the layout so
        // the container takes its space.
        if (toolbar != null) {
            this.toolbar.setVisibility(View.VISIBLE);
            this.isActionBarVisible = true;
        }
        // Pass true to recompute padding and isFullScreen at once; pass false when several changes
        // are batched, as applyScreenMode does.
        if (reapply) forceUILayout();
    }
    /** Скрыть ActionBar. */
    public void hideActionBar(boolean reapply) {
        if (toolbar != null) {
            this.toolbar.setVisibility(View.GONE);
            this.isActionBarVisible = false;
        }
        if (reapply) forceUILayout();
    }

    public void setActionBarTitle(String title) {
        if (toolbar != null) {
            this.toolbar.setTitle(title);
            // The stored title is refreshed so hiding and showing the title again restores this
            // new text.
            this.titleBar = this.toolbar.getTitle();
        }

    }

    public void setDisplayLogo(int show) {
        final ActionBar ab = getSupportActionBar();
        if (ab == null) return;
        // Zero or a negative value turns off both the logo and the home area.
        if (show <= 0) {
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
            return;
        }
        int logoId = resolveDrawableId(this.LogoActionBar);
        // If LogoActionBar does not resolve, nothing is enabled and the current logo settings
        // stay.
        if (logoId != 0) {
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setLogo(logoId);
        }
    }


    public void setDisplayHomeUp(int home) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) return;

        // Any non-zero value enables the home/up button; a custom indicator is set only when
        // HomeActionBar names a drawable that exists.
        boolean flag = (home != 0);

            ab.setHomeButtonEnabled(flag);
            ab.setDisplayHomeAsUpEnabled(flag);
            if (flag && this.HomeActionBar != null) {
                int iconResId = getDrawableId(this.HomeActionBar);
                if (iconResId != 0)
                    ab.setHomeAsUpIndicator(iconResId);
            }
    }

    private void updateActionBarColor () {
        if (this.toolbar != null) this.toolbar.setBackgroundColor(this.colorActionBar);
    }

    /** Задать цвета через Toolbar напрямую. */
    public void setActionBarColors(int colorBg, int colorFg) {
        // ORing with 0xFF000000 forces full opacity, e.g. 0x336699 and 0x80336699 both become
        // 0xFF336699.
        this.colorActionBar = 0xFF000000 | colorBg;
        this.colorActionText = 0xFF000000 | colorFg;
        updateActionBarColor();
        // Passes the raw value; setActionBarTextColor applies the same opacity mask again, so the
        // result is unchanged.
        setActionBarTextColor(colorFg);
    }

    public void setActionBarColor(int colorBg) {
        this.colorActionBar = 0xFF000000 | colorBg;
        updateActionBarColor();
    }

    public void setActionBarTextColor(int colorFg) {
        this.colorActionText = 0xFF000000 | colorFg;
        if (this.toolbar != null) this.toolbar.setTitleTextColor(this.colorActionText);
    }

    /** Показать/скрыть заголовок в тулбаре. */
    public void setActionBarShowTitle(boolean show) {
        // Clearing sets a null title; the cached titleBar is kept for when the title is shown
        // again.
        if (toolbar != null) toolbar.setTitle(show ? titleBar : null);
    }

    /** Показать/скрыть логотип в тулбаре. */
    public void setActionBarShowLogo(boolean show) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) return;

        // The logo and home area are toggled even when the drawable does not resolve; only setLogo
        // waits for a valid id.
        int logoId = resolveDrawableId(this.LogoActionBar);
        ab.setDisplayUseLogoEnabled(show);
        ab.setDisplayShowHomeEnabled(show);

        if (show && logoId != 0) ab.setLogo(logoId);
    }

    /**
     * Turns the home area, the up arrow and home-button clicks on or off together.
     */
    public void setActionBarHomeEnabled(boolean enable) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(enable);
            ab.setDisplayHomeAsUpEnabled(enable);
            ab.setHomeButtonEnabled(enable);
        }
    }


    /**
     * Limits a channel to 0..255 so it fits the 8 alpha bits.
     */
    private static int clamp8(int v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }

    /** Подменяет альфу в Color, оставляя RGB. */
    private static int forceAlpha(int color, int alpha) {
        // Example: forceAlpha(0x12336699, 300) clamps alpha to 255 and gives 0xFF336699, while
        // alpha -5 gives 0x00336699, which is fully transparent.
        int a = clamp8(alpha);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    public void setStatusBarColor(int rgb, int alpha) {
        Window w = getWindow();
        if (w == null) return;
        // colorStatusBar is not updated, so a later applyUiMode with edge-to-edge off paints the
        // bar with colorStatusBar again.
        // The method is looked up by reflection, and any failure is swallowed, so an unsupported
        // call leaves the bar unchanged without notice.
        try {
            Method m = Window.class.getMethod("setStatusBarColor", int.class);
            m.invoke(w, forceAlpha(rgb, alpha));
        } catch (Throwable ignore) {
        }
    }

    /**
     * Показать системный статус бар.
     */
    public void showStatusBar(boolean reapply) {
        // Returns early without changing the flag when the window is gone; root must exist for the
        // inset request.
        final Window window = this.getWindow();
        if (window == null) return;
        WindowInsetsControllerCompat controller = this.getWindowInsetsController();
        if (controller != null) {
            controller.show(WindowInsetsCompat.Type.statusBars());
        }
        // The flag feeds setPaddingPolicy, which runs only through forceUILayout, applyUiMode or
        // the immersive methods.
        this.isStatusBarVisible = true;
        root.requestApplyInsets();

        if (reapply) forceUILayout();
    }

    /**
     * Скрыть системный статус бар.
     */
    public void hideStatusBar(boolean reapply) {
        final Window window = this.getWindow();
        if (window == null) return;
        WindowInsetsControllerCompat controller = this.getWindowInsetsController();
        if (controller != null) {
            // Полностью убрать верхний бар (STATUS_BARS):
            controller.hide(WindowInsetsCompat.Type.statusBars());
        }
        // Once the bar is hidden its inset usually drops to 0, so the next pass removes the top
        // padding.
        this.isStatusBarVisible = false;
        root.requestApplyInsets();
        if (reapply) forceUILayout();
    }

    public void showNavigationBar(boolean reapply) {
        final Window window = this.getWindow();
        if (window == null) return;
        WindowInsetsControllerCompat controller = this.getWindowInsetsController();
        if (controller != null) {
            controller.show(WindowInsetsCompat.Type.navigationBars());
        }
        // Same pattern as the status bar methods, acting on navigation bar insets and the
        // container's bottom padding.
        this.isNavigationBarVisible = true;
        root.requestApplyInsets();
        if (reapply) forceUILayout();
    }

    public void hideNavigationBar(boolean reapply) {
        final Window window = this.getWindow();
        if (window == null) return;
        WindowInsetsControllerCompat controller = this.getWindowInsetsController();

        if (controller != null) {
            controller.hide(WindowInsetsCompat.Type.navigationBars());
        }
        this.isNavigationBarVisible = false;
        root.requestApplyInsets();
        if (reapply) forceUILayout();
    }

    /**
     * True only when a support action bar exists and reports itself showing.
     */
    private boolean isActionBarCurrentlyVisible() {
        ActionBar ab = getSupportActionBar();
        return ab != null && ab.isShowing();
    }

    /**
     * Инвалидация и перекладка окна.
     */
    public void forceUILayout() {
        // Recomputes the policy first so the inset pass requested next uses it.
        View decorView = getDecorView();
        setPaddingPolicy(-1); //отсупы
        if (decorView != null) {
            // Inset and redraw requests are made only while a decor view exists.
            root.requestApplyInsets(); //это пересчитает отступы через наш listener
            decorView.invalidate();
        }
        // isFullScreen becomes true only when toolbar, status bar and navigation bar are all
        // hidden.
        isFullScreen = !isNavigationBarVisible && !isStatusBarVisible && !isActionBarVisible;
    }

    // ----------------------- helpers -----------------------

    @Nullable
    private ActionBar getSupportActionBar() {
        // Returns null when the activity has been collected.
        AppCompatActivity activity = getActivity();
        return activity != null ? activity.getSupportActionBar() : null;
    }

    @Nullable
    private Window getWindow() {
        // Each helper below passes null on when the step before it gives null.
        AppCompatActivity activity = getActivity();
        return activity != null ? activity.getWindow() : null;
    }

    @Nullable
    private View getDecorView() {
        Window window = getWindow();
        return window != null ? window.getDecorView() : null;
    }

    @Nullable
    private AppCompatActivity getActivity() {
        // Null once the activity has been garbage collected.
        return activityRef.get();
    }

    /**
     * Takes a bare drawable name in the app package and returns 0 when the name is null or not
     * found.
     */
    private int getDrawableId(@Nullable String resName) {
        AppCompatActivity activity = getActivity();
        if (activity == null || resName == null) return 0;
        return activity.getResources().getIdentifier(resName, "drawable", activity.getPackageName());
    }

    /** Получить прямоугольник выреза дисплея (если поддерживается). */
    public Rect getDisplayCutoutRect() {
        // The Rect holds inset thicknesses per side, not screen coordinates; e.g. a 90px top
        // cutout gives Rect(0, 90, 0, 0), and no cutout gives an empty Rect.
        Rect rect = new Rect();
        Insets cutoutInsets = getDisplayCutoutInsets();
        if (cutoutInsets == null) return rect;
        rect.set(cutoutInsets.left, cutoutInsets.top, cutoutInsets.right, cutoutInsets.bottom);
        return rect;
    }

    /**
     * Returns Insets.NONE instead of null whenever the activity, window, decor view or root insets
     * are missing, for example before the decor view is attached.
     */
    @NonNull
    public Insets getDisplayCutoutInsets() {
        final AppCompatActivity activity = getActivity();
        if (activity == null) {
            return Insets.NONE;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return Insets.NONE;
        }

        final View view = window.getDecorView();
        if (view == null) {
            return Insets.NONE;
        }
        // Reads the insets last sent to the decor view; changes requested since then show up only
        // after the next inset pass.
        final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets == null) {
            return Insets.NONE;
        }
        return insets.getInsets(WindowInsetsCompat.Type.displayCutout());
    }

    /**
     * Возвращает инсеты системной полосы навигации.
     */
    @NonNull
    public Insets getNavigationBarInsets() {
        // Same null chain as getDisplayCutoutInsets, giving Insets.NONE when any step is missing;
        // a hidden bar usually reports 0.
        final AppCompatActivity activity = getActivity();
        if (activity == null) {
            return Insets.NONE;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return Insets.NONE;
        }
        final View view = window.getDecorView();
        if (view == null) {
            return Insets.NONE;
        }
        final WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(view);
        if (wi == null) return Insets.NONE;
        return wi.getInsets(WindowInsetsCompat.Type.navigationBars());
    }

    /**
     * Same null chain, for status bar insets.
     */
    @NonNull
    public Insets getStatusBarInsets() {
        final AppCompatActivity activity = getActivity();
        if (activity == null) {
            return Insets.NONE;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return Insets.NONE;
        }
        final View view = window.getDecorView();
        if (view == null) {
            return Insets.NONE;
        }
        final WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(view);
        if (wi == null) return Insets.NONE;
        return wi.getInsets(WindowInsetsCompat.Type.statusBars());
    }


    /**
     * Returns 0 for a null or empty name, an unknown drawable, or an exception.
     */
    public int resolveDrawableId(@Nullable String logoRes) {
        final AppCompatActivity activity = getActivity();
        if (activity == null || logoRes == null || logoRes.isEmpty()) return 0;

        try {
            String pkg;
            String name;

            // Framework drawables: "android.R.drawable.ic_menu_add" looks up ic_menu_add in
            // package "android".
            if (logoRes.startsWith("android.R.drawable.")
                    || logoRes.startsWith("android.drawable.")) {

                pkg  = "android"; // стоковые
                // Only the text after the last dot is kept, so the prefix is dropped.
                name = logoRes.substring(logoRes.lastIndexOf('.') + 1);

            } else if (logoRes.startsWith("R.drawable.")
                    || logoRes.startsWith("drawable.")) {

                // App drawables: "R.drawable.logo" and "drawable.logo" both look up logo in the
                // app package.
                pkg  = activity.getPackageName(); // резидентные
                name = logoRes.substring(logoRes.lastIndexOf('.') + 1);

            } else {
                // Просто имя ресурса (картинка приложения)
                name = logoRes;
                // A bare name such as "logo" is looked up in the app package unchanged.
                pkg  = activity.getPackageName();
            }

            int id = activity.getResources()
                    .getIdentifier(name, "drawable", pkg);

            return id;

        } catch (Exception e) {
            // The error text is passed to Log.Log and 0 is returned, so callers treat it like a
            // missing drawable.
            Log.Log("resolveDrawableId error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Resets actionBarHeight to 0 first, so it stays 0 when the activity is gone or the attribute
     * does not resolve; the attribute id comes from MMFRuntime.getResIdByName.
     */
    private int getActionBarHeight() {
        final AppCompatActivity act = getActivity();
        actionBarHeight = 0;
        if (act == null) return actionBarHeight;
        TypedValue tv = new TypedValue();
        if (act.getTheme().resolveAttribute(
                MMFRuntime.getResIdByName(MMFRuntime.inst, "actionBarSize", "attr"),
                tv,
                true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data,
                    act.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    // --- ключи для Bundle ---
    private static final String K_TOOLBAR = "ui_toolbar_visible";
    /**
     * The key strings must stay the same between saveToBundle and restoreFromBundle, or restored
     * values fall back to their defaults.
     */
    private static final String K_STATUS  = "ui_status_hidden";
    private static final String K_NAV     = "ui_nav_hidden";
    private static final String K_E2E     = "ui_edge_to_edge";
    private static final String K_CUTOUT  = "ui_cutout_short_edges";

    /** Сохранить текущий UI в Bundle. Вызовите из onSaveInstanceState(...) */
    public void saveToBundle(@NonNull Bundle outState) {
        // Stores the current visibility flags as booleans and the cutout mode as its int value 0
        // to 3.
        outState.putBoolean(K_TOOLBAR, this.isActionBarVisible);
        outState.putBoolean(K_STATUS,  this.isStatusBarVisible);
        outState.putBoolean(K_NAV,     this.isNavigationBarVisible);
        outState.putBoolean(K_E2E,     this.isEdgeToEdge);
        outState.putInt(K_CUTOUT, this.cutoutMode);
    }

    /** Восстановить UI из Bundle. Вызовите из onCreate(...)/onRestoreInstanceState(...) */
    public void restoreFromBundle(@NonNull AppCompatActivity activity, @Nullable Bundle in) {
        // A null Bundle, as on a first launch, leaves the current state untouched.
        if (in == null) return;

        // Missing keys read as false and 0, so the bars count as hidden and the cutout mode as
        // CUTOUT_DEFAULT.
        this.isActionBarVisible = in.getBoolean(K_TOOLBAR, false);
        this.isStatusBarVisible = in.getBoolean(K_STATUS,  false);
        this.isNavigationBarVisible = in.getBoolean(K_NAV,     false);
        this.isEdgeToEdge = in.getBoolean(K_E2E,     false);
        this.cutoutMode = in.getInt(K_CUTOUT, 0);
        // Only the visibility is reapplied here; the restored edge-to-edge and cutout values reach
        // the window on the next applyUiMode, setEdgeToEdge or setDisplayCutouts call.
        this.reapplyScreenMode();
    }

    public void setEdgeToEdge(int mode) {
        // 1 turns edge-to-edge on and 2 turns it off; any other value keeps the current setting
        // and only reapplies it.
        if (mode == 1)
            this.isEdgeToEdge = true;
        else if (mode == 2)
            this.isEdgeToEdge = false;
        applyUiMode(
                this.isEdgeToEdge,
                this.cutoutMode, this.paddingPolicy);
        // Asks again for insets after applyUiMode has already asked, so the listener runs with the
        // new flags.
        root.requestApplyInsets();
    }

    public void setDisplayCutouts(int mode) {
        // No range check: a mode outside 0 to 3 is stored but leaves the window's cutout mode as
        // it was, and any mode affects the window only while edge-to-edge is on.
        this.cutoutMode = mode;
        applyUiMode(
                this.isEdgeToEdge,
                this.cutoutMode, this.paddingPolicy);
    }

    private void reportSizes(AppCompatActivity act, String tag) {
        // Requests a layout, then reads the sizes 50 ms later, once that layout has had time to
        // run, and shows them in a short Toast.
        root.requestLayout();
        root.postDelayed(() -> {
            int cw = container.getWidth();
            int ch = container.getHeight();
            int mw = mainView.getWidth();
            int mh = mainView.getHeight();
            // Example message: "tag. container=1080x2190, mainView=1080x2190".
            String msg = tag + ". container=" + cw + "x" + ch + ", mainView=" + mw + "x" + mh;
            Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
        }, 50);
    }

}
