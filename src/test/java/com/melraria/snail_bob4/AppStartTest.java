/*
 * Checks under Robolectric that the package's launch intent names Snail_Bob_4Activity, that the
 * activity built from it runs inside Snail_Bob_4Application, and that the app name resource reads
 * "Snail Bob 4".
 */
package com.melraria.snail_bob4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launcherActivityOpensInTheApplication()
    {
        // The package manager builds this intent from the manifest's launcher entry, so without a
        // launcher activity it is null and the test fails.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melraria.snail_bob4");
        Activity activity = Robolectric.buildActivity(Snail_Bob_4Activity.class, launch).setup().get();
        assertEquals(Snail_Bob_4Activity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.getApplication() instanceof Snail_Bob_4Application);
        assertEquals("Snail Bob 4", activity.getString(R.string.app_name));
    }
}
