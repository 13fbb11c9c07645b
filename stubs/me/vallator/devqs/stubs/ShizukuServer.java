/*
 * Stand-in for the Shizuku app: it sends its binder through the app's provider, answers from its
 * state and the user's choice that its caller plays, and runs commands for real.
 */
package me.vallator.devqs.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.*;
import org.robolectric.shadows.ShadowLooper;
import rikka.shizuku.Shizuku;

public class ShizukuServer extends IShizukuService.Stub {
    public boolean granted;
    public boolean rationale;
    public int requested;
    private IShizukuApplication application;

    public void start(Context context) {
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(this));
        context.getContentResolver().call(Uri.parse("content://" + context.getPackageName() + ".shizuku"), "sendBinder", null, extras);
        ShadowLooper.idleMainLooper();
    }

    /** What the client does when the binder dies. */
    public void die(Context context) {
        Shizuku.onBinderReceived(null, context.getPackageName());
    }

    /** The user's tap on the permission dialog. */
    public void tap(boolean allow) throws RemoteException {
        granted = allow;
        Bundle reply = new Bundle();
        reply.putBoolean("shizuku:request-permission-reply-allowed", allow);
        application.dispatchRequestPermissionResult(requested, reply);
        ShadowLooper.idleMainLooper();
    }

    @Override
    public void attachApplication(IShizukuApplication application, String packageName) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-version", 13);
        reply.putBoolean("shizuku:attach-reply-permission-granted", granted);
        reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", rationale);
        application.bindApplication(reply);
    }

    public boolean checkSelfPermission() { return granted; }
    public boolean shouldShowRequestPermissionRationale() { return rationale; }
    /**
     * Only records the code and shows no dialog, unlike Shizuku's server. The app hears a result
     * only when tap is called.
     */
    public void requestPermission(int requestCode) { requested = requestCode; }

    @Override
    public IRemoteProcess newProcess(String[] command, String[] env, String dir) {
        try {
            var process = new ProcessBuilder(command).start();
            // Robolectric's pipe reader stops where the writer is, so all output is written first.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            try (var to = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                process.getInputStream().transferTo(to);
            }
            return new IRemoteProcess.Stub() {
                public ParcelFileDescriptor getInputStream() { return pipe[0]; }
                public int waitFor() { return process.onExit().join().exitValue(); }
                public int exitValue() { return process.exitValue(); }
                public boolean alive() { return process.isAlive(); }
                public void destroy() { process.destroy(); }
                public ParcelFileDescriptor getOutputStream() { return null; }
                public ParcelFileDescriptor getErrorStream() { return null; }
                // Answers false at once without waiting for the process, unlike Shizuku's server,
                // which waits up to the timeout.
                public boolean waitForTimeout(long timeout, String unit) { return false; }
            };
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Never called here.
    public int getVersion() { return 13; }
    public int getUid() { return 0; }
    public int checkPermission(String permission) { return -1; }
    public String getSELinuxContext() { return null; }
    public String getSystemProperty(String name, String defaultValue) { return defaultValue; }
    public void setSystemProperty(String name, String value) {}
    public int addUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    public int removeUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    public void exit() {}
    public void attachUserService(IBinder binder, Bundle options) {}
    public void dispatchPackageChanged(Intent intent) {}
    public boolean isHidden(int uid) { return false; }
    public void dispatchPermissionConfirmationResult(int uid, int pid, int code, Bundle data) {}
    public int getFlagsForUid(int uid, int mask) { return 0; }
    public void updateFlagsForUid(int uid, int mask, int value) {}
}
