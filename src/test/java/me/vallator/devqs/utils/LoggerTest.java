/*
 * Checks that both Logger.log overloads log formatted messages at error level under the tag DevQS,
 * and that only the overload taking an exception attaches it.
 */
package me.vallator.devqs.utils;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Test
    public void bothOverloadsLogFormattedErrorsUnderTagInRootLocale() {
        // German formatting uses a decimal comma, so the expected "1.5 s" rather than "1,5 s"
        // shows that formatting ignores the default locale.
        Locale.setDefault(Locale.GERMANY);
        Exception e = new Exception();
        Logger.log("%s took %.1f s", "echo", 1.5);
        Logger.log(e, "failed [%s]", "uname -a");

        assertEquals(List.of(new LogItem(Log.ERROR, "DevQS", "echo took 1.5 s", null),
                new LogItem(Log.ERROR, "DevQS", "failed [uname -a]", e)), ShadowLog.getLogsForTag("DevQS"));
    }
}
