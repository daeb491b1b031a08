/*
 * Drives the launched TDAActivity as Android would and checks what reaches TDA and the shadowed
 * native side: permission answers, volume keys, night-mode changes, incoming intents that carry
 * text, files or content URIs, and a file picked through a chooser. LaunchedApp's launch runs
 * first, so the activity, the TDA and the emptied NativeSide lists already exist. The helpers
 * create files under the app's files dir and register content bytes with the shadow resolver.
 * Copies of received content are made on a thread of their own, so the tests read results through
 * received, which polls until the expected count arrives.
 */
package org.qtproject.qt.android.bindings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class TDAActivityTest extends LaunchedApp
{
    /**
     * The recorded request is compared with this array element by element, and the results passed
     * back line up with it, so the order matters.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void launchAsksForPermissionsAndCountsTheDenied()
    {
        // The launch has already asked, so this is the launch's request; its request code is
        // reused for both answers below.
        PermissionsRequest request = shadowActivity().getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Before any answer, the expected value is 0x8021, not the 0 or 1 that appear once results
        // have come in.
        assertEquals(0x8021, tda.GetDeniedPermissions());

        // Granting audio and denying notifications gives 0, while denying both gives 1, so a
        // denied notification permission on its own adds nothing.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(0, tda.GetDeniedPermissions());

        activity.TestAndAskPermissions();
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, tda.GetDeniedPermissions());
    }

    @Test
    public void volumeKeysMoveTheSelectedStream()
    {
        // The shadow AudioManager keeps this volume, so the key press shows up as a step from 5 to
        // 6.
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        tda.SetAudioOutUsage(AudioManager.STREAM_MUSIC);
        // onKeyDown consumes the key and moves the stream chosen by SetAudioOutUsage, which is
        // recorded in the static volume_selector.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(AudioManager.STREAM_MUSIC, TDA.volume_selector);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // For an alarm usage, the selector is expected to switch to the voice-call stream, whose
        // volume then reads 5.
        tda.SetAudioOutUsage(AudioManager.STREAM_ALARM);
        tda.VolumeUpDown(0);
        assertEquals(AudioManager.STREAM_VOICE_CALL, TDA.volume_selector);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void nightModeIsToldToTheNativeSideOnChange()
    {
        // Copies the current configuration and swaps only the night bits of uiMode, so night mode
        // is the only thing that differs.
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        controller.configurationChange(night);
        assertTrue(tda.GetDarkMode());
        // The false comes from starting the app in launch, since the list was emptied before it;
        // the true comes from this change.
        assertEquals(Arrays.asList(false, true), NativeSide.nightModes);

        // Applying the same night configuration again adds nothing, so only an actual change of
        // mode is reported.
        controller.configurationChange(night);
        assertEquals(Arrays.asList(false, true), NativeSide.nightModes);
    }

    @Test
    public void receivedContentReachesTheNativeSide() throws Exception
    {
        // TDA writes incoming text and copies into the temp path and puts audio/wav copies into
        // the audio path; both are set here, under the app's files dir.
        File temp = dir("temp");
        File audioDir = dir("audio");
        tda.setTempPathAbs(temp.getPath());
        tda.setAudioFilesPath(audioDir.getPath());

        // Shared text is written to a new textfile-<number>.txt in the temp dir, and that path is
        // handed over.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "some text"));
        File text = new File(received(1));
        assertEquals(temp, text.getParentFile());
        assertTrue(text.getName().matches("textfile-\\d+\\.txt"));
        assertEquals("some text", read(text));

        File song = readableFile("temp", "song.mp3");
        // A file: URI is handed over as its own path, with no copy made.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song)));
        assertEquals(song.getPath(), received(2));

        // Content is copied, and the MIME type becomes part of the name: audio/mpeg gives
        // content-file-<number>-audio.mpeg.
        controller.newIntent(send(content("content://media/audio/7", "mp3 data"), "audio/mpeg"));
        File copy = new File(received(3));
        assertEquals(temp, copy.getParentFile());
        assertTrue(copy.getName().matches("content-file-\\d+-audio\\.mpeg"));
        assertEquals("mp3 data", read(copy));

        // audio/wav content goes to the audio dir instead of the temp dir.
        controller.newIntent(send(content("content://media/audio/8", "wav data"), "audio/wav"));
        File wav = new File(received(4));
        assertEquals(audioDir, wav.getParentFile());
        assertEquals("wav data", read(wav));

        // This provider reports no type, so the copy takes the display name from its query, memo,
        // with no number added.
        Robolectric.setupContentProvider(UntypedProvider.class, "untyped");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, content("content://untyped/9", "memo data")));
        File untyped = new File(received(5));
        assertEquals(new File(temp, "memo"), untyped);
        assertEquals("memo data", read(untyped));

        // A send without a stream and a mailto: view hand nothing over, so the count stays at
        // five.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("audio/wav"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone")));
        assertEquals(5, NativeSide.received.size());
    }

    @Test
    public void contentOpenedAtLaunchWaitsUntilTheNativeSideAsks() throws Exception
    {
        File song = readableFile("temp", "song.mp3");
        // launchInNewProcess clears TDAActivity's static activity and TDA, so the launch intent
        // arrives before any TDA exists.
        launchInNewProcess(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song)));
        TDA started = new TDA();
        // With no TDA at launch, the intent is held rather than pushed; the native side fetches it
        // once, and a second fetch gives null.
        assertTrue(NativeSide.received.isEmpty());
        assertEquals(song.getPath(), started.getRecievedIntent());
        assertNull(started.getRecievedIntent());
    }

    @Test
    public void pickedFileReachesTheNativeSide() throws Exception
    {
        // requestFile starts a chooser for a result, wrapping an ACTION_GET_CONTENT intent of the
        // given type.
        tda.requestFile("audio/*");
        Intent chooser = shadowActivity().getNextStartedActivityForResult().intent;
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("audio/*", get.getType());
        shadowActivity().receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(NativeSide.received.isEmpty());

        File picked = readableFile("picked", "take.mp3");
        tda.requestFile("audio/*");
        shadowActivity().receiveResult(shadowActivity().getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Exactly one path, that of the picked file, arrives, which also shows the cancelled pick
        // sent nothing.
        assertEquals(Collections.singletonList(picked.getPath()), NativeSide.received);
    }

    /** Names its content but reports no MIME type for it. */
    public static class UntypedProvider extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        /**
         * The null type is what sends this case down the display-name path.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Ignores the projection and selection and always returns a single row that names the
            // content memo.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"memo"});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The result of mkdirs is not checked, since the dir may already exist from an earlier call.
     */
    File dir(String name)
    {
        File dir = new File(tda.getAppFilesDirpath(), name);
        dir.mkdirs();
        return dir;
    }

    File readableFile(String dirName, String name) throws Exception
    {
        File file = new File(dir(dirName), name);
        // One byte, so the file exists and is not empty.
        Files.write(file.toPath(), new byte[] {1});
        return file;
    }

    static Uri content(String uri, String data)
    {
        Uri content = Uri.parse(uri);
        // When this Uri is opened, the shadow resolver serves these bytes.
        shadowOf(app().getContentResolver()).registerInputStream(content,
                new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        return content;
    }

    static Intent send(Uri stream, String type)
    {
        // ACTION_SEND with the stream in EXTRA_STREAM, the form a share from another app takes.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream);
    }

    static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits for the count-th path handed to the native side: copies are made in a thread of their own. */
    static String received(int count) throws InterruptedException
    {
        // Polls every 10 ms, up to 500 times, about five seconds; if the path never arrives, get
        // throws and the test fails.
        for (int i = 0; i < 500 && NativeSide.received.size() < count; i++) Thread.sleep(10);
        return NativeSide.received.get(count - 1);
    }
}
