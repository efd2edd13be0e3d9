/*
 * Runs as a single JUnit test, so the app can be started under Robolectric with no device. Once
 * the launcher activity is set up, print walks the view tree under the content frame depth-first
 * and writes out every visible TextView, buttons included as TextView subclasses, with its class
 * name, giving a text picture of the first screen. The server is stopped at the end.
 */
package com.eltato.mavilira;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WebServer;

/**
 * The start: Robolectric is the phone. Runs the web-server stand-in and points serverUrl at it,
 * fills the session with a user of its data file as a sign-in would, starts the launcher activity
 * that the manifest names and prints what its screen shows.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebServer server = new WebServer(0, Paths.get("stubs", "webserver-data.txt"));
        // Set before any activity starts, so screens that call the server find this address.
        System.setProperty("serverUrl", server.url());
        System.out.println("Web server stand-in at " + server.url());

        GlobalClass session = (GlobalClass) RuntimeEnvironment.getApplication();
        session.setuserID("ayse");
        session.setimeiNum("356938035643809");
        session.setOtp("482913");
        session.setAmount("20.0");

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(session.getPackageName());
        // The first launcher match is taken; its class is known only by name, hence the unchecked
        // cast below.
        ResolveInfo launcher = session.getPackageManager().queryIntentActivities(main, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // The launcher Intent is passed in, so the activity sees what a launcher would send.
        Activity activity = Robolectric.buildActivity(type, main).setup().get();

        System.out.println("== " + launcher.activityInfo.name + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        server.stop();
    }

    private static void print(View view) {
        // Only the TextView's own visibility is checked, so one inside a hidden layout is still
        // printed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
