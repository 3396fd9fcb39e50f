package com.cylenix.android.TQ;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.view.View;

import com.garvitia.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import portal.PortalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start, run by name (mvn -B test -Dtest=UnityHostExample): plays the Unity engine's part.
 * With the portal stand-in running, it starts MainActivity under Robolectric, calls its Unity-facing
 * methods as the game would, lets the main looper run, and prints what comes back. The player's
 * taps on the SDK's screens and what the installer and the phone give are marked as such.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playTheEngine() throws Exception {
        ShadowLog.stream = System.out;
        PortalServer portal = new PortalServer(TestSupport.PORTAL_PORT);
        try {
            MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The installer signs the package; the phone has an IMEI.
            shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
                    new Signature[] {new Signature("3082010a0282010100")};
            shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

            print("GetChannelId", game.GetChannelId());
            print("GetOsVersion", game.GetOsVersion());
            print("GetMacAddress", game.GetMacAddress());
            print("GetPlatformData", game.GetPlatformData());
            print("GetImei (asks for READ_PHONE_STATE)", game.GetImei());
            shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            print("GetImei (granted)", game.GetImei());

            game.Login("", "");
            TestSupport.runUntil(() -> game.findViewById(com.garvitia.android.R.id.play_now_button) != null);
            print("Login", "the SDK's login screen shows");
            // The player taps "Play now", then "bind later" on the bind warning.
            game.findViewById(com.garvitia.android.R.id.play_now_button).performClick();
            TestSupport.runUntil(() -> game.findViewById(com.garvitia.android.R.id.bind_later_button) != null);
            game.findViewById(com.garvitia.android.R.id.bind_later_button).performClick();
            print("GetUid", game.GetUid());
            print("GetUserName", game.GetUserName());

            game.AsyncRecharge("{\"orderId\":\"TQ-1\",\"goodId\":\"10654597\",\"serverId\":\"1\",\"serverName\":\"S1\","
                    + "\"userId\":\"" + game.GetUid() + "\",\"roleId\":\"r1\",\"roleLv\":\"30\",\"roleName\":\"Hero\","
                    + "\"gameVer\":\"1.0\",\"price\":\"9.99\",\"extraData\":\"\",\"vipLv\":\"2\"}");
            TestSupport.runUntil(() -> logged("MainActivity", "Topup"));

            game.Logout();
            game.OpenUrl("https://example.org/");
            print("OpenUrl", String.valueOf(shadowOf(game).getNextStartedActivity()));
            game.ExitSDK();
            TestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
            print("ExitSDK", "the exit dialog shows; the player cancels");
            exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } finally {
            portal.stop();
        }
    }

    private static boolean logged(String aTag, String aStart) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(aTag))
            if (item.msg.startsWith(aStart))
                return true;
        return false;
    }

    private static void print(String aCall, String aResult) {
        System.out.println("[game] " + aCall + " -> " + aResult);
    }
}
