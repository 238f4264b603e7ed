/*
 * Checks small shared helpers and the command runner under Robolectric. The first test covers
 * version comparison, the elapsed timer and the 600 dp screen boundary, and the second follows
 * when DeviceSelectionState asks for a cache refresh. The third drives Command through retries and
 * a timeout. There, a command builder answers from a script indexed by a shared try counter, and a
 * callback builder records every answer into one list, so each case checks how many tries ran and
 * that exactly one answer arrived.
 */
package tv.belsario.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.SdkRun;
import tv.belsario.app.cache.DeviceSelectionState;
import tv.belsario.app.cache.LocalStorage;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.screen.launcher.factory.PairingFactory;
import tv.belsario.common.ElapsedTimer;
import tv.belsario.common.ScreenUtils;
import tv.belsario.common.Version;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class CoreCallsTest {

    @Test
    public void versionsTimersAndScreens() throws Exception {
        assertTrue(Version.isAtLeast("2.1", "2.0.9"));
        assertTrue(Version.isAtLeast("1.0", "1"));
        assertFalse(Version.isAtLeast("1.9", "1.10"));
        // Any version is expected to compare above a null one, returning 1.
        assertEquals(1, new Version("1.10").compareVersions(null));
        try {
            // A non-numeric part such as this suffix must throw IllegalArgumentException; fail()
            // is reached only if the call returns.
            Version.isAtLeast("1.2-beta", "1");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        ElapsedTimer timer = new ElapsedTimer();
        timer.mark();
        Thread.sleep(60);
        timer.mark();
        Thread.sleep(30);
        int sinceMark = timer.getMillisSinceMark();
        // sinceMark counts from the second mark, so it is at least the 30 ms sleep; the elapsed
        // total must reach back at least to the first mark, so about 90 minus about 30 still
        // leaves the 60 ms between the marks.
        assertTrue(sinceMark >= 30 && timer.getElapsedMillis() - sinceMark >= 60);

        Context context = RuntimeEnvironment.getApplication();
        // 599 and 600 dp of smallest width sit on either side of the boundary, so each size check
        // is true on exactly one of them.
        RuntimeEnvironment.setQualifiers("sw599dp");
        assertTrue(ScreenUtils.isSmallScreen(context) && !ScreenUtils.isLargeScreen(context));
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertTrue(ScreenUtils.isLargeScreen(context) && !ScreenUtils.isSmallScreen(context));
    }

    @Test
    public void cacheRefreshFollowsSelectionAndPlays() {
        SdkRun.startActive();
        DeviceSelectionState state = DeviceSelectionState.getInstance();
        assertFalse(state.needsRefresh()); // the network's cache is newer than the last device selection
        // A non-zero play count alone forces a refresh; resetting it next keeps it from deciding
        // the cache-flag check that follows.
        LocalStorage.setSmartPlayCount(3);
        assertTrue(state.needsRefresh());
        LocalStorage.resetSmartPlayCount();
        state.setCacheEnabled(false);
        assertTrue(state.needsRefresh());
        state.setCacheEnabled(true);
        // The condition is never true, so this only lets 20 ms pass, which puts the device
        // selection below after the cache was built.
        SdkRun.waitFor(() -> false, 20);
        state.setDeviceType(DeviceSelectionState.DeviceType.TV);
        assertTrue(state.needsRefresh()); // a device was selected after the cache was built

        assertNull(PairingFactory.create(new DeviceInstance())); // an UNKNOWN type has no launcher
        assertTrue(new DeviceInstance().toDebugString().contains("NULL")); // no storage id yet
    }

    /** Answers with the given outcomes in turn; null means no answer at all. */
    private static Command<String> command(AtomicInteger tries, String... outcomes) {
        return new Command<String>() {
            @Override
            protected void action(ICommandCallback<String> callback) {
                // The try count picks the outcome and is clamped to the last one, so with two
                // outcomes tries 0, 1 and 2 use the first, second and second; "ok" succeeds and
                // any other non-null string becomes the error code.
                String outcome = outcomes[Math.min(tries.getAndIncrement(), outcomes.length - 1)];
                if ("ok".equals(outcome)) {
                    callback.onSuccess(outcome);
                } else if (null != outcome) {
                    callback.onFailure(BelsarioError.newError(outcome));
                }
            }
        };
    }

    /**
     * Success results and error codes land in the same list, so a test sees both the order and the
     * count of answers.
     */
    private static ICommandCallback<String> into(List<String> answers) {
        return new ICommandCallback<String>() {
            public void onSuccess(String result) {
                answers.add(result);
            }

            public void onFailure(BelsarioError error) {
                answers.add(error.getCode());
            }
        };
    }

    @Test
    public void commandRetriesTimesOutAndAnswersOnce() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        List<String> answers = new CopyOnWriteArrayList<>();
        // Two retries allow three tries: fail, fail, ok gives a single "ok" answer and a try count
        // of 3, so the failures before it are never reported.
        command(tries, "COMMAND_FAILED", "COMMAND_FAILED", "ok").setRetries(2).execute(into(answers));
        assertEquals(List.of("ok"), answers);
        assertEquals(3, tries.get());

        answers.clear();
        tries.set(0);
        // One retry allows two tries, so the second outcome's error is the only answer.
        command(tries, "COMMAND_FAILED", "APP_NOT_RUNNING").setRetries(1).execute(into(answers));
        assertEquals(List.of("APP_NOT_RUNNING"), answers);

        answers.clear();
        tries.set(0);
        // The cast makes the varargs a one-element array holding null rather than a null array;
        // that try never answers, so only the 100 ms timeout can end the command.
        command(tries, (String) null).setTimeout(100).execute(into(answers));
        assertTrue(SdkRun.waitFor(() -> !answers.isEmpty(), 3000));
        assertEquals(List.of("EXCEEDED_TIMEOUT"), answers);
    }
}
