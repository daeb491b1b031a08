package org.qtproject.qt.android.bindings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The app as it runs: TDAActivity launched as the launcher does, then TDA created as the native side does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchedApp.NativeSide.class)
public abstract class LaunchedApp
{
    ActivityController<TDAActivity> controller;
    TDAActivity activity;
    TDA tda;

    @Before
    public void launch()
    {
        NativeSide.nightModes.clear();
        NativeSide.received.clear();
        controller = launchInNewProcess(null);
        activity = controller.get();
        // exempt from battery optimisation, so that creating TDA starts no settings screen
        exemptFromBatteryOptimisation(true);
        tda = new TDA();
        shadowActivity().clearNextStartedActivities(); // the permission dialog of the launch
    }

    /** Launches TDAActivity with intent (null: the launcher's) as the first activity of a new app process. */
    static ActivityController<TDAActivity> launchInNewProcess(Intent intent)
    {
        TDAActivity.mainActivity = null;
        TDAActivity.currentTDA = null;
        return Robolectric.buildActivity(TDAActivity.class, intent).setup();
    }

    static void exemptFromBatteryOptimisation(boolean exempt)
    {
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), exempt);
    }

    ShadowActivity shadowActivity()
    {
        return shadowOf(activity);
    }

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Records the calls into the Qt native library. */
    @Implements(TDA.class)
    public static class NativeSide
    {
        static final List<Boolean> nightModes = new CopyOnWriteArrayList<>();
        static final List<String> received = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void nightMode(boolean on)
        {
            nightModes.add(on);
        }

        @Implementation
        protected static void onReceiveIntentInfo(String uri)
        {
            received.add(uri);
        }
    }
}
