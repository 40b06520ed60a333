/*
 * Stands in for the phone's launcher under Robolectric: starts MainActivity the way a tap on the
 * app icon does, on Robolectric's default phone, and prints what happened. Run it with the start
 * command in the README; it is not one of the tests.
 */
package com.brivodor.klik.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.brivodor.klik.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View content = activity.findViewById(android.R.id.content);
        int views = content instanceof ViewGroup ? ((ViewGroup) content).getChildCount() : 0;
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("Phone: " + Build.MANUFACTURER + " " + Build.MODEL + ", brand \"" + Build.BRAND + "\"");
        System.out.println("MainActivity started; views on screen: " + views
                + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println(next == null ? "It started no other activity."
                : "It started: " + next.getAction() + " " + next.getData());
    }
}
