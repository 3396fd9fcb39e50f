/*
 * Checks RequestFactory's portal requests by binding okhttp's MockWebServer to the loopback
 * address on the port the tests take from the garvitia.portal.url setting, then reading back what
 * arrived. mListener records the code, the body and whether it ran on the main looper, and a
 * non-null mBody is the done flag that runUntil waits on. Each test first resets the SDK
 * singletons and builds a fresh MainActivity. The last test checks the URL builders, which send
 * nothing.
 */
package com.garvitia.android.manager.net;

import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.cylenix.android.TQ.MainActivity;
import com.garvitia.android.TestSupport;
import com.garvitia.android.common.Util;
import com.garvitia.android.manager.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.*;

/** Portal requests: signed, with the session's headers, answered on the main thread; -1 on failure. */
@RunWith(RobolectricTestRunner.class)
public class RequestFactoryTest {
    private MainActivity mActivity;
    private int mCode;
    private String mBody;
    private boolean mOnMainThread;

    /**
     * The body is decoded as UTF-8 and the thread is noted; every wait polls mBody, so these tests
     * need the listener called, with a body, even when a request fails.
     */
    private final RequestFactory.MOkHttpListener mListener = new RequestFactory.MOkHttpListener() {
        @Override
        public void OnOkComplete(int aResponseCode, byte[] aResponseBody) {
            mCode = aResponseCode;
            mBody = new String(aResponseBody, StandardCharsets.UTF_8);
            mOnMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    };

    @Before
    public void start() throws Exception {
        TestSupport.resetSdk();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void requestIsSignedAndCarriesTheSession() throws Exception {
        // Stores user 7's session, which supplies the i and tk fields and the tk and sk headers
        // checked below.
        SharedPreferencesManager.getInstance(mActivity).setLastSession("7", "tok", "sec");
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"status\":1}"));
            // Binding the portal's port on loopback makes the mock server the one the factory
            // reaches.
            server.start(InetAddress.getLoopbackAddress(), TestSupport.PORTAL_PORT);
            RequestFactory.getInstance(mActivity).postLogoutRequest("7", "tok", mListener);
            TestSupport.runUntil(() -> mBody != null);

            // The status code is passed through as it came, here 201.
            assertEquals(201, mCode);
            assertEquals("{\"status\":1}", mBody);
            assertTrue(mOnMainThread);
            RecordedRequest request = server.takeRequest();
            // The form body must match exactly; vr is the MD5 of these same bytes, so a change in
            // field order or encoding changes the signature.
            String query = "a=1&i=7&tk=tok&s=tq-android&g=10226";
            assertEquals("/v2.2/auth/logout", request.getPath());
            assertEquals(query, request.getBody().readUtf8());
            assertEquals(Util.MD5(query), request.getHeader("vr"));
            assertEquals("tok", request.getHeader("tk"));
            assertEquals("sec", request.getHeader("sk"));
            assertTrue(request.getHeader("IF-SDK").startsWith("versionName=1.0;versionCode=1;gameId=10226;"));
        }
    }

    @Test
    public void requestGoesWithoutTheVersionHeaderOnAnOsNewerThanItsTable() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"status\":1}"));
            server.start(InetAddress.getLoopbackAddress(), TestSupport.PORTAL_PORT);
            int sdk = Build.VERSION.SDK_INT;
            // An API level far above any real one. It is put back in finally before the wait, so
            // the test relies on the headers being settled during the post call.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10000);
            try {
                RequestFactory.getInstance(mActivity).postRegisterPlayNowRequest(mListener);
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            }
            TestSupport.runUntil(() -> mBody != null);
            // A MockResponse with no code set answers 200.
            assertEquals(200, mCode);
            assertNull(server.takeRequest().getHeader("IF-SDK"));
        }
    }

    @Test
    public void failedRequestGivesMinusOne() throws Exception {
        // Nothing listens on the port yet, so the connection fails and the listener gets -1.
        RequestFactory.getInstance(mActivity).postRegisterPlayNowRequest(mListener);
        TestSupport.runUntil(() -> mBody != null);
        assertEquals(-1, mCode);

        try (MockWebServer server = new MockWebServer()) {
            // The headers arrive with 200 but the body is cut off; that too must come out as -1.
            server.enqueue(new MockResponse().setBody("{\"status\":1}")
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            server.start(InetAddress.getLoopbackAddress(), TestSupport.PORTAL_PORT);
            // Clears the done flag so the wait below waits for the second answer.
            mBody = null;
            RequestFactory.getInstance(mActivity).postRegisterPlayNowRequest(mListener);
            TestSupport.runUntil(() -> mBody != null);
            assertEquals("the connection drops in the body", -1, mCode);
        }
    }

    @Test
    public void urlBuildersNameTheGameAndTheUser() {
        SharedPreferencesManager.getInstance(mActivity).setLastSession("7", "tok", "sec");
        assertEquals(RequestFactory.EULA_URL + "10226", RequestFactory.getEulaUrl(mActivity));
        assertEquals(RequestFactory.EVENT_URL + "10226", RequestFactory.getEventUrl(mActivity));
        // The arguments map in order to oi, si, sn and so on up to gn; i=7 comes from the stored
        // session.
        String payment = RequestFactory.getWebPaymentUrl(mActivity, "o1", "s1", "S 1", "9", "c1", "Hero", "g1", "Gold & Gems", "x", "v1");
        assertTrue(payment.startsWith(RequestFactory.WEB_PAYMENT_URL + "?g=10226&i=7&oi=o1&si=s1&"));
        // Parsing gives back the space and the ampersand, so the builder must encode the query
        // values.
        assertEquals("S 1", Uri.parse(payment).getQueryParameter("sn"));
        assertEquals("Gold & Gems", Uri.parse(payment).getQueryParameter("gn"));
    }
}
