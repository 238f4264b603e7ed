package tv.belsario.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.SdkRun;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class BelsarioContextTest {

    private static AtomicReference<Object> modeListener() {
        final AtomicReference<Object> heard = new AtomicReference<>();
        BelsarioContext.getInstance().addModeListener(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                heard.set(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                heard.set(error);
            }
        });
        return heard;
    }

    @Test
    public void initWithKnownAppIdBecomesActive() {
        Application application = SdkRun.prepare();
        AtomicReference<Object> heard = modeListener();
        List<Intent> broadcasts = SdkRun.listen("tv.belsario.action.SDK_MODE_CHANGED");

        BelsarioContext.getInstance().init(application, SdkRun.APP_ID);

        assertTrue(SdkRun.waitFor(() -> Boolean.TRUE.equals(heard.get()), 10000));
        assertTrue(BelsarioContext.getInstance().isActive());
        assertFalse(broadcasts.isEmpty());
    }

    @Test
    public void initWithUnknownAppIdStaysInactive() {
        Application application = SdkRun.prepare();
        AtomicReference<Object> heard = modeListener();

        BelsarioContext.getInstance().init(application, "unknown-app");

        assertTrue(SdkRun.waitFor(() -> heard.get() instanceof BelsarioError, 10000));
        assertFalse(BelsarioContext.getInstance().isActive());
    }
}
