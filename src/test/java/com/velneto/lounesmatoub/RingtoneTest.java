/*
 * Tests the row context menu entries that make a track the device's ringtone, notification or
 * alarm sound. setUp mounts external storage, registers the Media provider under MediaStore's
 * "media" authority, grants storage permission and launches the screen. choose picks an entry and
 * returns the system default of that kind, which is null when nothing was set. assertDefault
 * checks that the default points at the last inserted MediaStore row, a flagged copy of the first
 * track.
 */
package com.velneto.lounesmatoub;

import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Ringtone, notification and alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /** The device's MediaStore: keeps the rows added and answers their MIME type. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids are 1-based insertion positions, so the returned Uri of the n-th row ends in n
            // and getType subtracts 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Answers with the MIME type stored in the inserted row.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MIME_TYPE);
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static final int RINGTONE = 0;
    static final int NOTIFICATION = 1;
    static final int ALARM = 2;
    /**
     * These four arrays are indexed by RINGTONE, NOTIFICATION and ALARM (0 to 2), so one kind
     * selects its matching RingtoneManager type, menu label, MediaStore flag column and public
     * folder.
     */
    static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    static final String[] ENTRIES = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
    static final String[] FLAGS = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
    static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    final Application app = RuntimeEnvironment.getApplication();
    Media media;
    Audio468221 activity;

    @Before
    public void launch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the "media" authority, so the app's inserts into MediaStore land in
        // this provider.
        media = Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(app).grantPermissions(STORAGE);
        activity = StartExample.launch();
    }

    void writeSettings(boolean allowed) {
        // MODE_ERRORED on the write-settings op makes the app treat that permission as missing.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    Uri current(int kind) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[kind]);
    }

    /** Picks the kind's entry on the row; the default sound of that kind afterwards. */
    Uri choose(int row, int kind) {
        TrackInfoTest.choose(activity, row, ENTRIES[kind]);
        AndroidHost.idle();
        return current(kind);
    }

    /** The default of the kind is the last MediaStore row: a copy of the first track in the kind's folder. */
    void assertDefault(int kind) {
        ContentValues row = media.rows.get(media.rows.size() - 1);
        // The default Uri ends in the row count, that is, the id of the row inserted last.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.rows.size()), current(kind));
        assertTrue(row.getAsBoolean(FLAGS[kind]));
        assertEquals("Morning Tone", row.getAsString(TITLE));
        File copy = new File(row.getAsString(DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(FOLDERS[kind]), "track1.wav"), copy);
        // The copy has the full byte length, so the whole file was written.
        assertEquals(24044, copy.length());
    }

    @Test
    public void eachEntryMakesTheTrackThatDefault() {
        for (int kind : new int[] {RINGTONE, NOTIFICATION, ALARM}) {
            // Each kind adds its own row, so assertDefault always checks the newest one.
            choose(0, kind);
            assertDefault(kind);
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedFor() {
        writeSettings(false);
        for (boolean granted : new boolean[] {false, true}) {
            // Without write-settings access, nothing is set; an explanation dialog appears first.
            assertNull(choose(0, NOTIFICATION));
            AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.write_settings_permission_request),
                    ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
            explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AndroidHost.idle();
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", asked.getAction());
            writeSettings(granted);
            // The settings screen always returns RESULT_CANCELED, so the outcome depends only on
            // the op mode set just before: still denied in the first round, set in the second.
            shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
            AndroidHost.idle();
            assertEquals(granted, current(NOTIFICATION) != null);
        }
        assertDefault(NOTIFICATION);
    }

    @Test
    public void withoutStorageThePermissionIsRequested() {
        shadowOf(app).denyPermissions(STORAGE);
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            assertNull(choose(0, ALARM));
            // Denied storage makes the entry request exactly WRITE_EXTERNAL_STORAGE instead of
            // setting the sound.
            assertArrayEquals(new String[] {STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            // The answer comes back the way the system's permission screen sends it.
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
            AndroidHost.idle();
        }
        assertDefault(ALARM);
        // The denied round inserted nothing, so the granted round's row is the only one.
        assertEquals(1, media.rows.size());
    }

    @Test
    public void liveStreamIsRefusedAndAPhonelessDeviceOffersNoRingtone() {
        // Row 2 is the live stream: the entry is refused with a toast and no MediaStore row is
        // added.
        assertNull(choose(2, NOTIFICATION));
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(media.rows.isEmpty());

        // On a device with no phone, the menu drops the ringtone entry but keeps the notification
        // entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> entries = TrackInfoTest.menu(activity, 0);
        assertFalse(entries.contains(ENTRIES[RINGTONE]));
        assertTrue(entries.contains(ENTRIES[NOTIFICATION]));
    }
}
