/*
 * Builds the dark-themed Android views for the panel: a shared colour palette, buttons, labels,
 * menu tiles, glow wrappers and gradients, with every size converted through dp.
 * createSettingsDialog stacks a header, a simple/advanced toggle, an account button, grouped
 * section rows and listener-supplied views into a PanelDialog. PanelDialog shows that stack in a
 * scroll view and can lay a full-size panel over it, which the back button removes again. Language
 * and voltage display are read from the "telmevio" preferences, and the language dialog writes
 * app_lang and then recreates the activity. The header's update button runs its glow animation and
 * a five-minute offer check only while it is attached and its window has focus; the notification
 * icon follows the "alerts" preference.
 */
package net.telmevio.panel;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

final class PanelViews {
    /**
     * Shared palette as opaque ARGB ints: deep is the darkest backdrop and the text colour on
     * primary buttons, surface fills cards, border outlines cards and secondary buttons, text and
     * textMuted are the two label colours, and accent fills primary buttons and tints highlights.
     */
    static final int colorDeep = 0xFF0C1015;
    static final int colorSurface = 0xFF151B23;
    static final int colorBorder = 0xFF28323E;
    static final int colorText = 0xFFEDF2F7;
    static final int colorTextMuted = 0xFF92A0B2;
    static final int colorAccent = 0xFF78DFBA;
    static final int colorAlt = 0xFFEDBD72;

    /**
     * Callbacks from the settings dialog: onModeSelected gets true for the advanced rig view after
     * the dialog has been closed, and attachContent may add views to the dialog body, above its
     * Close button, and keep the close runnable.
     */
    interface ModeListener {
        void onModeSelected(boolean advanced);

        void attachContent(LinearLayout content, Runnable close);
    }

