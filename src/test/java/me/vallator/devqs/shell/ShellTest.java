/*
 * Exercises the Shell singleton against the fake Shizuku server. Its permission state follows the
 * flags the server sends on attach, a tile's permission request goes through PermissionActivity to
 * the server, and execute runs commands only after permission is granted. Each test drives the
 * shared static Shizuku binder by starting or killing the server, and the @After step kills it so
 * the next test begins unbound.
 */
package me.vallator.devqs.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.TileService;

import java.nio.channels.NotYetBoundException;

import me.vallator.devqs.stubs.Main;
import me.vallator.devqs.stubs.ShizukuServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShizukuServer server = new ShizukuServer();
    private final Shell shell = Shell.getInstance();

    @After
    public void letBinderDie() {
        // Clears the static binder, so a test such as executeJoinsOutputLinesOrFails can expect
        // the unbound SecurityException at its start.
        server.die(app);
    }

    /**
     * The flags are set between die and start because attachApplication reads them while start
     * runs.
     */
    private void restart(boolean granted, boolean rationale) {
        server.die(app);
        server.granted = granted;
        server.rationale = rationale;
        server.start(app);
    }

    @Test
    public void boundAndPermissionStateFollowServer() {
        restart(true, false);
        assertTrue(shell.isPermissionGranted());
        assertFalse(shell.shouldRequestPermission());

        restart(false, false);
        assertFalse(shell.isPermissionGranted());
        assertTrue(shell.shouldRequestPermission());

        restart(false, true);
        assertFalse(shell.shouldRequestPermission());

        server.die(app);
        assertFalse(shell.bound);
    }

    @Test
    public void tileRequestsPermissionThroughActivity() throws Exception {
        TileService tile = Main.bindTile();
        assertThrows(NotYetBoundException.class, () -> shell.requestPermission(tile));

        server.start(app);
        shell.requestPermission(tile);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        assertTrue(Robolectric.buildActivity(PermissionActivity.class, intent).create().get().isFinishing());
        // 748 is the request code Shell hands to the server, and tap replays that same code to the
        // app.
        assertEquals(748, server.requested);

        server.tap(true);
        assertTrue(shell.isPermissionGranted());
    }

    @Test
    public void executeJoinsOutputLinesOrFails() {
        assertThrows(SecurityException.class, () -> shell.execute("true"));

        restart(true, false);
        // The Java string gives printf the input a\nb\n, which prints lines a and b; once joined,
        // the trailing newline is gone.
        assertEquals("a" + System.lineSeparator() + "b", shell.execute("printf", "a\\nb\\n"));
        assertNull(shell.execute("/no/such/command"));
        assertEquals("An error occurred while executing [/no/such/command]", ShadowLog.getLogsForTag("DevQS").get(0).msg);
    }
}
