/*
 * The start: joins the app as its host does, with this folder's stand-ins, runs the command line
 * in -Dargs through Shell and prints its output and the host's Wi-Fi state.
 */
package me.vallator.devqs.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import me.vallator.devqs.shell.PermissionActivity;
import me.vallator.devqs.shell.Shell;
import me.vallator.devqs.utils.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class Main {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShizukuServer server = new ShizukuServer();
        server.start(app);
        Shell.getInstance().requestPermission(TileHost.bind());
        Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).create();
        server.tap(true);

        System.out.println(Shell.getInstance().execute(System.getProperty("args").trim().split("\\s+")));
        System.out.println("IPv4 address: " + Network.getIpv4Address(app));
        System.out.println("Wi-Fi connected: " + Network.isWifiConnected(app));
    }
}
