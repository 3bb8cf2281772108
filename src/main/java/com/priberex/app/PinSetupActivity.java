/*
 * Screen for creating the first PIN or, when started with EXTRA_CHANGE_PIN true, replacing the
 * existing one after checking the current PIN. onCreate first routes away: to the main screen if a
 * PIN already exists outside change mode, or straight back if change mode finds no PIN. Otherwise
 * the save button runs every check before LockStore.setPin is called. First setup then opens
 * MainActivity in a fresh task, while a change returns RESULT_OK to its caller.
 */
package com.priberex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PinSetupActivity extends AppCompatActivity {

    static final String EXTRA_CHANGE_PIN = "change_pin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps PIN entry out of screenshots and recent-apps previews.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_pin_setup);

        LockStore store = new LockStore(this);
        boolean changePin = getIntent().getBooleanExtra(EXTRA_CHANGE_PIN, false);

        if (store.hasPin() && !changePin) {
            startMainAndFinish();
            return;
        }
        if (changePin && !store.hasPin()) {
            finish();
            return;
        }

        EditText currentInput = findViewById(R.id.pinCurrent);
        EditText pinInput = findViewById(R.id.pinInput);
        EditText confirmInput = findViewById(R.id.pinConfirm);
        TextView hint = findViewById(R.id.pinHint);
        TextView error = findViewById(R.id.pinError);
        Button save = findViewById(R.id.btnSavePin);

        if (changePin) {
            hint.setText(getString(R.string.lock_change_pin_hint));
            currentInput.setVisibility(View.VISIBLE);
            pinInput.setHint(getString(R.string.lock_pin_new_hint));
            save.setText(getString(R.string.lock_change_pin_save));
        }

        // Checks run in order: current PIN (change mode only), then format, then confirmation. The
        // first failure shows its message and returns, so nothing is stored.
        save.setOnClickListener(v -> {
            if (changePin) {
                String current = currentInput.getText() != null
                        ? currentInput.getText().toString() : "";
                if (!store.verifyPin(current)) {
                    showError(error, getString(R.string.lock_pin_wrong_current));
                    return;
                }
            }
            String pin = pinInput.getText() != null ? pinInput.getText().toString() : "";
            String confirm = confirmInput.getText() != null ? confirmInput.getText().toString() : "";
            if (!LockStore.isValidPin(pin)) {
                showError(error, getString(R.string.lock_pin_length));
                return;
            }
            if (!pin.equals(confirm)) {
                showError(error, getString(R.string.lock_pin_mismatch));
                return;
            }
            // Cannot hit setPin's IllegalArgumentException, because isValidPin already passed
            // above.
            store.setPin(pin);
            if (changePin) {
                setResult(RESULT_OK);
                finish();
            } else {
                startMainAndFinish();
            }
        });
    }

    private void showError(TextView error, String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * NEW_TASK with CLEAR_TASK drops this screen from the back stack, and EXTRA_SKIP_LOCK_ONCE is
     * passed as true.
     */
    private void startMainAndFinish() {
        Intent main = new Intent(this, MainActivity.class);
        main.putExtra(MainActivity.EXTRA_SKIP_LOCK_ONCE, true);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
        finish();
    }

    /**
     * In first-time setup, back only moves the task to the background, so this screen cannot be
     * closed without a PIN being saved. In change mode, back closes it without RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(EXTRA_CHANGE_PIN, false)) {
            finish();
        } else {
            moveTaskToBack(true);
        }
    }
}
