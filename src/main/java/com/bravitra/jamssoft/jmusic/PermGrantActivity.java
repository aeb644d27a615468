/*
 * Asks the user for the app's runtime permissions. onCreate loads a description page and finishes
 * when nothing is missing, the button requests every permission in
 * MyApplication.THIS_APP_PERMISSION, and the result callback checks the live state again, setting
 * RESULT_OK only when none is still denied, then finishes.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.util.LinkedList;

public class PermGrantActivity extends AppCompatActivity {

    /**
     * Set from the isService intent extra in onCreate.
     */
    boolean isServiceLaunch;

    private String[] getNotGrantedPermissions()
    {
        String[] result ;
        LinkedList<String> notGranted = new LinkedList<>();

        // Below API 23 permissions are granted at install, so the missing list is empty.
        if(Build.VERSION.SDK_INT < 23) {
            result = new String[0];
        } else {
            for (int i = 0; i < MyApplication.THIS_APP_PERMISSION.length; ++i)
            {
                if(ContextCompat.checkSelfPermission(this, MyApplication.THIS_APP_PERMISSION[i]) != PackageManager.PERMISSION_GRANTED)
                {
                    notGranted.add(MyApplication.THIS_APP_PERMISSION[i]);
                }
            }
            result = notGranted.toArray(new String[0]);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perm_grant);

        isServiceLaunch = getIntent().getBooleanExtra("isService", false);

        String[] notGranted = getNotGrantedPermissions();

        // finish only schedules the activity to close; the rest of onCreate still runs.
        if(notGranted.length == 0)
        {
            Toast.makeText(this, "All Permission already granted", Toast.LENGTH_SHORT).show();
            finish();
        }

        WebView wv = (WebView) findViewById(R.id.wv_perm_desc);
        wv.loadUrl("file:///android_asset/html/perm_desc.html");

        Button grantBtn = (Button)findViewById(R.id.btn_grant_permission);
        // Requests the full list with request code 0, including permissions already granted.
        grantBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // may call getNotGrantedPermissions and make smaller not granted list
                ActivityCompat.requestPermissions(PermGrantActivity.this, MyApplication.THIS_APP_PERMISSION, 0);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            // Request code 1 returns without finishing; this activity's own request uses 0 and
            // falls through.
            case 1:
                return;
        }

        // Checks the current state rather than grantResults, so the result stays the default
        // RESULT_CANCELED while any permission is missing.
        if(getNotGrantedPermissions().length <= 0)
        {
            setResult(RESULT_OK);
        }
        finish();
    }
}
