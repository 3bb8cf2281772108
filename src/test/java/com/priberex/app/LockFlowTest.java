/*
 * Builds MainActivity and PinSetupActivity one at a time under Robolectric and moves between them
 * by hand, reading the intent a screen started from its shadow and building the next screen from
 * it. type fills a field and text reads one, failing unless the view is visible, so every message
 * check also checks that it is shown. Each test starts with no PIN saved and sets what it needs
 * through LockStore.
 */
package com.priberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 4: first-run setup, unlock, change PIN and the cloud page, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LockFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunStoresPinAndOpensUnlockedMainScreen() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no PIN saved, onCreate starts PIN setup and finishes before any layout is set.
        assertTrue(launcher.isFinishing());
        PinSetupActivity setup = Robolectric.buildActivity(PinSetupActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        type(setup, R.id.pinInput, "2468");
        type(setup, R.id.pinConfirm, "2468");
        setup.findViewById(R.id.btnSavePin).performClick();

        assertTrue(new LockStore(app).verifyPin("2468"));
        Intent next = shadowOf(setup).getNextStartedActivity();
        // The main screen opens with the overlay gone, which in onCreate only EXTRA_SKIP_LOCK_ONCE
        // does, so setup's intent must carry it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.lockOverlay).getVisibility());
    }

    @Test
    public void setupRefusesBadFormatThenMismatchAndStaysOnBack() {
        PinSetupActivity setup = Robolectric.buildActivity(PinSetupActivity.class).setup().get();
        // Four characters with a letter get the length message, so the format check covers digits
        // as well as length.
        type(setup, R.id.pinInput, "12a4");
        type(setup, R.id.pinConfirm, "12a4");
        setup.findViewById(R.id.btnSavePin).performClick();
        assertEquals(app.getString(R.string.lock_pin_length), text(setup, R.id.pinError));

        // Only the first field changes, so a valid 1234 against 12a4 is the mismatch case, and
        // nothing is saved.
        type(setup, R.id.pinInput, "1234");
        setup.findViewById(R.id.btnSavePin).performClick();
        assertEquals(app.getString(R.string.lock_pin_mismatch), text(setup, R.id.pinError));
        assertFalse(new LockStore(app).hasPin());

        setup.onBackPressed();
        // On first setup back does not close the screen, unlike in change mode below.
        assertFalse(setup.isFinishing());
    }

    @Test
    public void overlayOpensOnlyForTheRightPin() {
        new LockStore(app).setPin("1357");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View overlay = main.findViewById(R.id.lockOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // The reversed PIN is refused and the overlay stays up.
        type(main, R.id.lockPinInput, "7531");
        main.findViewById(R.id.btnUnlockPin).performClick();
        assertEquals(app.getString(R.string.lock_pin_wrong), text(main, R.id.lockError));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        type(main, R.id.lockPinInput, "1357");
        main.findViewById(R.id.btnUnlockPin).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void changePinNeedsTheCurrentPin() {
        LockStore store = new LockStore(app);
        store.setPin("1357");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnChangePin).performClick();
        Intent changeIntent = shadowOf(main).getNextStartedActivity();
        PinSetupActivity leftWithBack = Robolectric.buildActivity(PinSetupActivity.class, changeIntent).setup().get();
        leftWithBack.onBackPressed();
        assertTrue(leftWithBack.isFinishing());

        // The first change screen was finished, so a new one is built from the same intent.
        PinSetupActivity change = Robolectric.buildActivity(PinSetupActivity.class, changeIntent).setup().get();
        type(change, R.id.pinCurrent, "0000");
        type(change, R.id.pinInput, "24680");
        type(change, R.id.pinConfirm, "24680");
        // A wrong current PIN blocks the change even though new and confirm match, and the saved
        // PIN stays 1357.
        change.findViewById(R.id.btnSavePin).performClick();
        assertEquals(app.getString(R.string.lock_pin_wrong_current), text(change, R.id.pinError));
        assertTrue(store.verifyPin("1357"));

        type(change, R.id.pinCurrent, "1357");
        change.findViewById(R.id.btnSavePin).performClick();
        // Five digits are accepted, and the old PIN stops working once the new one is saved.
        assertTrue(store.verifyPin("24680"));
        assertFalse(store.verifyPin("1357"));
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertTrue(change.isFinishing());
    }

    @Test
    public void mainScreenLoadsTheConfiguredCloudPage() {
        new LockStore(app).setPin("1357");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // No pair is saved, so onCreate loads the base URL at once, without a thread or a server.
        assertEquals(app.getString(R.string.cloud_base_url), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pinRules() {
        // Valid lengths run from 4 to 8; null is refused rather than throwing.
        assertFalse(LockStore.isValidPin(null));
        assertFalse(LockStore.isValidPin("123"));
        assertTrue(LockStore.isValidPin("1234"));
        assertTrue(LockStore.isValidPin("12345678"));
        assertFalse(LockStore.isValidPin("123456789"));
        LockStore store = new LockStore(app);
        // Before any PIN is set every verify fails; afterwards null and a longer input starting
        // with the PIN fail too.
        assertFalse(store.verifyPin("1234"));
        store.setPin("1234");
        assertFalse(store.verifyPin(null));
        assertFalse(store.verifyPin("12345"));
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
