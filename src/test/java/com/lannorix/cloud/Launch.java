/*
 * Single Robolectric test that works as a runnable entry point rather than a check. It starts the
 * in-process forum, asks the package manager for the launcher intent, and builds whatever Activity
 * that intent names through its full lifecycle. It then waits for the captcha image, prints the
 * visible view tree as text and prints the captcha code the forum issued. Nothing is asserted; the
 * output goes to standard out.
 */
package com.lannorix.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the stand-in forum, opens the manifest's launcher Activity as the
 * host would, and prints what its screen shows and the captcha code the stand-in issued.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        StandInForum forum = StandInForum.start();
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so this follows whichever Activity is
        // declared as launcher instead of naming one.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        ImageView captcha = activity.findViewById(R.id.captchaImage);
        // The captcha is fetched in the background, so printing waits until its drawable is set.
        ForumTestSupport.idleUntil("the captcha image", () -> captcha.getDrawable() != null);
        System.out.println("== " + type.getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView());
        System.out.println("== captcha code issued by the stand-in: " + forum.lastCaptcha());
    }

    private static void print(View view) {
        // Depth-first walk; an invisible or gone view returns before recursion, so its whole
        // subtree is left out. EditText is tested before TextView because it is a subclass, and
        // prints its hint with its text.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println("(image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
