/*
 * Wraps Shizuku in a lazily created singleton that tracks whether the Shizuku binder is alive,
 * checks and requests its permission, and runs commands in a remote process. A tile service calls
 * requestPermission(TileService), which launches PermissionActivity. That activity then calls the
 * package-private requestPermission() overload. execute needs both a live binder and a granted
 * permission, and returns the command's output lines joined together, or null after logging a
 * failure.
 */
package me.vallator.devqs.shell;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.TileService;
import android.text.TextUtils;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.NotYetBoundException;

import me.vallator.devqs.utils.Logger;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuRemoteProcess;

public class Shell {
    public static Shell getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM initialises this class, and so creates the instance, once, on the
     * first getInstance call.
     */
    private static class InstanceHolder {
        static final Shell INSTANCE = new Shell();
    }

    /**
     * Set by the sticky listener, which also fires at once if the binder was already received, and
     * cleared when the binder dies.
     */
    boolean bound = false;

    Shell() {
        Shizuku.addBinderReceivedListenerSticky(() -> bound = true);
        Shizuku.addBinderDeadListener(() -> bound = false);

    }

    public boolean isPermissionGranted() {
        return bound && Shizuku.checkSelfPermission() == PERMISSION_GRANTED;
    }

    /**
     * The rationale case is excluded, so no request is made when Shizuku reports that a rationale
     * should be shown.
     */
    public boolean shouldRequestPermission() {
        return bound && Shizuku.checkSelfPermission() == PERMISSION_DENIED && !Shizuku.shouldShowRequestPermissionRationale();
    }

    void requestPermission() {
        if (!bound) throw new NotYetBoundException();

        Shizuku.requestPermission(748);
    }

    public void requestPermission(TileService tileService) {
        if (!bound) throw new NotYetBoundException();

        // NEW_TASK is needed because the activity is started from a service context rather than
        // from another activity.
        Intent intent = new Intent(tileService, PermissionActivity.class);
        intent.addFlags(0
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME
        );

        // From API 34 the tile must be given a PendingIntent; a new view id serves as a fresh
        // request code on each call, so earlier PendingIntents are not matched and reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            tileService.startActivityAndCollapse(
                    PendingIntent.getActivity(
                            tileService,
                            View.generateViewId(),
                            intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                    )
            );
        } else {
            //noinspection deprecation
            tileService.startActivityAndCollapse(intent);
        }
    }

    public String execute(String... command) {
        if (!isPermissionGranted()) throw new SecurityException("Permission is not granted");

        try {
            // The command array is passed as the argument vector, with no environment and no
            // working directory given.
            ShizukuRemoteProcess shizukuRemoteProcess = Shizuku.newProcess(command, null, null);
            try (
                    var inputStream = shizukuRemoteProcess.getInputStream();
                    var inputStreamReader = new InputStreamReader(inputStream);
                    var bufferedReader = new BufferedReader(inputStreamReader)
            ) {
                var sb = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // The separator goes only between lines, so there is no trailing newline:
                    // output "a\nb\n" gives "a" + separator + "b", and empty output gives "".
                    if (sb.length() > 0) sb.append(System.lineSeparator());

                    sb.append(line);
                }

                return sb.toString();
            } finally {
                // Runs even when reading throws, so the remote process is always waited for before
                // leaving.
                shizukuRemoteProcess.waitFor();
            }
        } catch (RuntimeException | IOException | InterruptedException e) {
            Logger.log(e, "An error occurred while executing [%s]", TextUtils.join(" ", command));
        }

        return null;
    }
}
