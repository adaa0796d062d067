/*
 * Exercises the activity's static entry points under Robolectric: the share chooser, the activity
 * indicator, alert dialogs and their callbacks, queued messages, app links, process and package
 * checks and the language code. Messages meant for the game are read back from TestDevice.sent.
 * Work posted to the main thread runs only when the main Looper is idled, which click, pressBack
 * and the queued-message test rely on. The activity starts from the package manager's launch
 * intent for the app, so it runs as the manifest declares.
 */
package com.quarobex.puzzleretreat;

import static com.quarobex.puzzleretreat.TestDevice.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PuzzleRetreatAndroidActivityTest {
    private ActivityController<PuzzleRetreatAndroidActivity> controller;
    private PuzzleRetreatAndroidActivity activity;

    @Before
    public void startFromManifest() {
        // progressDialog is static and outlives the previous test's activity, so it is cleared;
        // otherwise an old dialog could count as the first.
        PuzzleRetreatAndroidActivity.progressDialog = null;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quarobex.puzzleretreat");
        controller = Robolectric.buildActivity(PuzzleRetreatAndroidActivity.class, launch).setup();
        activity = controller.get();
    }

    private static void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsInstanceAndDebuggableFromTheManifest() {
        assertSame(activity, PuzzleRetreatAndroidActivity.instance);
        assertEquals("com.quarobex.puzzleretreat", activity.getPackageName());
        // Not debuggable by default; setting FLAG_DEBUGGABLE and going back through start shows
        // the flag is read again when the activity starts.
        assertFalse(PuzzleRetreatAndroidActivity.isDebuggable);

        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        controller.pause().stop().restart().start();
        assertTrue(PuzzleRetreatAndroidActivity.isDebuggable);
    }

    @Test
    public void shareListStartsAChooserAroundPlainText() {
        PuzzleRetreatAndroidActivity.ShowShareList("Share", "My puzzle", "Try this level");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, with the subject and text as
        // extras.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("My puzzle", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Try this level", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void activityIndicatorKeepsTheFirstUntilHiddenOrPaused() {
        PuzzleRetreatAndroidActivity.ShowActivityIndicator(120);
        Dialog first = PuzzleRetreatAndroidActivity.progressDialog;
        assertTrue(first.isShowing());
        assertEquals(120, first.getWindow().getAttributes().y);

        // A second call while the first dialog shows keeps that dialog and its y of 120; the 300
        // is ignored.
        PuzzleRetreatAndroidActivity.ShowActivityIndicator(300);
        assertSame(first, PuzzleRetreatAndroidActivity.progressDialog);
        assertEquals(120, first.getWindow().getAttributes().y);

        PuzzleRetreatAndroidActivity.HideActivityIndicator();
        assertFalse(first.isShowing());
        // Once hidden, the next call makes a new dialog placed at the new y of 300.
        PuzzleRetreatAndroidActivity.ShowActivityIndicator(300);
        Dialog second = PuzzleRetreatAndroidActivity.progressDialog;
        assertNotSame(first, second);
        assertEquals(300, second.getWindow().getAttributes().y);

        // Pausing the activity hides the indicator.
        controller.pause();
        assertFalse(second.isShowing());
    }

    /**
     * Clicks a button on the newest dialog, then idles the main Looper so anything the click
     * posted has run before sent is read.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        runMainLooper();
        return dialog;
    }

    /**
     * Sends a full back press, key down then up, and reports whether the dialog is still showing
     * afterward.
     */
    private static boolean pressBack() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        runMainLooper();
        return dialog.isShowing();
    }

    @Test
    public void dialogButtonsSendTheirOwnCallbacksAndDismiss() {
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        // Each button of a fresh three-button dialog sends its own callback to Menu and closes the
        // dialog, so sent follows the order of the buttons array.
        for (int button : buttons) {
            PuzzleRetreatAndroidActivity.ShowDialogComplex("Title", "Text", "OK", "Cancel", "Other",
                    "Menu", "OnOk", "OnCancel", "OnAlt");
            assertFalse(click(button).isShowing());
        }
        assertEquals(Arrays.asList("UnitySendMessage(Menu, OnOk, )", "UnitySendMessage(Menu, OnCancel, )",
                "UnitySendMessage(Menu, OnAlt, )"), sent());

        // This ShowDialogOK takes no receiver or callback, so its click adds nothing and the count
        // stays 3.
        PuzzleRetreatAndroidActivity.ShowDialogOK("Title", "Text", "OK");
        assertFalse(click(DialogInterface.BUTTON_POSITIVE).isShowing());
        assertEquals(3, sent().size());
    }

    @Test
    public void backCancelsOnlyWhenACancelLabelWasGiven() {
        // With no cancel label, back leaves the dialog open and sends nothing.
        PuzzleRetreatAndroidActivity.ShowDialogOK("Title", "Text", "OK", "Menu", "OnOk");
        assertTrue(pressBack());
        assertEquals(Collections.emptyList(), sent());

        // With a cancel label, back closes the dialog and sends OnCancel; the neutral label and
        // its callback are null here.
        PuzzleRetreatAndroidActivity.ShowDialogComplex("Title", "Text", "OK", "Cancel", null,
                "Menu", "OnOk", "OnCancel", null);
        assertFalse(pressBack());
        assertEquals(Collections.singletonList("UnitySendMessage(Menu, OnCancel, )"), sent());
    }

    @Test
    public void queuedMessageWaitsForTheMainLooper() {
        // QueueSendMessage only posts, so nothing is recorded until the main Looper runs.
        activity.QueueSendMessage("Game", "OnLater", "42");
        assertEquals(Collections.emptyList(), sent());
        runMainLooper();
        assertEquals(Collections.singletonList("UnitySendMessage(Game, OnLater, 42)"), sent());
    }

    /**
     * Replaces the ActivityManager's running-process list with this single process.
     */
    private static void setProcess(String name, int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = name;
        process.importance = importance;
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    /**
     * Registers a package with the shadow package manager so lookups by name find it.
     */
    private static void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Returns the data URI of the next activity started from the test activity.
     */
    private String openedUri() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void appLinkOpensTheAppOnlyWhenInstalledAndRunningAsRequired() {
        installPackage("com.example.game");
        // Installed and not required to be running: the app URI opens.
        PuzzleRetreatAndroidActivity.OpenAppLink("com.example.game", "game://level", "https://example.com/game", false);
        assertEquals("game://level", openedUri());

        // With the last argument true the app must also be running; no process is listed in this
        // test, so the web URL opens instead.
        PuzzleRetreatAndroidActivity.OpenAppLink("com.example.game", "game://level", "https://example.com/game", true);
        assertEquals("https://example.com/game", openedUri());

        // Not installed: the web URL opens.
        PuzzleRetreatAndroidActivity.OpenAppLink("com.example.none", "none://level", "https://example.com/none", false);
        assertEquals("https://example.com/none", openedUri());
    }

    @Test
    public void processRunsOnlyWhenListedWithImportanceUpTo400() {
        // Importance 400 counts as running, while an unlisted name and importance 1000 do not.
        setProcess("com.example.game", 400);
        assertTrue(PuzzleRetreatAndroidActivity.IsActivityRunning("com.example.game"));
        assertFalse(PuzzleRetreatAndroidActivity.IsActivityRunning("com.example.other"));
        setProcess("com.example.game", 1000);
        assertFalse(PuzzleRetreatAndroidActivity.IsActivityRunning("com.example.game"));
    }

    @Test
    public void packageExistsOnlyWhenInstalled() {
        installPackage("com.example.game");
        assertTrue(PuzzleRetreatAndroidActivity.DoesAppPackageNameExist("com.example.game"));
        assertFalse(PuzzleRetreatAndroidActivity.DoesAppPackageNameExist("com.example.none"));
    }

    @Test
    public void languageCodeIsTheDefaultLocale() {
        // The default Locale is JVM-wide, so it is saved and restored in finally to leave other
        // tests unaffected.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // The code follows Locale.toString: language and country joined by an underscore, or
            // the language alone when there is no country.
            assertEquals("en_US", PuzzleRetreatAndroidActivity.GetCurrentLanguageCode());
            Locale.setDefault(new Locale("fr"));
            assertEquals("fr", PuzzleRetreatAndroidActivity.GetCurrentLanguageCode());
        } finally {
            Locale.setDefault(before);
        }
    }
}
