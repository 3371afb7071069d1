/*
 * Builds the activity's window layouts and tunes its system bars and embedded browser. The
 * constructor sets up a screen with a header holding a title and one action button, a divider, and
 * a container that fills the remaining height. mainSurface instead makes the window draw edge to
 * edge and returns a full-screen container. That container pads itself only at the sides and for
 * the keyboard, and reports top and bottom inset sizes to a VerticalInsets callback. Static
 * helpers hide the navigation bar, switch bar icons between light and dark, create a configured
 * WebView inside a container, and convert dp values to pixels.
 */
package xyz.telsalio.tongpin;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ShellUi {
    /**
     * mainSurface calls this on every inset dispatch. It passes the top inset in pixels as
     * topPx, and the bottom bar inset as bottomPx, or 0 while the keyboard is up.
     */
    interface VerticalInsets { void changed(int topPx, int bottomPx); }

    static final int PAPER = 0xfff6f5f0;
    static final int ROOM_SURFACE = 0xfffafbf7;
    static final int INK = 0xff222b27;
    private static final int ACCENT = 0xffa93c21;

    final Button action;
    final FrameLayout browser;

    ShellUi(Activity activity, String title, String actionLabel) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(PAPER);
        // On API 35 and up the root pads itself by the system bars, cutout and keyboard, so the
        // header and browser stay clear of them. Below that the window keeps its default fitting
        // and only the bar colours are set to match the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                int systemMask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime();
                Insets system = insets.getInsets(systemMask);
                view.setPadding(system.left, system.top, system.right, system.bottom);
                // Returning CONSUMED stops the header and browser from applying the same insets a
                // second time on top of the root's padding.
                return WindowInsets.CONSUMED;
            });
        } else {
            activity.getWindow().setStatusBarColor(PAPER);
            activity.getWindow().setNavigationBarColor(PAPER);
        }

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(activity, 16), 0, dp(activity, 8), 0);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(INK);
        titleView.setTextSize(16);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Width 0 with weight 1 gives the title all the width the action button leaves, pushing
        // the button to the right edge.
        header.addView(titleView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        action = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        action.setAllCaps(false);
        action.setText(actionLabel);
        action.setTextColor(ACCENT);
        action.setMinHeight(dp(activity, 48));
        action.setBackgroundTintList(
                ColorStateList.valueOf(0xfff8dfd5));
        // The button is fixed at 48dp tall inside the 52dp header, and gravity centres it
        // vertically.
        header.addView(action, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 48)));

        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52)));

        View divider = new FrameLayout(activity);
        divider.setBackgroundColor(0xffe5ded4);
        root.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1)));

        browser = new FrameLayout(activity);
        // Height 0 with weight 1 gives the browser container everything left after the 52dp header
        // and the 1dp divider.
        root.addView(browser, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // This replaces any earlier content view. Callers reach the button and the container
        // through the final fields action and browser.
        activity.setContentView(root);
    }

    static FrameLayout mainSurface(final Activity activity, final VerticalInsets insets) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        // SHORT_EDGES lets content extend into a cutout on the short screen edges, so the cutout
        // appears in the insets the listener below receives.
        attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setNavigationBarDividerColor(Color.TRANSPARENT);
        // Turning contrast enforcement off keeps the system from drawing a scrim over the
        // transparent bars on API 29 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        // With ADJUST_RESIZE the keyboard arrives as an inset, which the listener turns into
        // bottom padding.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final FrameLayout surface = new FrameLayout(activity);
        surface.setBackgroundColor(ROOM_SURFACE);
        surface.setOnApplyWindowInsetsListener((view, rawInsets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int barTypes = WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout();
                // Reading these insets while ignoring visibility keeps the sizes fixed when the
                // hidden navigation bar is swiped in and out.
                Insets bars = rawInsets.getInsetsIgnoringVisibility(barTypes);
                Insets ime = rawInsets.getInsets(WindowInsets.Type.ime());
                // Top padding stays 0 because the top inset is handed to the callback rather than
                // applied here. Bottom padding is only the keyboard height.
                view.setPadding(bars.left, 0, bars.right, ime.bottom);
                // Example: with the keyboard at 800px, the padding bottom is 800 and the guard is
                // 0. With no keyboard and a 48px bottom bar, the padding bottom is 0 and the guard
                // is 48.
                insets.changed(bars.top, ime.bottom == 0 ? bars.bottom : 0);
                return WindowInsets.CONSUMED;
            }
            DisplayCutout cutout = rawInsets.getDisplayCutout();
            int windowBottom = rawInsets.getSystemWindowInsetBottom();
            // On older APIs the keyboard is inferred from the system-window bottom exceeding the
            // stable bottom. Example: stable 48 and window 900 means the keyboard is visible, so
            // the padding bottom is 900 and the bottom reported is 0.
            boolean inputVisible = windowBottom > rawInsets.getStableInsetBottom();
            view.setPadding(
                    Math.max(rawInsets.getStableInsetLeft(),
                            cutout == null ? 0 : cutout.getSafeInsetLeft()), 0,
                    Math.max(rawInsets.getStableInsetRight(),
                            cutout == null ? 0 : cutout.getSafeInsetRight()),
                    inputVisible ? windowBottom : 0);
            int top = Math.max(rawInsets.getStableInsetTop(),
                    cutout == null ? 0 : cutout.getSafeInsetTop());
            int bottom = inputVisible ? 0 : Math.max(rawInsets.getStableInsetBottom(),
                    cutout == null ? 0 : cutout.getSafeInsetBottom());
            insets.changed(top, bottom);
            // Consuming both kinds of inset keeps descendants from padding for them again.
            return rawInsets.consumeSystemWindowInsets().consumeDisplayCutout();
        });
        activity.setContentView(surface);
        // This runs after setContentView so the decor view exists when its flags or insets
        // controller are used.
        hideMainNavigation(window);
        return surface;
    }

    /**
     * Hides only the navigation bar and leaves the status bar alone. On API 30 and up a swipe
     * brings it back temporarily. The legacy path uses IMMERSIVE_STICKY for the same effect.
     */
    static void hideMainNavigation(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.navigationBars());
            }
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * dark true clears the light-bar flags so icons draw light for a dark background. dark false
     * sets them.
     */
    static void setPlayerBarAppearance(Window window, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int lightMask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // Passing lightMask as the mask limits the change to these two appearance flags
                // and leaves any others as they are.
                controller.setSystemBarsAppearance(dark ? 0 : lightMask, lightMask);
            }
        } else {
            View decor = window.getDecorView();
            int lightMask = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            // Both light flags are cleared before the OR, so repeated calls switch cleanly in
            // either direction without touching other visibility flags.
            decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~lightMask)
                    | (dark ? 0 : lightMask));
        }
    }

    /**
     * Creates a WebView with the container's context and adds it to the container at full size.
     * JavaScript and DOM storage are on; file and content access, mixed content, automatic popups
     * and multiple windows are off. Media waits for a user gesture.
     */
    static WebView newBrowser(FrameLayout container) {
        WebView.setWebContentsDebuggingEnabled(false);
        WebView web = new WebView(container.getContext());
        web.setBackgroundColor(Color.WHITE);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        // Third-party cookies are refused for this WebView only, through the process-wide
        // CookieManager.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        container.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return web;
    }

    static int dp(Activity activity, int value) {
        // Rounds to the nearest pixel. Example: 52dp at density 2.75 gives 143px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
