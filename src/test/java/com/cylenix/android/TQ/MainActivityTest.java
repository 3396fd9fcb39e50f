/*
 * Drives MainActivity through its public game-facing methods under Robolectric, with a local
 * PortalServer on TestSupport.PORTAL_PORT answering the SDK's requests. Each test starts from a
 * reset SDK, a fresh server and a fully set-up activity. It finds SDK screens by searching the
 * layers over the game from the topmost down. Answers arrive asynchronously, so tests wait with
 * runUntil for a condition such as a popup appearing or a notify string showing up in
 * unityMessages().
 */
package com.cylenix.android.TQ;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvitia.android.R;
import com.garvitia.android.TestSupport;
import com.garvitia.android.common.StringResourceReader;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.net.RequestFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.security.MessageDigest;
import java.util.Map;

import portal.PortalServer;

import static com.garvitia.android.TestSupport.runUntil;
import static com.garvitia.android.TestSupport.unityMessages;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs, through MainActivity as Unity calls it, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected in unityMessages() once a login reaches the game.
     */
    private static final String LOGIN_NOTIFY = "KKAndroidSdkMgr.LoginNotify(Successful)";
    private static final String CHARGING_NOTIFY = "KKAndroidSdkMgr.ChargingNotify(Successful)";
    /**
     * A full order in the JSON shape AsyncRecharge reads; goodId 10654597 is expected to reach the
     * portal with the goods name 680 Crystals.
     */
    private static final String ORDER = "{\"orderId\":\"TQ-7\",\"goodId\":\"10654597\",\"serverId\":\"3\",\"serverName\":\"S3\","
            + "\"userId\":\"u\",\"roleId\":\"r9\",\"roleLv\":\"40\",\"roleName\":\"Hero\",\"gameVer\":\"1.0\","
            + "\"price\":\"9.99\",\"extraData\":\"x\",\"vipLv\":\"2\"}";

    /** The billing service answering paid, as only a test may make it. */
    static class PayingPortal extends PortalServer {
        /**
         * The last order that reached pay, keyed by request field; tests set it to null to wait
         * for the next order.
         */
        Map<String, String> mOrder;

        PayingPortal() throws Exception {
            super(TestSupport.PORTAL_PORT);
        }

        /**
         * Returning true makes this server treat orders as paid, while the plain PortalServer
         * leaves them unpaid, as rechargeUnpaidIsOnlyLogged expects.
         */
        @Override
        protected boolean pay(Map<String, String> aOrder) {
            mOrder = aOrder;
            return true;
        }
    }

    private PortalServer mPortal;
    private ActivityController<MainActivity> mController;
    private MainActivity mGame;

    @Before
    public void start() throws Exception {
        // Runs before the activity is built, so setup runs against a reset SDK.
        TestSupport.resetSdk();
        mPortal = new PortalServer(TestSupport.PORTAL_PORT);
        // setup runs create, start and resume, so the activity's start-up, including the
        // customer-service button, has already happened.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mGame = mController.get();
    }

    @After
    public void stop() {
        // Stopping frees PORTAL_PORT for the next test's server.
        mPortal.stop();
    }

    private ViewGroup root() {
        // Same lookup as Garvitia.showFloatingAction: the game's root view, to which SDK layers
        // are added as children.
        return (ViewGroup) ((ViewGroup) mGame.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The view with this id in the topmost layer over the game that has one. */
    private View top(int aId) {
        // Searching from the last child back means that, when screens stack, the topmost layer
        // containing the id wins.
        for (int i = root().getChildCount() - 1; i >= 0; i--) {
            View view = root().getChildAt(i).findViewById(aId);
            if (view != null)
                return view;
        }
        // Null when no layer has the id; click then fails with a NullPointerException.
        return null;
    }

    private void click(int aId) {
        // performClick returns true only when a click listener ran, so this also checks that the
        // view has one.
        assertTrue(top(aId).performClick());
    }

    private void type(int aId, String aText) {
        ((EditText) top(aId)).setText(aText);
    }

    private String popupText() {
        return ((TextView) top(R.id.popup_text)).getText().toString();
    }

    private ViewGroup topLayer() {
        // The child added last, which is the topmost screen.
        return (ViewGroup) root().getChildAt(root().getChildCount() - 1);
    }

    private String webPage() {
        // Assumes the top layer's first child is the WebView; getLastLoadedUrl reports what
        // loadUrl was given.
        return shadowOf((WebView) topLayer().getChildAt(0)).getLastLoadedUrl();
    }

    private boolean loading() {
        // The loading overlay is recognized by a ProgressBar as the first child of the top layer's
        // first child.
        return ((ViewGroup) topLayer().getChildAt(0)).getChildAt(0) instanceof ProgressBar;
    }

    private void playNow() throws Exception {
        mGame.Login("", "");
        click(R.id.play_now_button);
        // bind_now_button belongs to the bind-warning popup, which appears only after the guest
        // sign-in answers with status 1.
        runUntil(() -> top(R.id.bind_now_button) != null);
    }

    private void loginAsGuest() throws Exception {
        playNow();
        // Choosing later runs the popup callback, which completes the login and notifies the game.
        click(R.id.bind_later_button);
        runUntil(() -> unityMessages().contains(LOGIN_NOTIFY));
    }

    private boolean logged(String aMessage) {
        // Looks for an exact message among the entries MainActivity logged under its own tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity"))
            if (item.msg.equals(aMessage))
                return true;
        return false;
    }

    @Test
    public void startShowsTheCustomerServiceButtonOverTheGame() {
        // Child 0 of the game's root is expected to be the button that Garvitia added.
        ImageButton fab = (ImageButton) root().getChildAt(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fab.getLayoutParams();
        // Uses the same rounding as showFloatingAction, so the pixel values compare exactly.
        int margin = Math.round(mGame.getResources().getDimension(R.dimen.fab_margin));
        assertEquals(Gravity.BOTTOM | Gravity.END, lp.gravity);
        assertEquals(margin, lp.rightMargin);
        assertEquals(margin, lp.bottomMargin);

        // A click opens the customer-service page in a new web layer on top.
        fab.performClick();
        assertEquals(RequestFactory.getCustomerServiceUrl(mGame), webPage());
    }

    @Test
    public void playNowLogsInTellsTheGameAndOpensTheBanner() throws Exception {
        playNow();
        assertEquals(mGame.getString(R.string.garvitia_bind_warning), popupText());
        // The login is not reported while the bind warning is still open.
        assertFalse(unityMessages().contains(LOGIN_NOTIFY));

        click(R.id.bind_later_button);
        runUntil(() -> unityMessages().contains(LOGIN_NOTIFY));
        String id = SharedPreferencesManager.getInstance(mGame).getLastUserId();
        // The saved id is what the game reads back as both the uid and the SDK uid; a guest's user
        // name and token are expected to be guest followed by that id.
        assertEquals(id, mGame.GetUid());
        assertEquals(id, mGame.GetSdkUid());
        assertEquals("guest" + id, mGame.GetUserName());
        assertEquals("guest" + id, mGame.GetToken());
        // After the login, the top layer shows the banner page for this game id.
        assertEquals(RequestFactory.BANNER_URL + StringResourceReader.getGameId(mGame), webPage());
    }

    @Test
    public void loginRefusalsShowAPopupAndKeepTheLoginScreen() throws Exception {
        mGame.Login("", "");
        type(R.id.username_field, "hero");
        click(R.id.login_button);
        // With a field empty, no request is made, so no loading overlay appears.
        assertFalse(loading());
        assertEquals(mGame.getString(R.string.garvitia_empty_field), popupText());
        // Closing the popup returns to the login screen, which still holds the typed username.
        click(R.id.x_button);

        type(R.id.password_field, "wrong");
        click(R.id.login_button);
        // With both fields filled, the overlay shows while the request runs.
        assertTrue(loading());
        runUntil(() -> top(R.id.popup_text) != null);
        // The portal's message is shown as is, and the overlay was closed before the popup opened.
        assertEquals("Wrong username or password", popupText());
        assertFalse(loading());
        assertNotNull(top(R.id.login_button));
        assertFalse(unityMessages().contains(LOGIN_NOTIFY));
    }

    @Test
    public void backOnTheLoginScreenOpensItAgain() {
        mGame.Login("", "");
        View login = top(R.id.login_button);
        // Back closes the login screen and a fresh one appears in its place, hence a different
        // view, while the activity keeps running.
        mGame.onBackPressed();
        assertNotNull(top(R.id.login_button));
        assertNotSame(login, top(R.id.login_button));
        assertFalse(unityMessages().contains(LOGIN_NOTIFY));
        assertFalse(mGame.isFinishing());
    }

    @Test
    public void bindNowBindsTheGuestWhoThenLogsInWithLogin() throws Exception {
        playNow();
        // Read before binding, so the later login can be checked against the same id.
        String id = SharedPreferencesManager.getInstance(mGame).getLastUserId();
        click(R.id.bind_now_button);
        type(R.id.bind_username_field, "hero");
        type(R.id.bind_password_field, "secret");
        type(R.id.bind_email_field, "hero@example.org");
        click(R.id.bind_button);
        // Waits for the portal's success message rather than for any popup.
        runUntil(() -> top(R.id.popup_text) != null && popupText().equals("Account bound"));
        // Closing the success popup runs its callback, which pops the bind form.
        click(R.id.x_button);
        assertNull(top(R.id.bind_button));
        // This closes the bind-warning popup, which completes the guest login.
        click(R.id.x_button);
        runUntil(() -> unityMessages().contains(LOGIN_NOTIFY));

        // After logout, logging in with the bound username and password should yield the guest's
        // id.
        mGame.Logout();
        mGame.Login("", "");
        type(R.id.username_field, "hero");
        type(R.id.password_field, "secret");
        click(R.id.login_button);
        // GetUserName changes to the typed username once the login answer has been handled.
        runUntil(() -> "hero".equals(mGame.GetUserName()));
        assertEquals(id, mGame.GetUid());
    }

    @Test
    public void logoutEndsTheSessionAndTellsTheGame() throws Exception {
        loginAsGuest();
        mGame.Logout();
        assertTrue(unityMessages().contains("KKAndroidSdkMgr.LogoutNotify(Successful)"));
        // clearLastSession has removed the saved id and the token.
        assertNull(SharedPreferencesManager.getInstance(mGame).getLastUserId());
        assertNull(SharedPreferencesManager.getInstance(mGame).getLastToken());
    }

    @Test
    public void rechargeUnpaidIsOnlyLogged() throws Exception {
        loginAsGuest();
        // The plain server leaves the order unpaid, so MainActivity only logs Topup fail and does
        // not notify the game.
        mGame.AsyncRecharge(ORDER);
        runUntil(() -> logged("Topup fail"));
        assertFalse(unityMessages().contains(CHARGING_NOTIFY));
    }

    @Test
    public void rechargePaidTellsTheGameWithTheMappedGoodName() throws Exception {
        // The paying server replaces the old one on the same port before login, so every request
        // reaches it.
        mPortal.stop();
        PayingPortal portal = new PayingPortal();
        mPortal = portal;
        loginAsGuest();
        mGame.AsyncRecharge(ORDER);
        runUntil(() -> unityMessages().contains(CHARGING_NOTIFY));
        // The portal receives the goods name mapped from goodId, the game order id as oi and the
        // logged-in uid as i.
        assertEquals("680 Crystals", portal.mOrder.get("gn"));
        assertEquals("TQ-7", portal.mOrder.get("oi"));
        assertEquals(mGame.GetUid(), portal.mOrder.get("i"));

        // A missing key stops the reading there; the order still goes with what was read.
        portal.mOrder = null;
        // Only orderId, goodId and serverId are present here.
        mGame.AsyncRecharge("{\"orderId\":\"TQ-8\",\"goodId\":\"10654595\",\"serverId\":\"4\"}");
        runUntil(() -> portal.mOrder != null);
        assertEquals("TQ-8", portal.mOrder.get("oi"));
        assertEquals("60 Crystals", portal.mOrder.get("gn"));
        assertEquals("4", portal.mOrder.get("si"));
    }

    @Test
    public void deviceInfoAsksForThePhoneStateFirst() {
        // Without the phone-state permission, GetImei returns an empty string and requests the
        // permission with request code 1.
        assertEquals("", mGame.GetImei());
        assertEquals(1, shadowOf(mGame).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, shadowOf(mGame).getLastRequestedPermission().requestedPermissions);

        // Once the permission is granted and the telephony service has a device id, GetImei
        // returns that id.
        shadowOf(mGame.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) mGame.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", mGame.GetImei());
        assertTrue(mGame.GetPlatformData().contains("\nid=Saturn10226\n"));
    }

    @Test
    public void openUrlStartsAViewIntent() {
        // OpenUrl hands the address to another app through an ACTION_VIEW intent.
        mGame.OpenUrl("https://example.org/news");
        Intent intent = shadowOf(mGame).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/news"), intent.getData());
    }

    @Test
    public void exitAsksThenClosesTheSdkAndKillsTheProcess() throws Exception {
        // A fixed byte array installed as the package's only signature, so the expected logged
        // hash can be computed here.
        byte[] certificate = {0x30, 0x03, 0x02, 0x01, 0x07};
        shadowOf(mGame.getPackageManager()).getInternalMutablePackageInfo(mGame.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        mGame.Login("", "");

        mGame.ExitSDK();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mGame.getString(R.string.exit_game), shadowOf(dialog).getTitle().toString());
        // ExitSDK logs the Base64 form of the signature's SHA digest under the HashKey tag.
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA").digest(certificate), Base64.DEFAULT),
                ShadowLog.getLogsForTag("HashKey").get(0).msg);
        // The negative button dismisses the dialog and leaves both the SDK screens and the process
        // alone.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runUntil(() -> !dialog.isShowing());
        assertNotNull(top(R.id.login_button));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        mGame.ExitSDK();
        // The positive button closes the SDK screens and kills the process.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertNull(top(R.id.login_button));
    }

    @Test
    public void backGoesToTheSdkFirstThenToTheActivity() throws Exception {
        loginAsGuest();
        mGame.onBackPressed();
        assertFalse(mGame.isFinishing());
        // The first back closes the banner, leaving only the customer-service button on the root.
        assertEquals(1, root().getChildCount());

        mGame.onBackPressed();
        // With no SDK screen left, back reaches the activity, which then finishes.
        assertTrue(mGame.isFinishing());
    }

    @Test
    @Config(qualifiers = "w640dp-h300dp-mdpi")
    public void bindPopupHeightIsCappedAndFollowsTheScreen() throws Exception {
        playNow();
        int margin = Math.round(mGame.getResources().getDimension(R.dimen.fab_margin));
        // On a screen 300dp high at mdpi, the bind popup frame is the screen height minus one
        // fab_margin on each side; for example, with a 16-pixel margin, 300 - 2*16 = 268.
        assertEquals(300 - 2 * margin, top(R.id.popup_frame).getLayoutParams().height);

        // A taller screen lifts that cap, and configurationChange passes the change on to the open
        // screens, so the frame returns to popup_preferred_frame_height.
        RuntimeEnvironment.setQualifiers("w640dp-h800dp");
        mController.configurationChange();
        assertEquals(Math.round(mGame.getResources().getDimension(R.dimen.popup_preferred_frame_height)),
                top(R.id.popup_frame).getLayoutParams().height);
    }
}
