package com.tallalin.gis.widgets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tallalin.gis.MainActivity;
import com.tallalin.gis.R;

/**
 * Every widget tap lands here. A url from the current scope opens the app at that page; a stale
 * scope or an empty url opens the app at its start.
 */
public class WidgetLaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent tap = getIntent();
        String url = tap.getStringExtra("url");
        String scope = WidgetStore.prefs(this).getString("scope", "");
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (url != null && !url.isEmpty() && !scope.isEmpty() && scope.equals(tap.getStringExtra("scope")))
            open.setData(Uri.parse(getString(R.string.widget_base_url) + url));
        startActivity(open);
        finish();
    }
}
