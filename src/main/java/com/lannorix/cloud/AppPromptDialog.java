/*
 * Builds and shows a titleless, rounded prompt dialog entirely in code, with a centered message
 * above a row of one or two buttons. The two shorter overloads fill in defaults (a fixed positive
 * label, an empty negative label and cancelable true) and pass everything to the seven-argument
 * show. That method wires each button to dismiss the dialog before running its callback, and sizes
 * and styles the window in an OnShowListener. It returns the shown Dialog, or null when nothing
 * was shown, so callers must allow for null.
 */
package com.lannorix.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 统一提示/确认/选择弹窗样式。
 */
final class AppPromptDialog {
    private AppPromptDialog() {}

    /**
     * The empty negative label means no negative button is created, so the dialog offers a single
     * confirm action.
     */
    static Dialog show(Activity activity, String message, Runnable positiveAction) {
        return show(activity, message, "确认", positiveAction, "", null);
    }

    /**
     * Cancelable defaults to true, so the back key or a tap outside closes the dialog without
     * running either action.
     */
    static Dialog show(Activity activity, String message, String positiveText, Runnable positiveAction, String negativeText, Runnable negativeAction) {
        return show(activity, message, positiveText, positiveAction, negativeText, negativeAction, true);
    }

    static Dialog show(Activity activity, String message, String positiveText, Runnable positiveAction, String negativeText, Runnable negativeAction, boolean cancelable) {
        // Nothing is shown for a null or empty message, or for an activity that is finishing or
        // already destroyed; the caller gets null in those cases.
        if (activity == null || TextUtils.isEmpty(message) || activity.isFinishing() || activity.isDestroyed()) return null;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // One flag drives both back-key and outside-touch cancelling, and cancelling runs neither
        // callback.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(activity, 24);
        root.setPadding(pad, dp(activity, 24), pad, dp(activity, 18));
        GradientDrawable shell = new GradientDrawable();
        shell.setColor(Color.parseColor("#FFF9F1"));
        shell.setCornerRadius(dp(activity, 14));
        root.setBackground(shell);

        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setTextColor(Color.parseColor("#2F2A22"));
        messageView.setTextSize(16);
        messageView.setGravity(Gravity.CENTER);
        messageView.setLineSpacing(dp(activity, 2), 1f);
        root.addView(messageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(activity, 22);
        root.addView(buttons, buttonParams);

        // The negative button is added only when it has a label; width 0 with weight 1 makes it
        // share the row with the positive button.
        if (!TextUtils.isEmpty(negativeText)) {
            Button negative = makeButton(activity, negativeText, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(activity, 46), 1);
            params.rightMargin = dp(activity, 10);
            buttons.addView(negative, params);
            negative.setOnClickListener(v -> {
                dialog.dismiss();
                if (negativeAction != null) negativeAction.run();
            });
        }
        // An empty positiveText falls back to the default label, so the positive button is always
        // present.
        Button positive = makeButton(activity, TextUtils.isEmpty(positiveText) ? "确认" : positiveText, true);
        // When it is alone, the positive button gets a fixed width of 144dp and is centered by the
        // row's gravity; with a negative button, both take weight 1 and split the row, less the
        // 10dp gap.
        buttons.addView(positive, TextUtils.isEmpty(negativeText) ? new LinearLayout.LayoutParams(dp(activity, 144), dp(activity, 46)) : new LinearLayout.LayoutParams(0, dp(activity, 46), 1));
        positive.setOnClickListener(v -> {
            // Dismissing first means this dialog is already closed when the action runs, so an
            // action that opens another dialog or finishes the activity does not leave this one on
            // screen.
            dialog.dismiss();
            if (positiveAction != null) positiveAction.run();
        });

        dialog.setContentView(root);
        // Window styling waits until the dialog is shown, when getWindow is ready. The transparent
        // background lets the rounded shell show, and the width is the screen width minus 56dp;
        // for example, 1080px at density 3 gives 1080 - 168 = 912px.
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window == null) return;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.58f);
            int width = activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 56);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        });
        dialog.show();
        return dialog;
    }

    /**
     * A primary button gets a filled background with white text, and a secondary one a light
     * background with colored text; setAllCaps(false) keeps the label as written.
     */
    private static Button makeButton(Context context, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : Color.parseColor("#8B7F0D"));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(primary ? Color.parseColor("#8B7F0D") : Color.parseColor("#F5EDE1"));
        bg.setCornerRadius(dp(context, 8));
        button.setBackground(bg);
        return button;
    }

    /**
     * Rounds to the nearest pixel; for example, 46dp at density 2.75 is 126.5, which rounds to
     * 127px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
