/*
 * Closes itself as soon as it is created, then asks Shizuku for permission only while bound and
 * while a request is still allowed.
 */
package me.vallator.devqs.shell;

import android.app.Activity;
import android.os.Bundle;

public class PermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();

        Shell shell = Shell.getInstance();
        if (shell.shouldRequestPermission()) {
            shell.requestPermission();
        }
    }
}
