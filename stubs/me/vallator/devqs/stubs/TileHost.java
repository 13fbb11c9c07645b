/*
 * Stand-in for the quick settings panel: it binds a plain framework TileService and sends each
 * PendingIntent that the tile asks it to start.
 */
package me.vallator.devqs.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.*;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.TileService;

import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;

public final class TileHost {
    public static TileService bind() {
        Object service = Proxy.newProxyInstance(TileHost.class.getClassLoader(), new Class<?>[] {IQSService.class},
                (proxy, method, args) -> {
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

    private TileHost() {
        // no-op
    }
}
