/*
 * Asks the package manager for the activities declared in the app's own package and runs each one
 * through Robolectric's full setup lifecycle, one after another, with the class loaded by name.
 */
package com.calmevio.targafree;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

// Every Activity of the manifest is built and shown by Robolectric without an exception.
@RunWith(AppRunner.class)
public class ScreensTest {

    @Test
    public void everyActivityOfTheManifestStarts() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The activities array is filled only when GET_ACTIVITIES is passed. Each entry's name is
        // a fully qualified class name, which Class.forName needs.
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            // The activity name is the assertion message, so a null result names the screen that
            // failed; an exception from setup() fails the test on its own.
            assertNotNull(info.name, Robolectric.buildActivity(type).setup().get());
        }
    }
}
