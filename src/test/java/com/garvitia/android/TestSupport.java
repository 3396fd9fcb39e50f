package com.garvitia.android;

import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.net.RequestFactory;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the portal's port, a fresh SDK per test, the main looper, Unity's messages. */
public final class TestSupport {
    public static final int PORTAL_PORT = URI.create(System.getProperty("garvitia.portal.url")).getPort();

    /** The SDK's singletons keep the first activity's context; under Robolectric they outlive each test's. */
    public static void resetSdk() throws Exception {
        for (Class<?> singleton : new Class<?>[] {Garvitia.class, RequestFactory.class, SharedPreferencesManager.class}) {
            Field instance = singleton.getDeclaredField("mSingletonInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper until aDone holds; fails after 5 s. */
    public static void runUntil(BooleanSupplier aDone) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        shadowOf(getMainLooper()).idle();
        while (!aDone.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting on the main looper");
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The messages that reached Unity's UnitySendMessage, as "object.method(message)". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }
}
