/*
 * Drives the app from its launcher activity as a manual run. It resolves the launcher intent and
 * prints the first screen. If user and password properties are given, it types them into the login
 * form and taps login. It then loops: it prints the latest toast and any dialog that is showing,
 * and opens whatever activity the current screen started, until a screen starts none. Printing
 * walks each view tree and shows its visible text, with typed passwords masked.
 */
package com.alrilio.android.genius;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user meets it, with Robolectric as the host and stubs/server.py as its
 * server: mvn -q test -Dtest=Start [-Dgenius.user=EMAIL -Dgenius.password=PASSWORD]. It prints
 * each screen it lands on and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host.reset();
        // setPackage limits resolution to this app's own launcher activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Making the intent explicit gives activityClass a component to read; without it
        // getComponent would return null.
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity screen = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        print(screen);

        String user = System.getProperty("genius.user");
        String password = System.getProperty("genius.password");
        // Without both properties the run stops after the first screen.
        if (user == null || password == null) {
            return;
        }
        ((EditText) screen.findViewById(R.id.login_edit_username)).setText(user);
        ((EditText) screen.findViewById(R.id.login_edit_password)).setText(password);
        TextView login = (TextView) screen.findViewById(R.id.login_btn_login);
        login.performClick();
        System.out.println("> typed " + user + " and a password, tapped " + login.getText());
        // Runs the login task and any services it starts, so the loop below sees the resulting
        // toast, dialog or next activity.
        Host.runServices();

        while (true) {
            // The latest toast stays the latest until a newer one appears, so the same toast can
            // be printed again on later passes.
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                printDialog(dialog);
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Each pass consumes one started intent; none left ends the run.
            if (next == null) {
                break;
            }
            // Host.open also runs the new screen's services and settles, so the printed texts
            // include loaded data.
            screen = Host.open(activityClass(next), next);
            print(screen);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Expects an explicit component; an unknown class name is rethrown as
            // IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity screen) {
        System.out.println();
        System.out.println("== " + screen.getClass().getSimpleName()
                + (screen.isFinishing() ? " (finished)" : ""));
        // Only Sherlock activities are asked for this action bar, so other screens print no title
        // line.
        if (screen instanceof SherlockFragmentActivity) {
            System.out.println("   title: " + ((SherlockFragmentActivity) screen).getSupportActionBar().getTitle());
        }
        printTexts(screen.findViewById(android.R.id.content), "   ");
    }

    private static void printDialog(Dialog dialog) {
        System.out.println();
        System.out.println("== Dialog");
        if (dialog instanceof AlertDialog) {
            CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            System.out.println("   title: " + title);
            if (message != null && message.length() > 0) {
                System.out.println("   " + message);
            }
        }
        // The decor view is walked as well, so title and message text inside it can print a second
        // time as plain lines.
        printTexts(dialog.getWindow().getDecorView(), "   ");
    }

    private static void printTexts(View view, String indent) {
        // Views that are invisible or gone are skipped together with all their children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (view instanceof EditText) {
                boolean hidden = isPassword((EditText) view) && textView.length() > 0;
                // Edit fields print in brackets: the text if any, else the hint, else empty
                // brackets. An empty password field therefore shows its hint.
                System.out.println(indent + "[" + (hidden ? "********" : textView.length() > 0
                        ? textView.getText() : textView.getHint() != null ? textView.getHint() : "") + "]");
            } else if (textView.length() > 0) {
                System.out.println(indent + textView.getText());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static boolean isPassword(EditText field) {
        // Only the password variation bit is tested, so any input type whose variation contains
        // that bit counts as a password.
        return (field.getInputType() & android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
    }
}
