/*
 * Bridges native code to Android services: audio properties and devices, screen and proximity wake
 * lock, orientation, notifications for an incoming call and for background running, Do Not
 * Disturb, Data Saver checks, file sharing, and AES-GCM encryption with a key held in the Android
 * keystore. The constructor reads context, window and activity from static fields of TDAActivity,
 * so it must run after that activity has set them. It then registers itself through linkTDA,
 * creates the notification channels, builds the wake lock and asks for a battery-optimization
 * exemption. State kept between calls includes the static volume_selector and GCM_IV_LENGTH,
 * prevNightMode, intestDoNotDisturb and savedNotificationPolicy, and native methods carry events
 * back to native code.
 */
package org.qtproject.qt.android.bindings;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class TDA
{

    /**
     * Obtained once in the constructor; used for the output properties, the headset check, the
     * device list and volume changes.
     */
    private AudioManager audio;
    Context appcontext;
    Window wnd;
    Resources res;
    /**
     * Both audio strings are read once in the constructor and returned as AudioManager gave them,
     * which is null if the property is not supported.
     */
    String AudioSamplerate;
    String AudioBufferSize;
    static ProgressDialog myProgressDialog;
    int rtstatus;
    /**
     * Starts as UNDEFINED, so the first setNightMode call always reports to native code: the
     * masked value is either NO or YES, and neither equals UNDEFINED.
     */
    private int prevNightMode = Configuration.UI_MODE_NIGHT_UNDEFINED;
    String app_name,package_name;
    static TDAActivity mainActivity;
    /**
     * Proximity wake lock that turns the screen off while something covers the sensor; only
     * ScreenOn acquires or releases it.
     */
    private PowerManager.WakeLock pmWakeLock;
    /**
     * Set when testDoNotDisturb opens the policy settings screen; onApplicationSuspended reads it
     * and clears it.
     */
    private boolean intestDoNotDisturb = false;
    /**
     * Policy captured by setDoNotDisturb(true) on API 28+ and put back by setDoNotDisturb(false).
     */
    NotificationManager.Policy savedNotificationPolicy = null;

    /**
     * Stream type used by VolumeUpDown; its initial 0 equals AudioManager.STREAM_VOICE_CALL.
     */
    static int volume_selector = 0;
    /**
     * Written by doEncryption with the length of the IV it produced and read by doDecryption to
     * split its input, so it holds 12 until an encryption runs in this process.
     */
    private static int GCM_IV_LENGTH = 12; 

    public static native void nightMode(boolean On);

    static final String NOTIFICATION_CHANNEL_CALL = "LuciInCall";
    static final String NOTIFICATION_CHANNEL_BACKR = "LuciBackR";

    public static native void onReceiveIntentInfo(String uri);

    public TDA()
    {
        if (appcontext!=null)
            return;

        // Context, activity and window all come from statics of TDAActivity; when the context is
        // missing, every other field stays null.
        appcontext=TDAActivity.currentContext;
        if (appcontext==null) {
            Log.i("TDA","NO APP CONTEXT CHECK Activity is TDAActivity in AndroidManifest.xml");
            return; //Something has gone wrong. We should not have arrived here without an App Context.
        }
        mainActivity=TDAActivity.mainActivity;
        wnd = TDAActivity.wnd;

        res = appcontext.getResources();

        package_name = appcontext.getPackageName();
        // getApplicationName reads appcontext, so appcontext must be assigned first.
        app_name = getApplicationName();

        // Must be set before createNotificationChannel below, which uses it. The field's own null
        // initializer runs before this constructor body, so it does not undo this assignment.
        notificationManager = (NotificationManager) appcontext.getSystemService(Context.NOTIFICATION_SERVICE);

        newRingtone = null;

        audio = (AudioManager) appcontext.getSystemService(Context.AUDIO_SERVICE);

        Log.i("TDA","Build.VERSION.SDK_INT: "+android.os.Build.VERSION.SDK_INT);
        AudioSamplerate = audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        AudioBufferSize = audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        // Hands this instance to the activity.
        mainActivity.linkTDA(this);

        createNotificationChannel();
        PowerManager powerManager = (PowerManager) appcontext.getSystemService(Context.POWER_SERVICE);

        // The tag string only labels the lock; it has no effect on how the lock works.
        pmWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,"auto screen off");

        // Runs last because it needs package_name and mainActivity, and it may start the system
        // settings screen.
        TestAndAskWhiteList();
    
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }

    NotificationManager notificationManager=null;

    /**
     * A labelRes of 0 means the label is not a string resource, so the plain nonLocalizedLabel is
     * used instead of a localized lookup.
     */
    public String getApplicationName() {
        ApplicationInfo applicationInfo = appcontext.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : appcontext.getString(stringId);
    }

    public String GetAudioSamplerate()
    {
        return AudioSamplerate;
    }
    public String GetAudioBuffersize()
    {
        return AudioBufferSize;
    }
    public void SetAudioOutUsage(int value)
    {
        // Any other value selects STREAM_VOICE_CALL. The field is static, so all
        // instances share it.
        if (value==AudioManager.STREAM_MUSIC)
            volume_selector = AudioManager.STREAM_MUSIC;
        else
            volume_selector = AudioManager.STREAM_VOICE_CALL;
    }
    public String getAppFilesDirpath()
    {
        return appcontext.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * Passes the activity's wait_for_permissions value through unchanged.
     */
    public int GetDeniedPermissions()
    {
        return mainActivity.wait_for_permissions;
    }
    /**
     * Returns 1 or 0 instead of a boolean so that native callers get a plain int.
     */
    public int IsWiredHeadsetOn()
    {
        if (audio.isWiredHeadsetOn()) {
            Log.i("TDA","WiredHeadsetOn Yes");
            return 1;
        }
        Log.i("TDA","WiredHeadsetOn No");
        return 0;
    }

    /**
     * Window flags and the wake lock are changed on the UI thread. On keeps the display awake;
     * lock acquires the proximity wake lock, and 0 releases it. A default wake lock counts
     * references, so the isHeld checks keep repeated calls from stacking acquires or releasing a
     * lock that is not held.
     */
    public void ScreenOn(final int On,final int lock)
    {
        if (appcontext==null) 
            return; 

        mainActivity.runOnUiThread(new Runnable(){
        @Override public void run(){
            if(On!=0)
                wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                wnd.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (pmWakeLock!=null)
            {
                if (lock!=0)
                if (!pmWakeLock.isHeld()) { pmWakeLock.acquire();  }

                if (lock==0)
                if (pmWakeLock.isHeld()) { pmWakeLock.release();  }
            }
        }});

    }

    /**
     * Native code is notified only when the masked value changes. For example, two consecutive YES
     * configurations send nightMode(true) once, and a later NO sends nightMode(false).
     * prevNightMode is updated every time.
     */
    public void setNightMode(Configuration newConfig)
    {
        int night = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK);

        Log.i("TDATDA","setNightMode night is "+night);

        if (night!=prevNightMode)
            nightMode(night == Configuration.UI_MODE_NIGHT_YES);
        prevNightMode=night; 
    }

    /**
     * Reflects the last configuration passed to setNightMode; it stays false until that method has
     * run.
     */
    public boolean GetDarkMode()
    {
        return prevNightMode  == Configuration.UI_MODE_NIGHT_YES;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = "Incomming Call";
        String description = "Shows you have an incomming call";
        // Both channels use IMPORTANCE_LOW, so their notifications show without sound.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_CALL, name,NotificationManager.IMPORTANCE_LOW);
        chan.setDescription(description);
        notificationManager.createNotificationChannel(chan);
 
        name = "Background Running";
        description = "Indicating that LUCI is running in the background, letting you select it to the forground";
        chan = new NotificationChannel(NOTIFICATION_CHANNEL_BACKR, name,NotificationManager.IMPORTANCE_LOW);
        chan.setDescription(description);
        notificationManager.createNotificationChannel(chan);
    }

    public void TestAndAskWhiteList()
    {
        PowerManager pm = (PowerManager) appcontext.getSystemService(Context.POWER_SERVICE);

        // The exemption is asked for only when missing; sustained performance is requested either way.
        if (pm.isIgnoringBatteryOptimizations(package_name))
        {
            Log.i("TDA","isIgnoringBatteryOptimizations");
        }     
        else
        {  
            Log.i("TDA","TestAndAskWhiteList");
            // The settings request needs the app's package as a URI; the activity result uses
            // request code 0.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.fromParts("package", package_name, "#"));
            mainActivity.startActivityForResult(intent, 0);
        }
        
        // isSustainedPerformanceModeSupported and setSustainedPerformanceMode need API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        if (pm.isSustainedPerformanceModeSupported())
        {
            Log.i("TDA","SustainedPerformanceModeSupported");

            // Window changes must be made on the UI thread.
            mainActivity.runOnUiThread(new Runnable() {
	            @Override public void run() {
                    wnd.setSustainedPerformanceMode(true);
                }});
        }
    }

    /**
     * Any nonzero lock freezes the current orientation; 0 goes back to following the sensor and
     * user setting.
     */
    public void LockVideoScreenOrientation(int lock) 
    {
        if (lock!=0)
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        else
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }
    /**
     * Any nonzero lock forces portrait; 0 restores FULL_USER.
     */
    public void LockSettingsScreenOrientation(int lock) 
    {
        if (lock!=0)
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }

    /**
     * Builds "manufacturer model,product" without duplicating parts. For example, manufacturer
     * "Maker", model "Phone 5" and product "p5" give "Maker Phone 5,p5". The product is skipped
     * when the model already contains it, and both checks are case-sensitive.
     */
    public String GetDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (!model.startsWith(manufacturer)) {
            model = manufacturer+" "+model;
        }
        if (!model.contains(Build.PRODUCT)) {
            model = addCS(model,",",Build.PRODUCT);
        }
        return model;
    }

    public String GetOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public int GetOSApi() {
        return Build.VERSION.SDK_INT;
    }

    public int GetAppApi() {
        return TDAActivity.currentContext.getApplicationInfo().targetSdkVersion;
    }

    /**
     * Appends addition after delimiter. When addition is null or empty, s is returned unchanged,
     * even if s is null. When s is null or empty, addition alone is returned. For example,
     * addCS("a", ",", "b") returns "a,b", and addCS("", ",", "b") returns "b".
     */
    public String addCS(String s, String delimiter, String addition) {
        if (addition!=null) {
            if (!addition.isEmpty()) {
                if (s==null) {
                    s = addition;                     
                } else {
                    if (s.isEmpty()) {
                        s = addition; 
                    } else {
                        s=s+delimiter;
                        s=s+addition;
                    }
                }                
            }
        }        
        return s;
    }

    /**
     * Returns "" when there is no context or on APIs below 26; otherwise it returns the ANDROID_ID
     * setting for this app.
     */
    public String GetSSAID()
    {   if (appcontext==null) return "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Settings.Secure.getString(appcontext.getContentResolver(),
                                             Settings.Secure.ANDROID_ID);
        } else
            return "";
    }

    /**
     * Emits one line per input or output device in the form
     * direction:id:type:counts:rates:productName, where each count and rate is followed by a
     * comma. For example, an output with id 3, type 2, 2 channels and 48000 Hz gives
     * "O:3:2:2,:48000,:name". An empty array leaves nothing between its colons.
     */
    public String GetAudioDevices()
    {
        StringBuffer buffer = new StringBuffer("");

        AudioDeviceInfo[] deviceInfo = audio.getDevices(AudioManager.GET_DEVICES_ALL);
        for (AudioDeviceInfo device : deviceInfo) {

            if (device.isSink())
                buffer.append("O:");
            else
                buffer.append("I:");

            buffer.append(String.valueOf(device.getId()));
            buffer.append(":");
            buffer.append(String.valueOf(device.getType()));
            buffer.append(":");
            int[] arr = device.getChannelCounts();
            for(int i : arr)
                buffer.append(String.valueOf(i) + ",");
            buffer.append(":");
            arr = device.getSampleRates();
            for(int i : arr)
                buffer.append(String.valueOf(i) + ",");
            buffer.append(":");
            buffer.append(device.getProductName());
            buffer.append('\n');
        }
        Log.i("TDA",buffer.toString());
        return buffer.toString();
    }

    public void logNetworks()
    {
        ConnectivityManager cm = (ConnectivityManager) appcontext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Looks up a NetworkInfo for each network and logs it.
        Network[] networks = cm.getAllNetworks();
        NetworkInfo[] networkInfo =  new NetworkInfo[networks.length];

        for (int i = 0; i < networks.length; i++) {
            networkInfo[i] = cm.getNetworkInfo(networks[i]);
        }

        for(NetworkInfo network : networkInfo) {
            Log.i("TDA",network.toString());
        }
    }
  
    /**
     * Default ringtone, created on first use and reused, so play and stop act on the same
     * instance.
     */
    Ringtone newRingtone;
    /**
     * RingON of 1 starts the ringtone unless it is already playing; any other value stops it.
     * Nothing happens when the system has no default ringtone to return.
     */
    public void DoRingtone(int RingON)
    {
        if (newRingtone==null)
        {
            Uri newUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            newRingtone = RingtoneManager.getRingtone(appcontext, newUri);
        }

        if (newRingtone==null) return;

        if (RingON==1)
        {
            if ( newRingtone.isPlaying() ) return;
            newRingtone.play();
        } else {
            newRingtone.stop();
        }
    }

    /**
     * dir of 1 raises the volume and any other value lowers it, on the stream chosen by
     * SetAudioOutUsage. FLAG_SHOW_UI shows the system volume panel.
     */
    public void VolumeUpDown(int dir) 
    {
        if (dir==1)
            audio.adjustStreamVolume(volume_selector,AudioManager.ADJUST_RAISE ,AudioManager.FLAG_SHOW_UI);
        else
            audio.adjustStreamVolume(volume_selector,AudioManager.ADJUST_LOWER ,AudioManager.FLAG_SHOW_UI);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in, but it does not place the call.
     * FLAG_ACTIVITY_NEW_TASK allows starting it from a context that is not an activity.
     */
    public void CallForward(String Phone)
    {
        if (appcontext==null) return;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("tel", Phone, "#"));
        appcontext.startActivity(intent);
   }

   /**
    * Brings TDAActivity forward from outside it, for example after the task was moved to the back.
    */
   public void StartActivity()
   {
        if (appcontext==null) return;
        Intent intent = new Intent(appcontext,TDAActivity.class); // first we call the activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appcontext.startActivity(intent); //start the activity
   }

    /**
     * file is a comma-separated list of paths, so a path that contains a comma is split. One path
     * is sent with ACTION_SEND, and read/write access is granted explicitly to every app that can
     * handle it. Two or more paths, for example "a.jpg,b.jpg", go as ACTION_SEND_MULTIPLE with a
     * list of URIs.
     */
    public void Share(String file,String mime_type)
    {   
        Log.i("TDA","Share path: "+file);
        Uri uri = null;     
        if (file==null || file.isEmpty())
        {  
            Log.i("TDA","NO FILE "+mime_type);
            return;
        }
        String[] files = file.split(",");

        try
        {
        if (files.length<2) 
        {
            File shareFile = new File(file); 
            // The FileProvider authority is the package name. A path outside the provider's
            // configured roots throws IllegalArgumentException, which the catch below logs.
            uri = FileProvider.getUriForFile(appcontext,package_name,shareFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mime_type);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            PackageManager pm = appcontext.getPackageManager();
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                appcontext.grantUriPermission(packageName,uri,Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // Show the Sharesheet
            mainActivity.startActivity(Intent.createChooser(shareIntent, "Share File"));
        }
        else
        {

            ArrayList<Uri> uris = new ArrayList<Uri>();
        
            for (String value: files) {
                File shareFile = new File(value);
                uri = FileProvider.getUriForFile(appcontext,package_name,shareFile);
                uris.add(uri);
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

            shareIntent.setType(mime_type);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Show the Sharesheet
            mainActivity.startActivity(Intent.createChooser(shareIntent, "Share Files"));
        }
        } catch (IllegalArgumentException e) {
            Log.i("TDA Error","Share path (type) not in sharepaths.xml");
        }
    }

    /**
     * Returns 1 and moves the task to the back only when Build.MANUFACTURER contains one of the
     * two checked substrings, state is nonzero and no Do Not Disturb test is running. Every path
     * that returns 0 also clears intestDoNotDisturb, so a pending test suppresses exactly one
     * suspension.
     */
    public int onApplicationSuspended(int state)
    {
        String manufacturer = Build.MANUFACTURER;
        // only moves the task to the back on Samsung devices, and not while testing Do Not Disturb
        if (!manufacturer.contains("amsung") && !manufacturer.contains("SAMSUNG") || state==0 || intestDoNotDisturb)
        {intestDoNotDisturb=false; return 0;}

        Log.i("TDA","onApplicationSuspended");
        mainActivity.moveTaskToBack(true);
        return 1;
    }

    /**
     * Only stops the ringtone; the call notification stays until it is tapped or replaced.
     */
    public void CancelCall()
    {
        DoRingtone(0);
    }
   
    /**
     * Notification id 0 is used both to cancel and to post, so at most one incoming-call
     * notification exists at a time. The ringtone is started or stopped before the notification is
     * built.
     */
    public void NewCall(String Username,int RingON) {
        if (appcontext==null) return;
        Log.i("TDA","New call");

        notificationManager.cancel(0);

        DoRingtone(RingON);

        // From API 31 a PendingIntent must state whether it is mutable, so FLAG_IMMUTABLE is added
        // above R. FLAG_CANCEL_CURRENT replaces any earlier intent with the same request code.
        int pendingIntentFlags = (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    :PendingIntent.FLAG_CANCEL_CURRENT;
        Intent intent = new Intent(appcontext,TDAActivity.class); // first we call the activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(appcontext, 0, intent,pendingIntentFlags);

        // getIdentifier returns 0 when the app has no drawable with this name.
        int resID = res.getIdentifier("notification", "drawable" , package_name);

        Notification.Builder notyBuilder;
        // On API 26+ the notification must name a channel, and those channels are created in the
        // constructor. A color resource is also looked up by name there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notyBuilder = new Notification.Builder(appcontext,NOTIFICATION_CHANNEL_CALL);
            notyBuilder.setColor(res.getColor(res.getIdentifier("notification", "color", appcontext.getPackageName()), null));
        } else {
            notyBuilder = new Notification.Builder(appcontext);
        }

        notyBuilder.setContentIntent(pIntent)
            .setTicker("Incoming call").setSmallIcon(resID)
            .setAutoCancel(true)
            .setContentTitle(app_name)
            .setContentText("Incoming call From: " + Username);

        notificationManager.notify(0, notyBuilder.build());
    }

    /**
     * Cancels the background notification first, so a null or empty txt just removes it, and any
     * other text replaces it. The same number serves as the notification id and as the
     * PendingIntent request code.
     */
    public void doNotify(String txt) {
        if (appcontext==null) return;

        Log.i("TDA","doNotify "+txt);

        notificationManager.cancel(44506);

        if (txt!=null) {
            if (!txt.equals("")) {
                int pendingIntentFlags = (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    :PendingIntent.FLAG_CANCEL_CURRENT;

                Intent intent = new Intent(appcontext,TDAActivity.class); // first we call the activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pIntent = PendingIntent.getActivity(appcontext, 44506, intent,pendingIntentFlags);

                Notification.Builder notyBuilder;

                int resID = res.getIdentifier("notification", "drawable" , package_name);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notyBuilder = new Notification.Builder(appcontext,NOTIFICATION_CHANNEL_BACKR);
                    notyBuilder.setColor(res.getColor(res.getIdentifier("notification", "color", appcontext.getPackageName()), null));
                } else {
                    notyBuilder = new Notification.Builder(appcontext);
                }

                notyBuilder.setContentIntent(pIntent)
                    .setTicker(app_name).setSmallIcon(resID)
                    .setAutoCancel(true)
                    .setContentTitle(app_name)
                    .setContentText(txt);

                notificationManager.notify(44506, notyBuilder.build());
            }
        }
    }

    /**
     * Returns -1 below API 24 or when the active network is not metered. Returns 0 when Data Saver
     * blocks this app's background data, and in that case opens the per-app settings screen if ask
     * is true. Returns 1 otherwise, meaning Data Saver is off or the app is allowed.
     */
    public int testRestrictedDataUsage(boolean ask)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return -1;
        }
        ConnectivityManager conMgr = (ConnectivityManager) appcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        int restrictBackgroundStatus = conMgr.getRestrictBackgroundStatus(); //API24

        if (conMgr.isActiveNetworkMetered()) { 
            boolean DataNotAllowed = restrictBackgroundStatus==ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
            if (DataNotAllowed) {
                if (ask)
                    {
                        Log.i("TDA","ask DATA_RESTRICTIONS_SETTINGS");
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + package_name));
                        mainActivity.startActivity(intent);
                    }
                return 0;
            } else return 1;
        }
        return -1; //no meterd connection no need to stop data
    }
     
    /**
     * The result is the access state before any settings screen opens, so a grant the user makes
     * there shows only on a later call. The flag set here stops onApplicationSuspended from moving
     * the task back while the settings screen covers the app.
     */
    public int testDoNotDisturb(boolean ask)
    {
        boolean isset = notificationManager.isNotificationPolicyAccessGranted();

        if ((ask)&&(false==isset))
        {
            Log.i("TDA","ask NOTIFICATION_POLICY");
            intestDoNotDisturb=true; //Flag that we are doing the test. user may enforce the app to go to the back (swiping the home bar up) the check on that back
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            mainActivity.startActivity(intent);
        }

        return isset ? 1:0;
    }    

    /**
     * Does nothing without policy access. true on API 28+ saves the current policy, then allows
     * only the media category and switches to the priority filter. On older APIs it blocks all
     * interruptions. false restores the saved policy, if there is one, and allows all
     * interruptions.
     */
    public void setDoNotDisturb(boolean ON) 
    { 
        if (!notificationManager.isNotificationPolicyAccessGranted()) 
        return;
        if(ON)
        {
            // Do not disturb
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Each true call overwrites savedNotificationPolicy, so the restore on false
                // brings back the policy that was active just before the latest true call.
                Log.i("TDA","INTERRUPTION_FILTER_PRIORITY");
// Shhould not disturb but the TDA should still keep running.
                savedNotificationPolicy = notificationManager.getNotificationPolicy();
                NotificationManager.Policy notificationPolicy = new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA, 0, 0);
                notificationManager.setNotificationPolicy(notificationPolicy);

                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            } else {
                Log.i("TDA","INTERRUPTION_FILTER_NONE");
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
            }
        } else { 
            Log.i("TDA","INTERRUPTION_FILTER_ALL");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (null!=savedNotificationPolicy)
                    notificationManager.setNotificationPolicy(savedNotificationPolicy);
            };
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        }
    }

    private SecretKey getCipherKeyFromKeyStore()
    {
        try {
            // load(null) is required before an AndroidKeyStore instance can be queried. The key is
            // created on the first call and fetched by alias afterwards.
            final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                
            ks.load(null);
            final String CIPHER_KEY = "tdaCipherKey";

            if (!ks.containsAlias(CIPHER_KEY))
            {
                    
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // Randomized encryption lets the cipher pick the IV for each encryption, which is
                // why doEncryption reads the IV back instead of supplying one.
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(CIPHER_KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setRandomizedEncryptionRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();

                keyGenerator.init(keyGenParameterSpec);
                return keyGenerator.generateKey();
            } else {
                return (SecretKey) ks.getKey(CIPHER_KEY, null);
            }
        } catch (Exception e) {
            // Any keystore failure yields null; the callers' cipher init then throws, and they
            // return an empty array.
            return null; 
        }
    } 
        
    /**
     * Output is Base64, with no line wrap and no padding, of the IV followed by the ciphertext and
     * its 128-bit tag. For example, a 5-byte message with a 12-byte IV gives 12 + 5 + 16 = 33
     * bytes, which is 44 Base64 characters. Any failure returns an empty array.
     */
    public byte[] doEncryption(byte[] message)
    {
        try {
            SecretKey key = getCipherKeyFromKeyStore();
                    
            final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";
            Cipher aesCipher = Cipher.getInstance(CIPHER_ALGORITHM);
            aesCipher.init(Cipher.ENCRYPT_MODE, key);
    
            byte[] cipherIV = aesCipher.getIV();
        
            // Records the IV length so that doDecryption knows where the IV ends in the data it
            // receives.
            GCM_IV_LENGTH = cipherIV.length; 
        
            byte[] encryptedMsg = aesCipher.doFinal(message);

            ByteBuffer ciphertextBuffer = ByteBuffer.allocate(cipherIV.length + encryptedMsg.length);
	            ciphertextBuffer.put(cipherIV);
            ciphertextBuffer.put(encryptedMsg);

            return Base64.encode(ciphertextBuffer.array(),Base64.NO_WRAP | Base64.NO_PADDING);   
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public byte[] doDecryption(byte[] cipherMsg)
    {
        try {    
            // Reverses doEncryption: it decodes the Base64, takes the first GCM_IV_LENGTH bytes as
            // the IV and authenticates the rest with a 128-bit tag. Altered data, a wrong key or a
            // different IV length makes doFinal throw, and the method returns an empty array. An
            // empty array is also the result for an empty plaintext, so the two cases cannot be
            // told apart.
            byte[] encryptedText = Base64.decode(cipherMsg,Base64.NO_WRAP | Base64.NO_PADDING);

            final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";
            Cipher aesCipher = Cipher.getInstance(CIPHER_ALGORITHM);
            final int GCM_AUTHENTICATION_TAG_LENGTH = 128;

            AlgorithmParameterSpec gcmIv = new GCMParameterSpec(GCM_AUTHENTICATION_TAG_LENGTH, encryptedText, 0, GCM_IV_LENGTH);
            aesCipher.init(Cipher.DECRYPT_MODE, getCipherKeyFromKeyStore(), gcmIv);

            return aesCipher.doFinal(encryptedText, GCM_IV_LENGTH, encryptedText.length - GCM_IV_LENGTH);
        } catch (Exception e) {
            return new byte[0];
        }
    }
    
    public void requestFile(String ftype)
    {
        Log.i("TDATDA requestFile",ftype);

        mainActivity.requestFile(ftype);
    }

    /**
     * Returns null when the activity holds no received URI; otherwise the activity parses it.
     */
    public String getRecievedIntent()
    {
        Log.i("TDATDA","getRecievedIntent");

        if (TDAActivity.recieved_uri==null)
            return null;

        return mainActivity.parseUriRecievedIntent();
    }

    public void setTempPathAbs(String temp_path_abs)
    { 
        // Both path setters store into static fields of TDAActivity, so the value is shared with
        // the activity.
        TDAActivity.temp_file_path = temp_path_abs;

        Log.i("TDATDA setTempPathAbs:",TDAActivity.temp_file_path);
    }
    public void setAudioFilesPath(String audio_Path_abs)
    { 
        TDAActivity.audio_files_path = audio_Path_abs;

        Log.i("TDATDA setAudioFilesPath:",TDAActivity.audio_files_path);
    }
}
