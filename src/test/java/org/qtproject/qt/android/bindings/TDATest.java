/*
 * Calls TDA's methods directly, as the native side would, and reads their effects from
 * Robolectric's shadows of the system services. The areas covered are notification channels and
 * posts, audio devices and the ringtone, screen flags, wake locks and orientation, device
 * identity, intents started for dialing, sharing and settings screens, suspend handling,
 * restricted data, Do Not Disturb and network logging. LaunchedApp's launch runs first, so TDA and
 * the activity exist and the battery-optimisation exemption is already granted. The two manager
 * fields come from the same application as TDA, so the shadow state the tests set is the state TDA
 * sees.
 */
package org.qtproject.qt.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioGain;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

public class TDATest extends LaunchedApp
{
    /**
     * Its shadow records channels and posted notifications and keeps the policy and the
     * interruption filter between calls within a test.
     */
    final NotificationManager notifications = app().getSystemService(NotificationManager.class);
    final ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);

    @Test
    public void creationMakesChannelsAsksForExemptionAndFreesRotation()
    {
        Set<String> channels = new HashSet<>();
        for (Object channel : shadowOf(notifications).getNotificationChannels())
            channels.add(((NotificationChannel) channel).getId());
        // Creation leaves exactly these two channels and frees the orientation to full user.
        assertEquals(Set.of(TDA.NOTIFICATION_CHANNEL_CALL, TDA.NOTIFICATION_CHANNEL_BACKR), channels);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
        // Nothing is requested yet, because launch granted the exemption.
        assertNull(shadowActivity().getNextStartedActivityForResult());

        // Without the exemption, creating another TDA starts the exemption request for a result;
        // its data is package:<name>, so the scheme-specific part is the package name.
        exemptFromBatteryOptimisation(false);
        new TDA();
        Intent asked = shadowActivity().getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals(app().getPackageName(), asked.getData().getSchemeSpecificPart());
    }

    @Test
    public void listsAudioDevicesAndTellsTheWiredHeadset() throws Exception
    {
        AudioManager audio = app().getSystemService(AudioManager.class);
        shadowOf(audio).addOutputDevice(device(3, 0x2, "Speaker", AudioFormat.CHANNEL_OUT_STEREO), false);
        shadowOf(audio).addInputDevice(device(5, 0x80000004, "Mic", AudioFormat.CHANNEL_IN_MONO), false);
        String devices = tda.GetAudioDevices();
        // Each line is expected to hold the direction, the id, the type that AudioDeviceInfo
        // derives (0x2 becomes 2, 0x80000004 becomes 15), the channel counts from the masks
        // (stereo 2, mono 1), the rates, and the name.
        assertTrue(devices, devices.contains("O:3:2:2,:48000,:Speaker\n"));
        assertTrue(devices, devices.contains("I:5:15:1,:48000,:Mic\n"));

        audio.setWiredHeadsetOn(true);
        // The answer is an int, 1 or 0, that follows the wired-headset flag.
        assertEquals(1, tda.IsWiredHeadsetOn());
        audio.setWiredHeadsetOn(false);
        assertEquals(0, tda.IsWiredHeadsetOn());
    }

    /** A device as the audio system reports it: id, internal device type, name, one channel mask, 48000 Hz. */
    static AudioDeviceInfo device(int id, int internalType, String name, int channelMask) throws Exception
    {
        // AudioHandle, AudioDevicePort and the AudioDeviceInfo constructor are not public, so they
        // are reached by reflection and setAccessible.
        Class<?> handle = Class.forName("android.media.AudioHandle");
        Class<?> port = Class.forName("android.media.AudioDevicePort");
        Constructor<?> newHandle = handle.getDeclaredConstructor(int.class);
        // This parameter list must match the platform's AudioDevicePort constructor exactly, or
        // getDeclaredConstructor throws NoSuchMethodException.
        Constructor<?> newPort = port.getDeclaredConstructor(handle, String.class, int[].class, int[].class, int[].class,
                int[].class, AudioGain[].class, int.class, String.class, int[].class, int[].class);
        Constructor<AudioDeviceInfo> newInfo = AudioDeviceInfo.class.getDeclaredConstructor(port);
        newHandle.setAccessible(true);
        newPort.setAccessible(true);
        newInfo.setAccessible(true);
        return newInfo.newInstance(newPort.newInstance(newHandle.newInstance(id), name, new int[] {48000},
                new int[] {channelMask}, new int[0], new int[] {AudioFormat.ENCODING_PCM_16BIT}, new AudioGain[0],
                internalType, "", new int[0], new int[0]));
    }

    @Test
    public void screenStaysOnWithProximityLockAndOrientationLocks()
    {
        // With both arguments 1, the window keeps the screen on and a wake lock is held; the
        // latest wake lock created is taken to be that lock.
        tda.ScreenOn(1, 1);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());
        // With both arguments 0, the flag is cleared and that same lock is released.
        tda.ScreenOn(0, 0);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(proximity.isHeld());

        // Video locking fixes the current orientation, settings locking forces portrait, and 0
        // returns either one to full user.
        tda.LockVideoScreenOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        tda.LockVideoScreenOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
        tda.LockSettingsScreenOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        tda.LockSettingsScreenOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
    }

    @Test
    public void deviceNameJoinsManufacturerModelAndProduct()
    {
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Phone 2");
        ShadowBuild.setProduct("ph2");
        // The manufacturer and model are joined with a space, and the product follows after a
        // comma.
        assertEquals("Maker Phone 2,ph2", tda.GetDeviceName());
        // A model that already starts with the manufacturer and contains the product comes back
        // unchanged.
        ShadowBuild.setModel("Maker ph2");
        assertEquals("Maker ph2", tda.GetDeviceName());

        // addCS puts the separator only between two non-empty parts; a null or empty side yields
        // the other part alone.
        assertEquals("a,b", tda.addCS("a", ",", "b"));
        assertEquals("b", tda.addCS(null, ",", "b"));
        assertEquals("b", tda.addCS("", ",", "b"));
        assertEquals("a", tda.addCS("a", ",", null));
        assertEquals("a", tda.addCS("a", ",", ""));

        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b");
        assertEquals("5e1f0a2b", tda.GetSSAID());
    }

    @Test
    public void incomingCallNotifiesAndRings()
    {
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // ShadowMediaPlayer prepares only sources it has media info for, so the default ringtone
        // is registered before NewCall plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), tone), new ShadowMediaPlayer.MediaInfo());
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        tda.NewCall("Alice", 1);
        // The call notification is expected under id 0, on the call channel.
        Notification call = shadowOf(notifications).getNotification(0);
        assertEquals(TDA.NOTIFICATION_CHANNEL_CALL, call.getChannelId());
        assertEquals("Incoming call From: Alice", text(call));
        assertTrue(tda.newRingtone.isPlaying());
        tda.CancelCall();
        assertFalse(tda.newRingtone.isPlaying());

        tda.NewCall("Bob", 0);
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Only Bob's notification remains, so Alice's does not stay beside it.
        assertEquals(1, all.size());
        assertEquals("Incoming call From: Bob", text(all.get(0)));
        // Posting the background notification must leave the call notification's PendingIntent
        // uncancelled.
        tda.doNotify("running");
        assertFalse(shadowOf(all.get(0).contentIntent).isCanceled());
    }

    @Test
    public void backgroundNotificationIsPostedAndRemoved()
    {
        tda.doNotify("running");
        // The background notification is expected under id 44506 on its own channel, apart from
        // the call's id 0.
        Notification background = shadowOf(notifications).getNotification(44506);
        assertEquals(TDA.NOTIFICATION_CHANNEL_BACKR, background.getChannelId());
        assertEquals("running", text(background));
        // An empty text removes it instead of posting an empty notification.
        tda.doNotify("");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    static String text(Notification notification)
    {
        // Throws NullPointerException if the notification has no EXTRA_TEXT.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void dialsAndStartsTheActivity()
    {
        tda.CallForward("0123456");
        // CallForward and StartActivity start through the application, so their intents are read
        // from its shadow rather than the activity's.
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("0123456", dial.getData().getSchemeSpecificPart());

        tda.StartActivity();
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(TDAActivity.class.getName(), start.getComponent().getClassName());
        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void sharesFilesThroughTheFileProvider()
    {
        String files = tda.getAppFilesDirpath();
        tda.Share(files + "/take.wav", "audio/wav");
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The FileProvider URI has the package name as its authority and maps the files dir to the
        // path segment files.
        assertEquals("content://" + app().getPackageName() + "/files/take.wav", uri.toString());

        // Comma-separated paths make ACTION_SEND_MULTIPLE, with one URI for each.
        tda.Share(files + "/a.wav," + files + "/b.wav", "audio/wav");
        send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // A file outside the files dir (here the cache dir) and an empty path both start nothing.
        tda.Share(new File(app().getCacheDir(), "outside.wav").getPath(), "audio/wav");
        tda.Share("", "audio/wav");
        assertNull(shadowActivity().getNextStartedActivity());
    }

    Intent shared()
    {
        Intent chooser = shadowActivity().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Each share is expected as a chooser that wraps the actual send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void suspendingMovesToBackOnSamsungOnly()
    {
        // On samsung, 1 moves the task to the back and returns 1, while 0 leaves it and returns 0.
        ShadowBuild.setManufacturer("samsung");
        assertEquals(0, tda.onApplicationSuspended(0));
        assertFalse(shadowActivity().isTaskMovedToBack());
        assertEquals(1, tda.onApplicationSuspended(1));
        assertTrue(shadowActivity().isTaskMovedToBack());

        // Right after testDoNotDisturb has sent the user to the access settings, one suspend
        // returns 0 and the next returns 1 again.
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        tda.testDoNotDisturb(true);
        assertEquals(0, tda.onApplicationSuspended(1));
        assertEquals(1, tda.onApplicationSuspended(1));

        ShadowBuild.setManufacturer("Maker");
        // Another manufacturer gets 0 even for 1.
        assertEquals(0, tda.onApplicationSuspended(1));
    }

    @Test
    public void restrictedDataUsageOnMeteredNetworks()
    {
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        shadow.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        // On Wi-Fi, the answer is expected to be -1.
        assertEquals(-1, tda.testRestrictedDataUsage(true));

        shadow.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        shadow.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        // On mobile data with background restriction enabled, it returns 0 and opens the settings
        // screen for the restriction; once the restriction is disabled, it returns 1 and opens
        // nothing.
        assertEquals(0, tda.testRestrictedDataUsage(true));
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, shadowActivity().getNextStartedActivity().getAction());
        shadow.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        assertEquals(1, tda.testRestrictedDataUsage(true));
        assertNull(shadowActivity().getNextStartedActivity());
    }

    static NetworkInfo network(int type)
    {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void doNotDisturbNeedsPolicyAccessAndRestoresThePolicy()
    {
        ShadowNotificationManager shadow = shadowOf(notifications);
        shadow.setNotificationPolicyAccessGranted(false);
        // Saved to show that, without policy access, setDoNotDisturb leaves the filter unchanged.
        int filter = notifications.getCurrentInterruptionFilter();
        // Without access, it returns 0 and opens the policy-access settings.
        assertEquals(0, tda.testDoNotDisturb(true));
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowActivity().getNextStartedActivity().getAction());
        tda.setDoNotDisturb(true);
        assertEquals(filter, notifications.getCurrentInterruptionFilter());

        shadow.setNotificationPolicyAccessGranted(true);
        assertEquals(1, tda.testDoNotDisturb(true));
        assertNull(shadowActivity().getNextStartedActivity());
        NotificationManager.Policy earlier = new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_CALLS,
                NotificationManager.Policy.PRIORITY_SENDERS_ANY, 0);
        // A policy set beforehand, so that turning Do Not Disturb off can be checked to restore
        // it.
        notifications.setNotificationPolicy(earlier);
        tda.setDoNotDisturb(true);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        // When on, the filter is priority and the policy allows media only.
        assertEquals(NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA, notifications.getNotificationPolicy().priorityCategories);
        tda.setDoNotDisturb(false);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        // When off, the filter is all again and the earlier policy comes back, compared with
        // Policy.equals.
        assertEquals(earlier, notifications.getNotificationPolicy());
    }

    @Test
    public void logsOneLineEachNetwork()
    {
        // Cleared first, so only the lines from this call are counted.
        ShadowLog.clear();
        tda.logNetworks();
        // At least one network must exist, or matching counts would prove nothing.
        assertTrue(connectivity.getAllNetworks().length > 0);
        assertEquals(connectivity.getAllNetworks().length, ShadowLog.getLogsForTag("TDA").size());
    }
}