    /**
     * primary selects the filled accent style. The button spans the parent's width with 12dp above
     * it.
     */
    static Button createButton(Activity activity, String text, boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        styleActionButton(activity, button, primary);
        // These params only take effect when the button is added without params of its own; the
        // settings mode row passes weighted params to addView, which replace them and drop the
        // 12dp top margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, 12);
        button.setLayoutParams(params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    static void showLanguageDialog(Activity activity) {
        // values and labels are parallel arrays, so the picked index selects both the label shown
        // and the code stored; the last entry stores "panel" under the automatic-language label.
        SharedPreferences prefs = activity.getSharedPreferences("telmevio", Activity.MODE_PRIVATE);
        String[] values = {"en", "ru", "de", "es", "pt", "zh", "panel"};
        String current = prefs.getString("app_lang", "en");
        String auto = activity.getString(R.string.lang_auto);
        String[] labels = {"English", "Русский", "Deutsch", "Español", "Português", "中文", auto};
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.menu_lang))
                .setSingleChoiceItems(labels, Math.max(0, Arrays.asList(values).indexOf(current)), (dialog, which) -> {
                    dialog.dismiss();
                    // The choice is written with apply() before recreate(), so the rebuilt
                    // activity reads the new app_lang when it lays out its text.
                    prefs.edit().putString("app_lang", values[which]).apply();
                    activity.recreate();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    static LinearLayout createPaddedLayout(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 24));
        return layout;
    }

    /**
     * Passes panelButtons true, so the header row gets notification, language and update icon
     * buttons after the 24sp title.
     */
    static void addSettingsHeader(Activity activity, LinearLayout layout, boolean ru, Runnable close) {
        addHeaderRow(activity, layout, LocaleHelper.translate("Settings", "Настройки"), close, true, ru);
    }

    /**
     * Builds the settings body in a fixed order (header, "Rig view" label, mode row, account
     * button, section groups, listener views, Close) and shows it before returning the dialog.
     * Closing goes through dialog::dismiss, and the dialog is created with a no-op dismiss
     * callback.
     */
    static PanelDialog createSettingsDialog(Activity activity, boolean ru,
                                            boolean advanced, ModeListener modeListener,
                                            SectionListener sectionListener,
                                            Runnable showAuthentication) {
        LinearLayout content = createPaddedLayout(activity);
        PanelDialog dialog = new PanelDialog(activity, () -> {});
        Runnable close = dialog::dismiss;

        addSettingsHeader(activity, content, ru, close);
        content.addView(createLabel(activity, LocaleHelper.translate("Rig view", "Вид ригов"), 13, colorTextMuted));
        LinearLayout modeRow = new LinearLayout(activity);
        modeRow.setPadding(dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 4));
        modeRow.setBackground(createCardBackground(activity));
        // Each mode button closes the dialog first and only then reports the chosen mode, so the
        // listener runs with the dialog already dismissed.
        Button simpleMode = createButton(activity, LocaleHelper.translate("Simple", "Простой"), false, () -> {
            close.run();
            modeListener.onModeSelected(false);
        });
        Button advancedMode = createButton(activity, LocaleHelper.translate("Advanced", "Расширенный"), false, () -> {
            close.run();
            modeListener.onModeSelected(true);
        });
        // Width 0 with weight 1 on both buttons splits the row evenly between them inside the
        // rounded card.
        modeRow.addView(simpleMode, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        modeRow.addView(advancedMode, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams modeLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        modeLayout.topMargin = dp(activity, 5);
        modeLayout.bottomMargin = dp(activity, 10);
        content.addView(modeRow, modeLayout);
        // The current rig view is highlighted.
        styleModeButton(activity, simpleMode, !advanced);
        styleModeButton(activity, advancedMode, advanced);
        addAccountRow(activity, content, ru, close, showAuthentication);
        addSectionRows(activity, content, ru, sectionListener);
        // The listener's views go after the section rows and before the Close button, because the
        // Close button is added only after this call returns.
        modeListener.attachContent(content, close);
        content.addView(createButton(activity, LocaleHelper.translate("Close", "Закрыть"), false, close));
        dialog.showContent(content);
        return dialog;
    }

    /**
     * Shows content in a borderless, dimmed dialog inside a rounded card frame. The scroll view
     * wraps its content height, so short content gives a short dialog and long content scrolls.
     */
    static Dialog showScrollableDialog(Activity activity, LinearLayout content) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(false);
        scrollView.addView(content);
        scrollView.setVerticalScrollBarEnabled(false);
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(createCardBackground(activity));
        frame.setClipToOutline(true);
        frame.addView(scrollView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(frame);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.72f);
        // Resize the window when the keyboard is shown.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        // The width is set on the window after show(). Example at density 2.75 on a 1080px-wide
        // screen: margin 88px, cap 1210px, width min(992, 1210) = 992px; on a wide tablet the
        // 440dp cap wins.
        int margin = dp(activity, 32);
        int maxWidth = dp(activity, 440);
        int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - margin, maxWidth);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Dialog with a rounded card container that holds the main scroll view and, at most one at a
     * time, a full-size panel laid over it. Back removes that panel first, and dismissal removes
     * it too.
     */
    static final class PanelDialog extends Dialog {
        private final Activity activity;
        private final FrameLayout container;
        /**
         * Wraps the body passed to showContent; it stays null until showContent runs.
         */
        private ScrollView scrollView;
        /**
         * The panel added by showPanel, or null when none is shown; onClose belongs to it and is
         * run when it is removed.
         */
        private View content;
        private Runnable onClose;

        PanelDialog(Activity activity, Runnable onDismiss) {
            super(activity);
            this.activity = activity;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            container = new FrameLayout(activity);
            container.setBackground(createCardBackground(activity));
            container.setClipToOutline(true);
            setContentView(container);
            Window window = getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.72f);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Dismissing removes any open panel and runs its onClose even when the activity is
            // finishing; only the dialog-level onDismiss is skipped then.
            setOnDismissListener(dialog -> {
                detachContent();
                // Skip the callback once the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) onDismiss.run();
            });
        }

        /**
         * Disables outside-touch cancel, puts the body in a scrollbar-less scroll view inside the
         * card and shows the dialog at up to 440dp wide with wrapped height.
         */
        void showContent(LinearLayout content) {
            setCanceledOnTouchOutside(false);
            scrollView = new ScrollView(activity);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.addView(content);
            container.addView(scrollView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            show();
            resizeWindow(440, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Replaces any current panel, running the old panel's onClose first, then hides the scroll
         * body and lays the new panel over the full container. The window is widened to 560dp and
         * made taller.
         */
        void showPanel(View panel, Runnable onVisibleClose) {
            detachContent();
            if (scrollView != null) scrollView.setVisibility(View.GONE);
            content = panel;
            onClose = onVisibleClose;
            container.addView(panel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (!isShowing()) show();
            // Height leaves 56dp of screen free but is capped at 720dp: at density 2.75 on a
            // 2400px-tall screen, min(2400 - 154, 1980) = 1980px.
            int height = Math.min(
                    activity.getResources().getDisplayMetrics().heightPixels - dp(activity, 56),
                    dp(activity, 720));
            resizeWindow(560, height);
        }

        /**
         * While a panel covers the scroll body, back hides the keyboard, shows the body again,
         * removes the panel (running its onClose) and shrinks the window to 440dp with wrapped
         * height. Without a panel, or with no scroll body, back falls through to the normal dialog
         * handling.
         */
        @Override
        public void onBackPressed() {
            if (content != null && scrollView != null) {
                InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
                if (keyboard != null) {
                    keyboard.hideSoftInputFromWindow(container.getWindowToken(), 0);
                }
                scrollView.setVisibility(View.VISIBLE);
                detachContent();
                resizeWindow(440, ViewGroup.LayoutParams.WRAP_CONTENT);
                return;
            }
            super.onBackPressed();
        }

        /**
         * content and onClose are set together by showPanel, so this removes the view, clears
         * content, runs the callback once and clears it. Calling it again is a no-op.
         */
        private void detachContent() {
            if (content == null) return;
            container.removeView(content);
            content = null;
            onClose.run();
            onClose = null;
        }

        /**
         * maxDp is a cap in dp, and the width is also capped at screen width minus 32dp; height is
         * a pixel value or a LayoutParams constant and is passed through unchanged.
         */
        private void resizeWindow(int maxDp, int height) {
            int margin = dp(activity, 32);
            int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - margin,
                    dp(activity, maxDp));
            getWindow().setLayout(width, height);
        }
    }

    /**
     * Delegates to FleetMonitorJob; the alerts listener in attachUpdateBadge registers on these
     * preferences, not on the "telmevio" file used by the language and voltage methods.
     */
    static SharedPreferences getPrefs(Activity activity) {
        return FleetMonitorJob.getPrefs(activity);
    }

    /** Converts density-independent pixels to pixels using the current display density. */

    static int dp(Activity activity, int value) {
        // Rounds to the nearest pixel: 12dp at density 1.5 is 18px, and 44dp at 2.75 is 121px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Receives the key string of the tapped row, one of the keys listed in addSectionRows.
     */
    interface SectionListener {
        void onSectionSelected(String key);
    }

    /**
     * Each group array holds a translated heading in slot 0 and section keys after it. Each group
     * becomes a muted heading followed by a rounded card with one tappable 46dp-high row per key,
     * showing the key's title and a chevron.
     */
    static void addSectionRows(Activity activity, LinearLayout parent, boolean ru,
                               SectionListener listener) {
        String[][] groups = {
                {LocaleHelper.translate("Management", "Управление"), "general", "license"},
                {LocaleHelper.translate("Hardware", "Оборудование"), "gpu-clocks", "protection", "evidence"},
                {LocaleHelper.translate("Monitoring", "Мониторинг"), "prices", "notify"}
        };
        for (String[] group : groups) {
            TextView heading = createLabel(activity, group[0], 13, colorTextMuted);
            heading.setPadding(0, dp(activity, 14), 0, dp(activity, 6));
            parent.addView(heading);
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(createCardBackground(activity));
            parent.addView(card);
            // The loop starts at 1 because slot 0 is the heading, so the "Hardware" group gives
            // three rows.
            for (int i = 1; i < group.length; i++) {
                String key = group[i];
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(activity, 46));
                row.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
                row.setFocusable(true);
                row.setBackground(new RippleDrawable(
                        ColorStateList.valueOf(0x2278DFBA), null, null));
                // key is a fresh local in each iteration, so each row's lambda reports its own
                // key.
                row.setOnClickListener(view -> listener.onSectionSelected(key));
                row.addView(createLabel(activity, getSectionTitle(key, ru), 16, colorText),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                TextView chevron = createLabel(activity, "›", 20, colorTextMuted);
                chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(chevron);
                card.addView(row);
            }
        }
    }

    /**
     * Maps a section key to its translated title. Any key not listed, including null-free unknown
     * strings, falls to the default "Mining profiles" title, so the method never returns null.
     */
    static String getSectionTitle(String key, boolean ru) {
        switch (key) {
            case "license":
                return LocaleHelper.translate("Balance", "Баланс");
            case "evidence":
                return LocaleHelper.translate("GPU results", "Результаты GPU");
            case "gpu-clocks":
                return LocaleHelper.translate("GPU profiles", "Профили видеокарт");
            case "protection":
                return LocaleHelper.translate("Temperature limits", "Температурные лимиты");
            case "prices":
                return LocaleHelper.translate("Profitability", "Расчёт прибыльности");
            case "notify":
                return LocaleHelper.translate("Rig notifications", "Уведомления ферм");
            case "general":
                return LocaleHelper.translate("TELMEVIO updates", "Обновления TELMEVIO");
            default:
                return LocaleHelper.translate("Mining profiles", "Профили майнинга");
        }
    }

    /**
     * Square icon button, described as "Language / Язык", that opens the language dialog directly.
     */
    static ImageButton createLanguageButton(Activity activity) {
        return createIconButton(activity, R.drawable.ic_language,
                "Language / Язык", () -> showLanguageDialog(activity));
    }

    /**
     * Reads app_lang, and when it is "panel" reads panel_lang instead. An empty result returns
     * fallback, otherwise true only for "ru". For example, app_lang "panel" with no panel_lang
     * returns fallback, and app_lang "de" returns false.
     */
    static boolean isRussianLocale(Activity activity, boolean fallback) {
        SharedPreferences prefs =
                activity.getSharedPreferences("telmevio", Activity.MODE_PRIVATE);
        String lang = prefs.getString("app_lang", "");
        if ("panel".equals(lang)) lang = prefs.getString("panel_lang", "");
        return lang.isEmpty() ? fallback : "ru".equals(lang);
    }

    /**
     * Normalises the stored setting to exactly "offset" or "volts"; a missing value or any other
     * string yields "volts".
     */
    static String getVoltageDisplayMode(Activity activity) {
        return "offset".equals(activity.getSharedPreferences("telmevio", Activity.MODE_PRIVATE)
                .getString("gpu_voltage_display", "volts")) ? "offset" : "volts";
    }

    /**
     * Builds a title row whose label takes the free width. With panelButtons the row is title,
     * notifications, language, update, and the update button gets the badge logic; without them it
     * is title plus a language button that runs before ahead of the dialog.
     */
    private static void addHeaderRow(Activity activity, LinearLayout parent, String title,
                                     Runnable before, boolean panelButtons, boolean ru) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = createLabel(activity, title, 24, colorText);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton notifications = null;
        if (panelButtons) {
            notifications = addIconButton(activity, row, R.drawable.ic_notifications,
                    getSectionTitle("notify", ru),
                    () -> FleetMonitorJob.toggleAlerts(activity));
        }
        ImageButton languageButton = createLanguageButton(activity);
        // Replaces the listener set by createLanguageButton, so in this mode the caller's runnable
        // runs first and the dialog opens after it.
        if (!panelButtons) {
            languageButton.setOnClickListener(view -> {
                before.run();
                showLanguageDialog(activity);
            });
        }
        // The language button gets the 8dp start margin only in panel mode, where it follows the
        // notifications button; otherwise it sits right after the title.
        row.addView(languageButton, iconParams(activity, panelButtons));
        if (panelButtons) {
            ImageButton update = addIconButton(activity, row, R.drawable.ic_app_update,
                    getSectionTitle("general", ru),
                    () -> BaseActivity.checkForUpdates(activity, ru));
            // notifications is non-null here because it was created in the same panelButtons
            // branch.
            attachUpdateBadge(activity, notifications, update, ru);
        }
        parent.addView(row);
    }

    /**
     * 44dp square params, with an 8dp start margin when startMargin is true.
     */
    private static LinearLayout.LayoutParams iconParams(Activity activity, boolean startMargin) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44));
        if (startMargin) params.setMarginStart(dp(activity, 8));
        return params;
    }

