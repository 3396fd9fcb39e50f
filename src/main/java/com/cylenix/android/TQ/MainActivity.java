/*
 * Bridges a Unity game to the Garvitia SDK for login, logout, top-up purchases and an exit dialog.
 * Unity calls the public methods, and those that touch the SDK post their work to the UI thread.
 * SDK results come back through onAuthenticated and onTopupComplete, which pass status strings to
 * the Unity object KKAndroidSdkMgr through UnitySendMessage. Login state (userId, token) and the
 * last order's fields are instance fields: callbacks and AsyncRecharge write them, and the getters
 * read them. onCreate must run first because it sets mSelf and garvitia, which later calls use,
 * and each lifecycle callback is relayed to the SDK singleton.
 */
package com.cylenix.android.TQ;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.garvitia.android.Garvitia;
import com.garvitia.android.controller.listener.AuthenticationListener;
import com.garvitia.android.controller.listener.TopupListener;
import com.garvitia.android.model.Account;
import com.garvitia.android.model.Payment;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Unity-facing bridge to the Garvitia SDK. Public capitalized methods are called from Unity, and
 * results go back through UnitySendMessage. SDK callbacks arrive through the two listener
 * interfaces.
 */
public class MainActivity extends UnityPlayerActivity implements AuthenticationListener, TopupListener {
	private final String TAG = "MainActivity";
	/**
	 * Static handle to the running activity, set in onCreate and null before it; GetImei,
	 * getLocalMacAddress, the exit dialog and getHashKey all go through it.
	 */
	static Context mSelf = null;
	
	/**
	 * Set in onCreate; onBackPressed and the sdk* methods dereference it, so they need onCreate to
	 * have run.
	 */
	private Garvitia garvitia;

	private String login_bg = "login_bg";
	private String loading_bg = "loading_bg";

	private int splashType = 0;

    // The user id of the currently logged in user, obtained through getId()
    private String userId = "";
    private String userName = "";
    private String gameKey = "";
    private String channelId = "Saturn10226";
    private String sdkUid = "";
    private String token = "";
    private boolean mIsPremium = false;
    private String money = "money";
    /**
     * Static cache for the device id: it stays "" until GetImei runs while READ_PHONE_STATE is
     * granted.
     */
    private static String mImei = "";
    
    /**
     * Order fields filled by AsyncRecharge and read later by the runnable it posts to the UI
     * thread.
     */
    String currOrderId;
    String currGoodId;
    String currServerId;
    String currServerName;
    String currUid;
    String currRoleId;
    String currRoleLv;
    String currRoleName;
    String currGameVersion;
    String currPrice;
    String currDescription;
    String currRoleCreateTime;// 角色创建时间
    String roleLevelMTime = "";// 等级变化时间
    String currGuildName;
    String currPartyName;
    String currVipLevel;
    String currBalance;// 钻石余额
    String currCrystalLeft;// 水晶余额
    String currZoneName;
    String currRolePowerVal;

    /**
     * Set by the switch in sdkPay; an unknown goodId leaves them as the previous call left them
     * ("" before any purchase).
     */
    String goodName = "";
    String googleProductId = "";
    String payload = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelf = this;

