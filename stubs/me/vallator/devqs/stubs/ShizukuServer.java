/*
 * Stand-in for the Shizuku app, the server that Shizuku's client talks to: it sends its binder
 * through the app's ShizukuProvider, answers the permission calls from its own state and from the
 * user's choice that its caller plays, and runs the commands of newProcess for real.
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
import java.util.ArrayList;
import java.util.List;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.*;
import org.robolectric.shadows.ShadowLooper;
import rikka.shizuku.Shizuku;

public class ShizukuServer extends IShizukuService.Stub {
    public boolean granted;
    public boolean rationale;
    public final List<Integer> requests = new ArrayList<>();
    private IShizukuApplication application;

    public void start(Context context) {
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(this));
        Uri provider = Uri.parse("content://" + context.getPackageName() + ".shizuku");
        context.getContentResolver().call(provider, "sendBinder", null, extras);
        ShadowLooper.idleMainLooper();
    }

    /** A binder in the same process can't die: this does what the client does when one does. */
    public void die(Context context) {
        Shizuku.onBinderReceived(null, context.getPackageName());
    }

    /** The user's tap on the permission dialog, answering the last request. */
    public void tap(boolean allow) throws RemoteException {
        granted = allow;
        Bundle reply = new Bundle();
        reply.putBoolean("shizuku:request-permission-reply-allowed", allow);
        application.dispatchRequestPermissionResult(requests.get(requests.size() - 1), reply);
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

    @Override public boolean checkSelfPermission() { return granted; }
    @Override public boolean shouldShowRequestPermissionRationale() { return rationale; }
    @Override public void requestPermission(int requestCode) { requests.add(requestCode); }

    @Override
    public IRemoteProcess newProcess(String[] command, String[] env, String dir) {
        try {
            return new RemoteProcess(new ProcessBuilder(command).start());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // What the client never calls here.
    @Override public int getVersion() { return 13; }
    @Override public int getUid() { return 0; }
    @Override public int checkPermission(String permission) { return -1; }
    @Override public String getSELinuxContext() { return null; }
    @Override public String getSystemProperty(String name, String defaultValue) { return defaultValue; }
    @Override public void setSystemProperty(String name, String value) {}
    @Override public int addUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public int removeUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public void exit() {}
    @Override public void attachUserService(IBinder binder, Bundle options) {}
    @Override public void dispatchPackageChanged(Intent intent) {}
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int uid, int pid, int code, Bundle data) {}
    @Override public int getFlagsForUid(int uid, int mask) { return 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) {}

    private static class RemoteProcess extends IRemoteProcess.Stub {
        private final Process process;

        RemoteProcess(Process process) {
            this.process = process;
        }

        /** Robolectric's pipe is a file whose reader stops where the writer is: all is written first. */
        @Override
        public ParcelFileDescriptor getInputStream() {
            try {
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                try (var to = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                    process.getInputStream().transferTo(to);
                }
                return pipe[0];
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int waitFor() {
            try {
                return process.waitFor();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public int exitValue() { return process.exitValue(); }
        @Override public boolean alive() { return process.isAlive(); }
        @Override public void destroy() { process.destroy(); }
        @Override public ParcelFileDescriptor getOutputStream() { return null; }
        @Override public ParcelFileDescriptor getErrorStream() { return null; }
        @Override public boolean waitForTimeout(long timeout, String unit) { return false; }
    }
}
