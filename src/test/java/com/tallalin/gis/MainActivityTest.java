package com.tallalin.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> launch() {
        Intent intent = ApplicationProvider.getApplicationContext().getPackageManager()
            .getLaunchIntentForPackage("com.tallalin.gis");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void startsFromTheLauncherWithBothPluginsAndTheSplash() throws Exception {
        MainActivity activity = launch().get();
        assertNotNull(activity.getBridge().getPlugin("ZeltaShell"));
        assertNotNull(activity.getBridge().getPlugin("ZeltaWidgets"));
        View splash = activity.findViewById(android.R.id.content).getRootView();
        Page page = new Page(activity);
        JSONObject answer = page.call("ZeltaShell", "hideSplash", "{}");
        assertTrue(answer.getBoolean("success"));
        System.out.println(Page.scripts());
    }
}