		// The same singleton is fetched again in each lifecycle relay below, and the saved state
		// is handed to the SDK.
		garvitia = Garvitia.getInstance(this);
		garvitia.onCreate(this, savedInstanceState);
		garvitia.showFloatingAction(this);
    }
    
    public void sdkLogin() {
		garvitia.login(this, this);
	}

	public void sdkLogout() {
		garvitia.logout(this, this);
		// The LogoutNotify message is sent straight after the logout call rather than from a
		// callback, so Unity hears "Successful" whatever the SDK's outcome.
		UnitySendMessage("LogoutNotify", "Successful");
	}


    // \u53d1\u8d77\u652f\u4ed8\u8bf7\u6c42
    public void sdkPay(String orderId, String goodId, String serverId, String uid, String roleId, String roleLv, String roleName, String gameVersion, String price, String description, String serverName) {
        payload = orderId;
        // Maps the store item id to a price string, display name and store product id, e.g.
        // "10654596" gives money "499", goodName "300 Crystals" and "com.tq.gold.300". The default
        // case only logs.
        switch (goodId) {
            case "10654595":
                Log.v(TAG, "0.99\u7f8e\u5143");
                money = "99";
                goodName = "60 Crystals";
                googleProductId = "com.tq.gold.60";
                break;
            case "10654596":
                Log.v(TAG, "4.99\u7f8e\u5143");
                money = "499";
                goodName = "300 Crystals";
                googleProductId = "com.tq.gold.300";
                break;
            case "10654597":
                Log.v(TAG, "9.99\u7f8e\u5143");
                money = "999";
                goodName = "680 Crystals";
                googleProductId = "com.tq.gold.680";
                break;
            case "10654598":
                Log.v(TAG, "14.99\u7f8e\u5143");
                money = "1499";
                goodName = "980 Crystals";
                googleProductId = "com.tq.gold.980";
                break;
            case "10654599":
                Log.v(TAG, "29.99\u7f8e\u5143");
                money = "2999";
                goodName = "1980 Crystals";
                googleProductId = "com.tq.gold.1980";
                break;
            case "10654600":
                Log.v(TAG, "49.99\u7f8e\u5143");
                money = "4999";
                goodName = "3280 Crystals";
                googleProductId = "com.tq.gold.3280";
                break;
            case "10654601":
                Log.v(TAG, "99.99\u7f8e\u5143");
                money = "9999";
                goodName = "6480 Crystals";
                googleProductId = "com.tq.gold.6480";
                break;
            case "10654602":
                Log.v(TAG, "149.99\u7f8e\u5143");
                money = "14999";
                goodName = "9880 Crystals";
                googleProductId = "com.tq.gold.9880";
                break;
            case "10654603":
                Log.v(TAG, "299.99\u7f8e\u5143");
                money = "29999";
                goodName = "19880 Crystals";
                googleProductId = "com.tq.gold.19880";
                break;
            case "10654604":
                Log.v(TAG, "799.99\u7f8e\u5143");
                money = "79999";
                goodName = "49880 Crystals";
                googleProductId = "com.tq.gold.49880";
                break;
            case "10654605":
                Log.v(TAG, "\u666e\u901a\u6708\u5361");
                money = "399";
                goodName = "Ordinary Card";
                googleProductId = "com.tq.card.1";
                break;
            case "10654606":
                Log.v(TAG, "VIP\u6708\u5361");
                money = "1499";
                goodName = "VIP Card";
                googleProductId = "com.tq.card.2";
                break;
            default:
                Log.v(TAG, "\u5f02\u5e38\u8ba1\u8d39\u70b9");
                break;
        }
        // This activity is the TopupListener, so the result arrives in onTopupComplete; goodName
        // here is whatever the switch above left in the field.
        garvitia.topup(this, orderId, serverId, serverName, roleLv, roleId, roleName, goodId, goodName, "", this);
    }

	@Override
	public void onTopupComplete(int aErrorCode, Payment aPayment) {
		// Error code 1 means success; only success reaches Unity as ChargingNotify, and a failure
		// is just logged.
		if (aErrorCode == 1) {
			Log.d(TAG, "Successfully topup");
			//topup succeeded, notify the game
			UnitySendMessage("ChargingNotify","Successful");
		} else {
			Log.d(TAG, "Topup fail");
		}
	}

	private void submitExtendData(int type,String mRoleId,String mRoleName,
								  String roleLevel,String mZoneId,String mZoneName,
								  String mBalance,String vipLevel,String partyName,
								  String mCrystalLeft,String mRoleCreateTime,
								  String mRoleLevelMTime, String mPowerVal) {

	}

	@Override
	public void onAuthenticated(int aErrorCode, Account aAccount) {
		// Code 1 means the SDK login succeeded; any other code leads to a new login attempt below.
		if (aErrorCode == 1) {
			Log.d(TAG, "Successfully logged in,登录成功！\n user id: " + aAccount.getId() + "\n username: " + aAccount.getUsername());

			Log.d(TAG, "Successfully logged in,登录成功！");

			// GetUid and GetSdkUid return userId; GetUserName and GetToken both return the
			// username stored in token.
			userId = aAccount.getId();
			token = aAccount.getUsername();
			
			//SDK Login succeeded, notify the game
			UnitySendMessage("LoginNotify","Successful");

			// The singleton is fetched again before the banner opens after a successful login.
			garvitia = Garvitia.getInstance(this);
			garvitia.openBanner(this);
		} else {
			Log.d(TAG, "Login fail，登录失败！");
            // A failed login calls sdkLogin again, so the login flow reopens until it succeeds or
            // the user leaves.
            sdkLogin();
		}
	}

    /**
     * 初始化SDK
	 * @param gameVersion 游戏版本
     */
    public void Init(String gameVersion) {

    }

    /**
     * 登陆游戏，Unity调用
     *
     * @param userName
     * @param password
     */
    public void Login(String userName, String password) {

        // The userName and password arguments are ignored; the runnable starts the SDK login on
        // the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                sdkLogin();
            }
        });
    }

	/**
	 * 切换帐号
	 */
	public void SwitchAccount() {

    }

	/**
	 * 快速登陆
	 *
	 */
	public void QuickLogin() {

	}

	/**
	 * 绑定帐号
	 * @param userName
	 * @param password
	 */
	public void BindAccount(String userName, String password) {

    }

    /**
     * 修改密码
     */
    public void ModifyPassword(String newPassword) {


    }

    /**
     * 获取用户UID
     */
    public String GetUid() {
        // Returns "" until onAuthenticated has stored an id.
        return userId;
    }

    /**
     * 获取用户名
     */
    public String GetUserName() {
        return token;
    }

    /**
     * 获取游戏Key，服务器校验KEY
     */
    public String GetGameKey() {
        return "";
    }

    /**
     * 获取IMEI号，统计需要
     */
    public String GetImei() {
        // On the first call without the permission, this requests it and returns the cached value,
        // which starts as "". The request uses code 1, and its result goes only to Garvitia in
        // onRequestPermissionsResult. The IMEI is read only on a later call after the permission
        // is granted.
        if (ActivityCompat.checkSelfPermission(mSelf, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "\u9700\u8981\u52a8\u6001\u83b7\u53d6\u6743\u9650");
            // Request code 1; the answer goes through onRequestPermissionsResult to the SDK only,
            // so this call still returns the cached value, "" at first.
            ActivityCompat.requestPermissions(this,new String[]{"android.permission.READ_PHONE_STATE"}, 1);
        } else {
            //有权限，执行相关的操作
            Log.i(TAG, "\u4e0d\u9700\u8981\u52a8\u6001\u83b7\u53d6\u6743\u9650");
            TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            // Reached only when the permission is already granted; the result is cached in the
            // static field for later calls.
            mImei = TelephonyMgr.getDeviceId();
        }
        return mImei;
    }

    /**
     * 获取设备的mac地址，统计需要
     */
    public String GetMacAddress() {
        // Returns "" instead of null when no MAC can be read.
        return getLocalMacAddress();
    }

    /**
     * 获取操作系统版本，统计需要
     */
    public String GetOsVersion() {
        String m_szAndroidVer = android.os.Build.VERSION.RELEASE;
        return m_szAndroidVer;
    }

    /**
     * 渠道ID
     */
    public String GetChannelId() { return channelId; }

    /**
     * SDK用户ID
     */
    public String GetSdkUid() {
        // Same value as GetUid.
        return userId;
    }

    /**
     * SDK用来验签的TOKEN
     */
    public String GetToken() {
        return token;
    }

    /**
     * 返回获取到的第三方平台uid
     */
    public String GetThirdPartyUid() {
        return "";
    }

    /**
     * 注册帐号
     * @param userName
     * @param password
     */
    public void RegAccount(String userName, String password) {

    }

    /**
     * 登出；
     */
    public void Logout() {
        runOnUiThread(new Runnable() {
            public void run() {
                sdkLogout();
            }
        });
    }

    /**
     * 账号中心
     */
    public void EnterPlatformCenter() {

    }

    /**
     * 用户中心
     */
    public void EnterUserCenter() {

    }

    /**
     * 充值接口，Unity调用
     * @param jsonData 订单信息的JSON
     */
    public void AsyncRecharge(String jsonData) {

        Log.i("\u9760\u8c31", "\u652f\u4ed8\uff1a"+ jsonData);
        try {

            // getString throws on a missing key, and the catch below logs it. Fields read before
            // the failing key keep their new values, and later ones keep earlier values (null on
            // the first call).
            JSONObject JsonData = new JSONObject(jsonData);
            currOrderId = JsonData.getString("orderId");
            currGoodId = JsonData.getString("goodId");
            currServerId = JsonData.getString("serverId");
            currServerName = JsonData.getString("serverName");
            currUid = JsonData.getString("userId");
            currRoleId = JsonData.getString("roleId");
            currRoleLv = JsonData.getString("roleLv");
            currRoleName = JsonData.getString("roleName");
            currGameVersion = JsonData.getString("gameVer");
            currPrice = JsonData.getString("price");
            currDescription = JsonData.getString("extraData");
            currVipLevel = JsonData.getString("vipLv");
        }catch (Exception e) {
            e.printStackTrace();
        }

            // Posted even if parsing failed; the runnable reads the curr* fields only when it runs
            // on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    sdkPay(currOrderId, currGoodId, currServerId, currUid, currRoleId, currRoleLv, currRoleName, currGameVersion, currPrice, currDescription, currServerName);
                }
            });
    }

    /**
     * 打开指定url
     */
    public void OpenUrl(String url) {
        Uri uri = Uri.parse(url);
        // ACTION_VIEW lets the system pick an app for the URI; startActivity throws
        // ActivityNotFoundException if none can handle it.
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }

    public String GetPlatformData() {
        // Newline-separated key=value lines, with the id line taken from channelId.
        return "name=shenhaiyinni\nid="+ channelId +"\n3rdUserSystem=true\nnotExistLogoutChannel=Saturn10000\nshowCustomServer=true\n" +
                "setAccessToken=false\nsubmitDataWhenLogout=false\nOfficialWebsite=YINNI\ndomain=http://platform.example";
    }

    /**
     * 渠道平台退出
     */
    public void ExitSDK() {
        // onExit builds and shows a dialog, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                onExit();
            }
        });
    }

    /**
     * 设置用户信息
     * @param accessToken
     */
    public void AccessToken(String accessToken)
    {

    }

    /**
     * 设置登录信息
     * @param account
     * @param ext
     */
    public void setLoginInfo(String account, String ext)
    {

    }


    /**
     * 创建角色，登陆上报调用
     *
     * @param jsonData
     */

    public void CreateRole(String jsonData) {
        // The posted runnable is empty, and jsonData is not read.
        runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }

    /**
     * 角色等级提升，登陆上报调用
     *
     * @param jsonData
     */
    public void RoleLevelUp(String jsonData) {
        runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }

    /**
     * 上报用户信息
     * @param jsonData
     */
    public void SendPlayerExtendData(String jsonData) {
        runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }


    public void SdkSubmitEvent(String jsonData) {

    }

	public void OnPurchaseSucc(String json) {
	}

	/**
	 * 进入论坛
	 * @param url
	 */
	public void EnterBBS(String url) {
	}
    /**
     * 开屏类型，--目前无用
     * @return
     */
    public int GetSplashType() {
        // Returns the field's initial value, 0; nothing in this class changes it.
        return splashType;
    }

    /**
     * 加载图名字
     * @return
     */
    public String GetLoadingFileName() {
        // Both image names are fixed strings set at declaration.
        return loading_bg;
    }

    /**
     * 封面图名字
     * @return
     */
    public String GetGetCoverFileName() {
        return login_bg;
    }

	/**
	 * 获取连接设备的本地MAC地址
	 * 如果获取不到MAC地址，则返回空字符串
	 * @return MAC地址
	 */
	private String getLocalMacAddress() {
		// Returns "" when the wifi service is missing, there is no connection info, or the
		// reported MAC is null.
		String mac = null;
		WifiManager wifi = (WifiManager) mSelf.getSystemService(Context.WIFI_SERVICE);
		//获取wifi管理器
		WifiInfo info = (wifi == null) ? null : wifi.getConnectionInfo();
		//如果wifi管理器为空，info为null，否则获取连接信息
		if (info != null){
			//不为空时，获取MAC地址
			mac = info.getMacAddress();
		}
		if(mac == null){
			mac = "";
		}
		return mac;
	}

    void UnitySendMessage(String funcName ,String param )
    {
        // The first argument names the Unity GameObject and the second the method on it; param is
        // passed as a single string.
        UnityPlayer.UnitySendMessage("KKAndroidSdkMgr", funcName, param);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Garvitia.getInstance(this).onStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Garvitia.getInstance(this).onStop(this);
    }

    @Override
    public void onBackPressed()
    {
        // The SDK gets the back press first; the default back handling runs only when it returns
        // false.
        if (!garvitia.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration aNewConfig)
    {
        super.onConfigurationChanged(aNewConfig);
        Garvitia.getInstance(this).onConfigurationChanged(aNewConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Every permission result, including code 1 from GetImei, is passed to the SDK.
        Garvitia.getInstance(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Garvitia.getInstance(this).onDestroy();
        Log.d(TAG, "Destroying helper.");
    }

    public void onExit()
    {
        //计算密钥
        getHashKey(this);
        
        // Dialog texts come from string resources, so the title and buttons follow the device
        // locale if localized resources exist.
        String _exitGame = this.getResources().getString(R.string.exit_game);
        String _exitConfirm = this.getResources().getString(R.string.exit_confirm);
        String _exitCancel = this.getResources().getString(R.string.exit_cancel);
        new AlertDialog.Builder(mSelf).setTitle(_exitGame).setPositiveButton(_exitConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Confirm runs onDestroy, which also relays to the SDK, then kills the process;
                // the cancel listener below does nothing, so the dialog just closes.
                onDestroy();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }).setNegativeButton(_exitCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }) .create().show();
    }

    // 计算应用签名的HashKey
    public static String getHashKey(Context context)
    {
        // context gates only this null check; the package info below is read through mSelf.
        if (context == null)
            return null;
        try
        {
            PackageInfo packageInfo = mSelf.getPackageManager().getPackageInfo(mSelf.getPackageName(), PackageManager.GET_SIGNATURES);
            // The loop returns on its first pass, so only the first signature is hashed: a SHA
            // digest of its bytes, Base64 with DEFAULT flags, which adds a trailing newline. Null
            // is returned if there are no signatures or a lookup fails.
            for (Signature signature : packageInfo.signatures)
            {
                // 以下2行，是要获取得到的Hash key
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String str = Base64.encodeToString(md.digest(),Base64.DEFAULT);
                Log.e("HashKey", str+"");
                return str;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("KeyHash:", "wrong1");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("KeyHash:", "wrong2");
        }
        return null;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Logs every result code before the SDK sees it, including requests started by the SDK
		// itself.
		Log.d(TAG, "onActivityResult( " + "requestCode:" + requestCode + ", resultCode:" + resultCode + ", Intent:" + data);

		Garvitia.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
	}
}
