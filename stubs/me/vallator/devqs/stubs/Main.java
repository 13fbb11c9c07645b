/*
 * The start: runs the command line in -Dargs through Shell, joined as the app's host does, and
 * prints its output and the Wi-Fi state. bindTile stands in for the quick settings panel.
 */
package me.vallator.devqs.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.TileService;

import java.lang.reflect.Proxy;

import me.vallator.devqs.shell.PermissionActivity;
import me.vallator.devqs.shell.Shell;
import me.vallator.devqs.utils.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class Main {
    public static TileService bindTile() {
        Object service = Proxy.newProxyInstance(Main.class.getClassLoader(), new Class<?>[] {IQSService.class},
                (proxy, method, args) -> {
                    // Only startActivity has an effect: it sends the PendingIntent at once. Every
                    // other IQSService call is dropped and answers false or null, where the
                    // system's quick settings service would act on it.
                    if (method.getName().equals("startActivity")) ((PendingIntent) args[1]).send();
                    return method.getReturnType() == boolean.class ? false : null;
                });
        Binder binder = new Binder();
        binder.attachInterface((IQSService) service, IQSService.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("service", binder);
        extras.putBinder("token", new Binder());
        return Robolectric.buildService(TileService.class, new Intent().putExtras(extras)).create().bind().get();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShizukuServer server = new ShizukuServer();
        server.start(app);
        Shell.getInstance().requestPermission(bindTile());
        Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).create();
        server.tap(true);

        System.out.println(Shell.getInstance().execute(System.getProperty("args").trim().split("\\s+")));
        System.out.println("IPv4 address: " + Network.getIpv4Address(app));
        System.out.println("Wi-Fi connected: " + Network.isWifiConnected(app));
    }
}
