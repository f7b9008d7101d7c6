package com.norbelia.ime;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in the README's start run, not a test (surefire's default run skips it): starts
 * the input method as Android would, gives it a text field, runs its main thread for -Dseconds=N
 * (60 by default) and prints the field's text each time it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ImeHost {

    @Test
    public void run() throws Exception {
        ImeService ime = Robolectric.setupService(ImeService.class);
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        EditorInfo info = new EditorInfo();
        ime.onCreateInputMethodInterface().startInput(edit.onCreateInputConnection(info), info);
        System.out.println("input method listening on UDP port " + new ConfigReader().getInputMethodPort());

        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (!shown.equals(edit.getText().toString())) {
                shown = edit.getText().toString();
                System.out.println("field: " + shown);
            }
        }
        ime.onDestroy();
    }
}