    /**
     * Builds a 44dp-style icon button: the icon is centred without padding over a 12dp rounded,
     * bordered fill, with an accent ripple. label becomes the accessibility description.
     */
    static ImageButton createIconButton(Activity activity, int icon, String label,
                                        Runnable action) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(icon);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2278DFBA),
                createRoundedDrawable(activity, 0xFF202934, 12, colorBorder), null));
        button.setContentDescription(label);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private static ImageButton addIconButton(Activity activity, LinearLayout parent, int icon, String label,
                                             Runnable action) {
        ImageButton button = createIconButton(activity, icon, label, action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) button.setTooltipText(label);
        // The title is child 0, so the first icon (the notifications button, added at count 1) has
        // no margin, while the update button, added at count 3, gets the 8dp margin.
        parent.addView(button, iconParams(activity, parent.getChildCount() > 1));
        return button;
    }

    /**
     * Preference key whose changes redraw the notifications icon.
     */
    private static final String ALERTS_KEY = "alerts";

    static boolean isServiceEnabled(Activity activity) {
        return FleetMonitorJob.isAlertingEnabled(activity);
    }

    /**
     * Swaps the icon, accessibility text and tooltip between the enabled and disabled states
     * reported by FleetMonitorJob.isAlertsEnabled.
     */
    private static void updateAlertsIcon(Activity activity, ImageButton button) {
        boolean enabled = FleetMonitorJob.isAlertsEnabled(activity);
        button.setImageResource(enabled
                ? R.drawable.ic_notifications : R.drawable.ic_notifications_off);
        String text = enabled
                ? LocaleHelper.translate("TELMEVIO notifications enabled", "Уведомления TELMEVIO включены")
                : LocaleHelper.translate("TELMEVIO notifications disabled", "Уведомления TELMEVIO отключены");
        button.setContentDescription(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) button.setTooltipText(text);
    }

    /**
     * The animator comes from ValueAnimator.ofInt, so its value is an Integer in 80..230 and maps
     * straight onto the 0..255 drawable alpha.
     */
    private static void applyPulseAlpha(GradientDrawable drawable, ValueAnimator animation) {
        drawable.setAlpha((Integer) animation.getAnimatedValue());
    }

    /**
     * Title row for secondary screens: no panel icons, and the language button runs action before
     * opening the dialog.
     */
    static void addSettingsRow(Activity activity, LinearLayout parent, String title, Runnable action) {
        addHeaderRow(activity, parent, title, action, false, false);
    }

    /**
     * Full-width secondary button that runs authenticate before closing the settings dialog.
     */
    static void addAccountRow(Activity activity, LinearLayout parent, boolean ru,
                              Runnable close, Runnable authenticate) {
        parent.addView(createButton(activity,
                LocaleHelper.translate("Account and connections", "Аккаунт и подключения"),
                false, () -> {
                    authenticate.run();
                    close.run();
                }));
    }

    /**
     * radius is in dp, and the 1dp stroke is added only when border is not Color.TRANSPARENT,
     * which gives borderless fills.
     */
    static GradientDrawable createRoundedDrawable(Activity activity, int fill, int radius,
                                                  int border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(activity, radius));
        if (border != Color.TRANSPARENT) drawable.setStroke(dp(activity, 1), border);
        return drawable;
    }

    /**
     * glow's parent must be a FrameLayout whose first child is the view to pulse; with
     * wrapWithGlowColor that child is the painted ring and glow is the wrapped target. Both the
     * wrapper and glow are shown or gone together.
     */
    static void setPulseVisibility(Activity activity, View glow, boolean visible, boolean animate) {
        FrameLayout wrapperView = (FrameLayout) glow.getParent();
        wrapperView.setVisibility(visible ? View.VISIBLE : View.GONE);
        glow.setVisibility(visible ? View.VISIBLE : View.GONE);
        View pulse = wrapperView.getChildAt(0);
        boolean animationAllowed;
        // From API 26 the animator setting is read directly; on older versions a zero animator
        // duration scale counts as animations being off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            animationAllowed = ValueAnimator.areAnimatorsEnabled();
        } else {
            animationAllowed = Settings.Global.getFloat(activity.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        }
        if (visible && animate && animationAllowed) {
            // An existing animation is left running so repeated calls don't restart the pulse. The
            // fade goes from 22% to 98% over 1.8s and back, so one full cycle is 3.6s.
            if (pulse.getAnimation() == null) {
                AlphaAnimation fade = new AlphaAnimation(0.22f, 0.98f);
                fade.setDuration(1800);
                fade.setRepeatCount(Animation.INFINITE);
                fade.setRepeatMode(Animation.REVERSE);
                pulse.startAnimation(fade);
            }
        } else pulse.clearAnimation();
    }

    /**
     * The active button gets full text colour and a lighter fill, the inactive one muted text on
     * the surface colour, both 10dp rounded without stroke.
     */
    static void styleModeButton(Activity activity, Button button, boolean active) {
        button.setTextColor(active ? colorText : colorTextMuted);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2278DFBA),
                createRoundedDrawable(activity, active ? 0xFF303D4B : colorSurface, 10,
                        Color.TRANSPARENT), null));
        button.setSelected(active);
    }

    static void styleActionButton(Activity activity, Button button, boolean primary) {
        // ColorStateList uses the first matching state set, so the disabled set must come first;
        // the empty set after it matches every other state.
        int[][] states = {new int[]{-android.R.attr.state_enabled}, new int[0]};
        button.setTextColor(new ColorStateList(states, new int[]{0xFF5E6C7C, primary ? colorDeep : colorText}));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2278DFBA),
                createRoundedDrawable(activity, primary ? colorAccent : 0xFF202934, 12,
                        primary ? Color.TRANSPARENT : colorBorder), null));
        // Removing the state list animator and elevation drops the theme's raised shadow, so only
        // the ripple shows on press.
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
        button.setMinimumHeight(dp(activity, 48));
        // Both setters are needed: setMinimumHeight sets the View minimum and setMinHeight the
        // TextView one, and the larger of them applies.
        button.setMinHeight(dp(activity, 48));
        // Clearing both minimum widths lets buttons shrink to their text, so weighted rows can
        // split the width evenly.
        button.setMinimumWidth(0);
        button.setMinWidth(0);
    }

    /**
     * active picks a red palette and inactive a green one for text, fill and border. Disabled text
     * is grey in both cases, and the ripple is 20% white.
     */
    static void styleAltButton(Activity activity, Button button, boolean active) {
        int text = active ? 0xFFFFC4C9 : 0xFFA1EDC8;
        int fill = active ? 0xFF32191C : 0xFF12281F;
        int border = active ? 0xFF71363C : 0xFF2B624A;
        int[][] states = {new int[]{-android.R.attr.state_enabled}, new int[0]};
        button.setTextColor(new ColorStateList(states, new int[]{0xFF738079, text}));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                createRoundedDrawable(activity, fill, 8, border), null));
    }

    /**
     * Shared card look: surface fill, 18dp corners and a 1dp border.
     */
    static GradientDrawable createCardBackground(Activity activity) {
        return createRoundedDrawable(activity, colorSurface, 18, colorBorder);
    }

    /**
     * text size is in sp. There is 6dp vertical padding, and font padding is off so the padding
     * alone sets the spacing.
     */
    static TextView createLabel(Activity activity, String text, int sp, int color) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(sp);
        label.setTextColor(color);
        // Tabular figures give every digit the same width, so changing numbers do not shift the
        // text around them.
        label.setFontFeatureSettings("tnum");
        label.setIncludeFontPadding(false);
        label.setPadding(0, dp(activity, 6), 0, dp(activity, 6));
        return label;
    }

    /**
     * Clickable card with a 44dp icon badge and a title/description column. horizontal lays them
     * side by side with a trailing chevron; otherwise they stack. primary tints the icon and
     * description with the accent. Screen readers get one combined "title, description" label.
     */
    static LinearLayout createMenuTile(Activity activity, int icon, String title, String description,
                                       boolean primary, boolean horizontal, Runnable action) {
        LinearLayout tile = new LinearLayout(activity);
        tile.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        tile.setGravity(horizontal ? Gravity.CENTER_VERTICAL : Gravity.START);
        tile.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        tile.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2278DFBA),
                createCardBackground(activity), null));
        tile.setFocusable(true);
        tile.setContentDescription(title + ", " + description);
        tile.setOnClickListener(view -> action.run());

        ImageView badge = new ImageView(activity);
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.setImageResource(icon);
        badge.setColorFilter(primary ? colorAccent : colorTextMuted);
        // The primary badge has an accent glow fading to transparent over a 24dp radius, while the
        // other badge has two equal colours, which give a flat faint disc.
        GradientDrawable badgeGlow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                primary ? new int[]{0x6678DFBA, 0x2078DFBA, 0x0078DFBA}
                        : new int[]{0x222F3B47, 0x222F3B47});
        badgeGlow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        badgeGlow.setGradientRadius(dp(activity, 24));
        badge.setBackground(badgeGlow);
        badge.setScaleType(ImageView.ScaleType.CENTER);
        tile.addView(badge, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(horizontal ? dp(activity, 10) : dp(activity, 4),
                horizontal ? 0 : dp(activity, 4), 0, 0);
        TextView header = createLabel(activity, title, horizontal ? 18 : 16, colorText);
        header.setPadding(0, 0, 0, 0);
        header.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.addView(header);
        TextView body = createLabel(activity, description, 13, primary ? colorAccent : colorTextMuted);
        body.setPadding(0, dp(activity, 3), 0, 0);
        text.addView(body);
        // In horizontal mode the text takes the free width so the chevron stays at the end;
        // vertical mode gives it full width below the badge.
        tile.addView(text, horizontal
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (horizontal) tile.addView(createLabel(activity, "›", 22, colorTextMuted));
        return tile;
    }

    /**
     * Wires the update button and the notifications icon to live state. Nothing runs until the
     * button is attached: attaching registers the preference and focus listeners and runs an
     * initial refresh, and detaching removes them, cancels pending checks and stops the animation.
     */
    private static void attachUpdateBadge(Activity activity, ImageButton notifications,
                                          ImageButton updateButton, boolean ru) {
        GradientDrawable glow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x7078DFBA, 0x3078DFBA, 0x0078DFBA});
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setGradientRadius(dp(activity, 25));
        // Drives the glow alpha between 80 and 230 over 1.5s and back, forever, until cancelled.
        ValueAnimator animation = ValueAnimator.ofInt(80, 230);
        animation.setDuration(1500);
        animation.setRepeatMode(ValueAnimator.REVERSE);
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.addUpdateListener(animator -> applyPulseAlpha(glow, animator));
        Runnable updateNotifications = () -> updateAlertsIcon(activity, notifications);
        SharedPreferences preferences = getPrefs(activity);
        // Redraws the notifications icon whenever the "alerts" key changes. SharedPreferences
        // keeps only weak references to listeners, and this lambda stays reachable through the
        // attach-state listener below.
        SharedPreferences.OnSharedPreferenceChangeListener alertsListener = (shared, key) -> {
            if (ALERTS_KEY.equals(key)) updateNotifications.run();
        };
        // Refreshes the notifications icon, then sets the update button's text, tint and glow
        // foreground from AppUpdater.isUpdateAvailable.
        Runnable refreshUpdateButton = () -> {
            updateNotifications.run();
            boolean available = AppUpdater.isUpdateAvailable(activity);
            updateButton.setContentDescription(available
                    ? LocaleHelper.translate("Update available", "Доступно обновление")
                    : getSectionTitle("general", ru));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                updateButton.setTooltipText(updateButton.getContentDescription());
            }
            updateButton.setColorFilter(available ? colorAccent : 0xFFC5D1DB);
            updateButton.setForeground(available ? glow : null);
            // The glow alpha is fixed at 180 first, so it stays visible even where animators are
            // off. The pulse starts only when an update is available and the window has focus, and
            // is cancelled in every other case.
            if (available && updateButton.hasWindowFocus()) {
                glow.setAlpha(180);
                if (!animation.isStarted() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || ValueAnimator.areAnimatorsEnabled())) animation.start();
            } else animation.cancel();
        };
        // Periodic offer check that does nothing while the button is detached or unfocused. It
        // fetches on a background thread, applies the result on the UI thread and reschedules
        // itself every 300,000 ms (five minutes).
        Runnable checkOffer = new Runnable() {
            @Override
            public void run() {
                if (!updateButton.isAttachedToWindow() || !updateButton.hasWindowFocus()) return;
                new Thread(() -> {
                    // A failed refresh is ignored and still reaches the post below, so the button
                    // is redrawn from whatever AppUpdater already holds.
                    try {
                        AppUpdater.refreshOffer(
                                activity.getApplicationContext());
                    } catch (IOException ignored) {
                    }
                    // post moves the refresh to the UI thread; the attached and focus checks are
                    // repeated because either may have changed while the fetch ran.
                    updateButton.post(() -> {
                        if (updateButton.isAttachedToWindow()
                                && updateButton.hasWindowFocus()) {
                            refreshUpdateButton.run();
                        }
                    });
                }, "TELMEVIO-update-offer").start();
                // When a later run finds the window unfocused, it returns before this line, which
                // ends the chain until focus returns.
                updateButton.postDelayed(this, 300_000L);
            }
        };
        // Every focus change refreshes the button and drops any pending check, so at most one
        // chain of checks is scheduled. Gaining focus starts a new chain immediately.
        ViewTreeObserver.OnWindowFocusChangeListener focusListener = focused -> {
            refreshUpdateButton.run();
            updateButton.removeCallbacks(checkOffer);
            if (focused) {
                checkOffer.run();
            }
        };
        updateButton.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                preferences.registerOnSharedPreferenceChangeListener(alertsListener);
                view.getViewTreeObserver()
                        .addOnWindowFocusChangeListener(focusListener);
                // Runs the focus logic once with the current focus, because the listener only
                // fires on later changes.
                focusListener.onWindowFocusChanged(
                        view.hasWindowFocus());
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                preferences.unregisterOnSharedPreferenceChangeListener(
                        alertsListener);
                view.getViewTreeObserver()
                        .removeOnWindowFocusChangeListener(focusListener);
                updateButton.removeCallbacks(checkOffer);
                animation.cancel();
            }
        });
    }

    /**
     * Same as wrapWithGlowColor with a fixed pink-red glow colour.
     */
    static FrameLayout wrapWithGlow(Activity activity, View target, int radius, int targetHeight) {
        return wrapWithGlowColor(activity, target, radius, targetHeight, 0xFFFF5C78);
    }

    /**
     * Wraps target in a FrameLayout that is 6dp larger on every side and paints a blurred rounded
     * rectangle behind it as a glow ring. radius is in dp, and targetHeight is in dp or a
     * LayoutParams constant.
     */
    static FrameLayout wrapWithGlowColor(Activity activity, View target, int radius, int targetHeight, int color) {
        int inset = dp(activity, 6);
        View glow = new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                paint.setColor(color);
                paint.setShadowLayer(dp(activity, 4), 0, 0, color);
                // The rectangle runs from inset-1 to size-inset+1, so it is 1px larger than the
                // target on each side. The 4dp shadow blur in the same colour spreads past it into
                // the inset.
                canvas.drawRoundRect(inset - 1, inset - 1, getWidth() - inset + 1,
                        getHeight() - inset + 1, dp(activity, radius), dp(activity, radius), paint);
            }
        };
        FrameLayout wrapper = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Only the target is measured against the parent's specs, and the wrapper then
                // wants its size plus twice the inset. Example at density 2: a 100×40px target
                // gives 124×64px when unconstrained. The glow is then measured to exactly the
                // wrapper's size.
                measureChildWithMargins(target, widthMeasureSpec, 0, heightMeasureSpec, 0);
                int width = View.resolveSize(target.getMeasuredWidth() + inset * 2, widthMeasureSpec);
                int height = View.resolveSize(target.getMeasuredHeight() + inset * 2, heightMeasureSpec);
                setMeasuredDimension(width, height);
                glow.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            }
        };
        // Software rendering is used because hardware-accelerated canvases before API 28 do not
        // draw setShadowLayer for shapes.
        glow.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        glow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        wrapper.addView(glow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A non-negative targetHeight is converted from dp; negative values pass through as
        // MATCH_PARENT or WRAP_CONTENT. The inset margins centre the target inside the ring.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, targetHeight >= 0 ? dp(activity, targetHeight) : targetHeight,
                Gravity.CENTER);
        params.setMargins(inset, inset, inset, inset);
        wrapper.addView(target, params);
        return wrapper;
    }

    /**
     * Decorative view filling its bounds with an elliptical radial sheen. The colours are warm
     * when unselected and red when selected, and the shader is rebuilt on resize and on selection
     * change.
     */
    static View createSheenView(Activity activity) {
        View view = new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }

            @Override
            protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                updateShader(width, height);
            }

            @Override
            public void setSelected(boolean selected) {
                // An unchanged state returns early, which avoids rebuilding the shader and
                // redrawing.
                if (selected == isSelected()) return;
                super.setSelected(selected);
                updateShader(getWidth(), getHeight());
                invalidate();
            }

            private void updateShader(int width, int height) {
                // Sizes are zero before the first layout, for example when setSelected is called
                // early; onSizeChanged builds the shader later.
                if (width <= 0 || height <= 0) return;
                RadialGradient shader = new RadialGradient(0, 0, 1,
                        isSelected()
                                ? new int[]{0xFFFFB3BD, 0xCCFF536B, 0x50EE4055, 0x00EE4055}
                                : new int[]{0xEBFFD999, 0xA8FFBF6A, 0x3DE79545, 0x00DC8735},
                        new float[]{0f, 0.25f, 0.61f, 1f}, Shader.TileMode.CLAMP);
                // The unit gradient at the origin is scaled and then moved, giving an ellipse
                // centred on the left edge at half height. Its radius is the full width
                // horizontally and 0.58 of the height vertically; for a 200×100 view that is
                // centre (0,50) and radii 200 and 58.
                Matrix matrix = new Matrix();
                matrix.setScale(width, height * 0.58f);
                matrix.postTranslate(0, height * 0.5f);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
            }
        };
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * Radial background centred on the top-left corner: dark green fading to colorDeep over a
     * 235dp radius.
     */
    static GradientDrawable createBackgroundGradient(Activity activity) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1A352E, 0xFF122222, colorDeep});
        gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradient.setGradientCenter(0f, 0f);
        gradient.setGradientRadius(dp(activity, 235));
        return gradient;
    }

    static void addBrandHeader(Activity activity, LinearLayout parent) {
        addBrandMark(activity, parent, false);
    }

    /**
     * Logo and bold "TELMEVIO" in a centred row. compact shrinks the logo from 28dp to 17dp, the
     * text from 14sp to 11sp, the gap from 8dp to 4dp and the letter spacing from 0.12 to 0.06.
     */
    static void addBrandMark(Activity activity, LinearLayout parent, boolean compact) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.telmevio_mark);
        int logoSize = dp(activity, compact ? 17 : 28);
        row.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));
        TextView name = createLabel(activity, "TELMEVIO", compact ? 11 : 14, colorText);
        name.setPadding(dp(activity, compact ? 4 : 8), 0, 0, 0);
        name.setTypeface(null, Typeface.BOLD);
        name.setLetterSpacing(compact ? 0.06f : 0.12f);
        row.addView(name);
        parent.addView(row);
    }

    /**
     * Full-size brand mark taking the free width, with a 44dp language button at the end.
     */
    static void addBrandBar(Activity activity, LinearLayout parent) {
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout brand = new LinearLayout(activity);
        addBrandHeader(activity, brand);
        header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(createLanguageButton(activity), new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        parent.addView(header);
    }

}
