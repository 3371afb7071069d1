/*
 * Full-screen overlay shown while the app opens, with an icon, a title, a status line, a spinner
 * and a retry button. Every state method goes through show, which stops any fade and restores full
 * opacity, so a state change after dismiss brings the panel straight back. dismiss fades it out
 * and removes it from layout only when the fade ends. The retry button only runs the given action;
 * the caller decides what happens next and which state to show.
 */
package xyz.telsalio.tongpin;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class LoadingPanel extends FrameLayout {
    /**
     * Text that connecting shows; the two-argument constructor supplies a default.
     */
    private final String openingText;
    private final TextView status;
    private final ProgressBar progress;
    private final Button retry;

    LoadingPanel(Activity activity, Runnable retryAction) {
        this(activity, "正在打开同频…", retryAction);
    }

    LoadingPanel(Activity activity, String openingText, Runnable retryAction) {
        super(activity);
        this.openingText = openingText;
        setBackgroundColor(ShellUi.ROOM_SURFACE);
        // A clickable overlay takes the taps itself, so views underneath do not receive them while
        // it is visible.
        setClickable(true);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int pad = ShellUi.dp(activity, 24);
        content.setPadding(pad, pad, pad, pad);
        // The column fills the width, wraps its height and sits centred.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.ic_tongpin);
        int iconSize = ShellUi.dp(activity, 46);
        content.addView(icon, new LinearLayout.LayoutParams(
                iconSize, iconSize));
        TextView title = new TextView(activity);
        title.setText("同频");
        title.setTextSize(22);
        title.setTextColor(ShellUi.INK);
        title.setTypeface(Typeface.DEFAULT,
                Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = ShellUi.dp(activity, 12);
        content.addView(title, titleParams);
        status = new TextView(activity);
        status.setTextColor(0xff53634f);
        status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        // A polite live region lets screen readers announce each new status text without cutting
        // off current speech.
        status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = ShellUi.dp(activity, 8);
        content.addView(status, statusParams);

        progress = new ProgressBar(activity);
        progress.setIndeterminateTintList(
                ColorStateList.valueOf(0xff45684b));
        // The spinner is hidden from accessibility because the status text already describes the
        // state.
        progress.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int progressSize = ShellUi.dp(activity, 26);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                progressSize, progressSize);
        progressParams.topMargin = ShellUi.dp(activity, 16);
        content.addView(progress, progressParams);
        retry = new Button(activity);
        retry.setText("重试");
        retry.setAllCaps(false);
        // Each tap runs retryAction again; the panel itself stays in its current state.
        retry.setOnClickListener(ignored -> retryAction.run());
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, ShellUi.dp(activity, 48));
        retryParams.topMargin = ShellUi.dp(activity, 12);
        content.addView(retry, retryParams);
        // The panel starts visible in the opening state, with the spinner and no retry button.
        connecting();
    }

    void connecting() {
        show(openingText, true, false);
    }

    /**
     * The phase text is shown unchanged, with the spinner and without retry.
     */
    void updating(String phase) {
        show(phase, true, false);
    }

    void dismiss() {
        // The panel stays visible and keeps taking taps during the 180 ms fade. The end action
        // runs only if the fade finishes, so a show call made during it keeps the panel on screen.
        animate().alpha(0f).setDuration(180)
                .withEndAction(() -> setVisibility(GONE)).start();
    }

    void waiting() {
        // Keeps the spinner and adds retry, so the user can wait longer or start again.
        show("连接用时较长，可以继续等待或重试。", true, true);
    }

    void failed(String message) {
        // The spinner is dropped, leaving only the message and the retry button.
        show(message, false, true);
    }

    private void show(String message, boolean spinner, boolean showRetry) {
        // Cancelling first stops a running fade from lowering alpha further or hiding the panel
        // after this call.
        animate().cancel();
        setAlpha(1f);
        status.setText(message);
        progress.setVisibility(spinner ? VISIBLE : GONE);
        retry.setVisibility(showRetry ? VISIBLE : GONE);
        setVisibility(VISIBLE);
    }
}
