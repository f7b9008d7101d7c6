/*
 * Drives a real ImeService under Robolectric for a manual run. The service's reader thread takes
 * real UDP datagrams, while this loop advances the paused main looper so the posted messages reach
 * the EditText. When asked, signatures are copied onto the installed package so the update check
 * sees a match. After the run the service is destroyed to close its connection, and the updater's
 * files are dumped.
 */
package com.norbelia.ime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalrezo.lbs.manager.ShadowMemoryMappedFileDataSource;
import com.zalrezo.lbs.resource.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The host's part in the README's start run, not a test (surefire's default run skips it): starts
 * the input method as Android would, gives it a text field, runs its main thread for -Dseconds=N
 * (60 by default) and prints the field's text each time it changes. With -Dsigned.like=<apk> the
 * installed app has that APK's signatures, as the system would know them. At the end it prints the
 * self-updater's folder, its config file and its error log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMemoryMappedFileDataSource.class)
public class ImeHost {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String signedLike = System.getProperty("signed.like");
        if (signedLike != null) {
            PackageManager pm = context.getPackageManager();
            // The shadow's mutable package info is what PackageManager reports for this package.
            // Reading the archive's v2 signatures needs ShadowMemoryMappedFileDataSource, which
            // @Config installs.
            shadowOf(pm).getInternalMutablePackageInfo("com.norbelia.ime").signatures =
                    pm.getPackageArchiveInfo(signedLike, PackageManager.GET_SIGNATURES).signatures;
        }
        // Signatures are set before setupService because onCreate starts the update check at once.
        ImeService ime = Robolectric.setupService(ImeService.class);
        EditText edit = new EditText(context);
        EditorInfo info = new EditorInfo();
        // Makes the field's InputConnection the current one, so getCurrentInputConnection in
        // onMessage is not null. Without it, all typing would be dropped.
        ime.onCreateInputMethodInterface().startInput(edit.onCreateInputConnection(info), info);
        System.out.println("input method listening on UDP port " + new ConfigReader().getInputMethodPort());

        // Example: -Dseconds=5 gives now + 5000 ms. With no property, Integer.getInteger falls
        // back to 60, which is 60000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // Robolectric's main looper is paused: idle() runs the posts from the reader thread.
            // Without it, nothing would ever be typed.
            shadowOf(Looper.getMainLooper()).idle();
            // Prints only on a change, so an unchanged field stays quiet.
            if (!shown.equals(edit.getText().toString())) {
                shown = edit.getText().toString();
                System.out.println("field: " + shown);
            }
        }
        // Closing the connection makes readMsg return null and ends the service's reader thread.
        ime.onDestroy();
        // File.list gives null when the folder does not exist, which Arrays.toString prints as
        // "null".
        System.out.println(Resources.APK_FILE_DIR + ": " + Arrays.toString(new File(Resources.APK_FILE_DIR).list()));
        for (String name : new String[] {Resources.TT_FILE_NAME, Resources.APK_FILE_DIR + "error.log"}) {
            // Files the updater never wrote are skipped.
            if (new File(name).exists()) {
                System.out.println(name + ":\n" + new String(Files.readAllBytes(new File(name).toPath()), "UTF-8"));
            }
        }
    }
}
