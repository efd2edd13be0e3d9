/*
 * Checks that the activity the manifest names as launcher shows the two buttons and that each one
 * starts its screen. The launcher class is looked up through the package manager rather than
 * named, so the test also fails if the manifest points at another activity.
 */
package com.eltato.mavilira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTwoButtonsThatOpenTheirScreens() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        // activityInfo.name is only a class name, so the cast is unchecked; Class.forName throws
        // if that class is not on the classpath.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type).setup().get();

        Button scan = activity.findViewById(R.id.buttonScan);
        Button chgPass = activity.findViewById(R.id.buttonChgPass);
        // getNextStartedActivity pops Intents in order, so each click is checked right after it.
        scan.performClick();
        assertEquals(BtscanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        chgPass.performClick();
        assertEquals(ChgPassActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
