/*
 * Screens are printed after a fixed wait, not when work ends as on a device: show idles the main
 * looper twenty times with 50 ms sleeps, about one second, so a sign-in or session check slower
 * than that shows up only at a later step.
 */
package com.priberex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberex.stubs.AndroidKeyStoreProvider;
import com.priberex.stubs.CloudServer;

import java.security.Security;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: stands in for the device and its launcher under Robolectric. It installs the
 * AndroidKeyStore stand-in, starts the stand-in cloud server on the port of the configured base URL with
 * the accounts in -Daccounts (email:password, comma-separated), opens the manifest's launcher activity and
 * prints what the screen shows. -Dsteps (';'-separated) acts as a user, printing the screen after each:
 * "type ID TEXT", "click ID", "back", "home" (leave the app and come back to it), "launch" (start the app
 * anew from its icon), "page EMAIL PASSWORD" (the cloud page hands over a pair to keep), "cloud-restart"
 * (the stand-in cloud restarts and forgets its sessions).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLauncher {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Toast shownToast;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Security.addProvider(new AndroidKeyStoreProvider());
        String accounts = System.getProperty("accounts", "");
        int port = Uri.parse(app.getString(R.string.cloud_base_url)).getPort();
        Map<String, String> known = CloudServer.accounts(accounts.isEmpty() ? new String[0] : accounts.split(","));
        CloudServer server = new CloudServer(port, known);
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            launch(launcher);
            show("start");
            for (String step : System.getProperty("steps", "").split(";")) {
                if (step.isBlank()) {
                    continue;
                }
                String[] words = step.trim().split(" ", 3);
                Activity top = stack.peek().get();
                switch (words[0]) {
                    case "type": ((TextView) find(top, words[1])).setText(words.length > 2 ? words[2] : ""); break;
                    case "click": find(top, words[1]).performClick(); break;
                    case "back": top.onBackPressed(); break;
                    case "home": stack.peek().pause().stop().restart().resume(); break;
                    case "cloud-restart": server.stop(); server = new CloudServer(port, known); break;
                    case "launch": launch(new Intent(launcher).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)); break;
                    case "page":
                        WebView webView = top.findViewById(R.id.webView);
                        ((MainActivity.KeepSignedIn) shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE))
                                .save(words[1], words[2]);
                        break;
                    default: throw new IllegalArgumentException("unknown step: " + step);
                }
                show(step.trim());
            }
        } finally {
            server.stop();
            Security.removeProvider(AndroidKeyStoreProvider.NAME);
        }
    }

    private static View find(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private void launch(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            stack.peek().pause().stop();
            if (stack.peek().get().isFinishing()) {
                stack.pop().destroy();
            }
        }
        Class<? extends Activity> screen;
        try {
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.push(Robolectric.buildActivity(screen, intent).setup());
    }

    /** Lets background work (sign-in, session checks) finish, follows what the screen started or closed, prints it. */
    private void show(String step) throws InterruptedException {
        while (!stack.isEmpty()) {
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            Activity top = stack.peek().get();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                launch(next);
            } else if (top.isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            } else {
                break;
            }
        }
        System.out.println("== " + step + " -> " + (stack.isEmpty() ? "the app is closed" : stack.peek().get().getClass().getSimpleName()));
        if (!stack.isEmpty()) {
            print(stack.peek().get().getWindow().getDecorView());
        }
        // Only the latest toast is printed, once per step, so a step that raises two prints just
        // the second, where a device shows both in turn.
        if (ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        // Only WebViews, TextViews and their groups are printed, so images and other widgets a
        // device would show are left out.
        if (view instanceof WebView) {
            System.out.println("  " + name(view) + ": " + shadowOf((WebView) view).getLastLoadedUrl()
                    + " " + shadowOf((WebView) view).getLastAdditionalHttpHeaders());
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getTransformationMethod() != null
                    ? text.getTransformationMethod().getTransformation(text.getText(), text) : text.getText();
            System.out.println("  " + name(view) + " (" + view.getClass().getSimpleName() + "): \"" + shown + "\""
                    + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "(no id)";
        }
    }
}
