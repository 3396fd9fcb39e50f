/*
 * Builds and sends the SDK's HTTP calls to the game portal. Each public post method fills an
 * ordered LinkedHashMap of short field keys, and all but the campaign tracker also add the SDK key
 * and game id through signParams. Every instance request ends in the private okHttp method, which
 * turns the map into a form body for POST, derives a checksum header from the same pairs, attaches
 * version and stored token headers from getHeaders, and enqueues the call on a client with fixed
 * timeouts. Results reach MOkHttpListener, with -1 as the code for any failure. The class is a
 * lazily created singleton holding the application context, and its static helpers assemble
 * browser URLs that carry the game id.
 */
package com.garvitia.android.manager.net;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.garvitia.android.common.ILog;
import com.garvitia.android.common.StringResourceReader;
import com.garvitia.android.common.Util;
import com.garvitia.android.manager.SharedPreferencesManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

/**
 * Lazily created singleton: obtain it through getInstance, and treat each returned Call as the
 * handle for cancelling or inspecting a request that is already enqueued.
 */
public class RequestFactory
{
    private static final String TAG = "Indo.RF";
    /**
     * Read once when the class is initialised, so setting the system property later does not
     * change any URL below. The value must end with a slash because API_VERSION is appended to it
     * directly.
     */
    private static final String BASE_URL = System.getProperty("garvitia.portal.url", "https://api.gameportal.example/");
    private static final String API_VERSION = "v2.2/";

    /**
     * Header names sent with every request; tk and sk are only added when SharedPreferencesManager
     * has a non-empty stored value, and vr only when the request has parameters.
     */
    private static final String VERSION_HEADER_NAME = "IF-SDK";
    private static final String SECURITY_TOKEN_HEADER_NAME = "sk";
    private static final String TOKEN_HEADER_NAME = "tk";
    private static final String CHECKSUM_HEADER_NAME = "vr";

    /**
     * All endpoint constants are fixed at class load by plain concatenation, for example the login
     * URL is the base URL followed by v2.2/auth/login.
     */
    private static final String REGISTER_URL = BASE_URL + API_VERSION + "auth";
    private static final String LOGIN_URL = BASE_URL + API_VERSION + "auth/login";
    private static final String READ_USER_DATA = BASE_URL + API_VERSION + "user/read";
    private static final String READ_USER_PLAYNOW_DATA = BASE_URL + API_VERSION + "user/read/playnow";
    private static final String LOGOUT_URL = BASE_URL + API_VERSION + "auth/logout";
    private static final String CHANGE_PASSWORD_URL = BASE_URL + API_VERSION + "user/change_password";
    private static final String FORGOT_PASSWORD_URL = BASE_URL + API_VERSION + "user/forgot-password";
    private static final String UPDATE_PROFILE_URL = BASE_URL + API_VERSION + "user/update_profile";
    private static final String BIND_ACCOUNT_URL = BASE_URL + API_VERSION + "user/bind";
    private static final String BIND_GARVITIA_ACCOUNT_URL = BASE_URL + API_VERSION + "bindGarvitia";
    private static final String DEVICE_UPDATE_URL = BASE_URL + API_VERSION + "user/update/device";

    private static final String LOG_TRANSACTION_URL = BASE_URL + API_VERSION + "transaction/log";

    private static final String LOG_ADS_TRACKING_URL = BASE_URL + API_VERSION + "ads/tracking";
    private static final String LOAD_VENDOR_URL = BASE_URL + API_VERSION + "payment/vendors/load";
    private static final String LOAD_IN_APP_URL = BASE_URL + API_VERSION + "payment/gems/load";
    private static final String PAYMENT_URL = BASE_URL + API_VERSION + "transaction/sdk";

    /**
     * These public prefixes end in a slash so the static getters below can append the game id
     * directly, giving for example .../v2.2/url/eula/42 for game id 42.
     */
    public static final String EULA_URL = BASE_URL + API_VERSION + "url/eula/";
    public static final String EVENT_URL = BASE_URL + API_VERSION + "url/event/";
    public static final String CUSTOMER_SERVICE_URL = BASE_URL + API_VERSION + "url/cs/";
    public static final String BANNER_URL = BASE_URL + API_VERSION + "url/banners/";
    public static final String WEB_PAYMENT_URL = BASE_URL + API_VERSION + "url/payment/web";

    public static final String CAMPAIGN_TRACKING_URL = BASE_URL + API_VERSION + "tracking";

    /**
     * Used by getClient with TimeUnit.MILLISECONDS, so these are 15, 20 and 10 seconds for
     * connect, read and write.
     */
    public static final int HttpConnectionTimeout = 15000;
    public static final int HttpReadTimeout = 20000;
    public static final int HttpWriteTimeout = 10000;

    public static final int TopupHttpConnectionTimeout = 20000;
    public static final int TopupHttpReadTimeout = 120000;

    private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";
    private static final String CONTENT_TYPE_HEADER_VALUE = "application/x-www-form-urlencoded";
    private static final String CACHE_CONTROL = "Cache-Control";


    /**
     * Set by the first getInstance call and never replaced, so every request shares one base
     * client and one context.
     */
    private static RequestFactory mSingletonInstance;
    private OkHttpClient mOkHttpClient;
    /**
     * Holds the application context rather than the Activity, so the long-lived singleton does not
     * keep a finished Activity alive.
     */
    private Context mActivity;

    /**
     * Only getInstance calls this; the Activity is used just to reach its application context.
     */
    private RequestFactory(Activity aActivity)
    {
        mActivity = aActivity.getApplicationContext();
        mOkHttpClient = new OkHttpClient();
    }

    /**
     * The Activity passed on the first call decides the context; arguments on later calls are
     * ignored once the instance exists.
     */
    public static RequestFactory getInstance(Activity aActivity)
    {
        if (mSingletonInstance == null)
            mSingletonInstance = new RequestFactory(aActivity);
        return mSingletonInstance;
    }

    /**
     * Constructs version header (value for {@link #VERSION_HEADER_NAME})
     */
    private String constructVersionHeader()
    {
        // Result follows the pattern key=value;key=value, for example
        // versionName=1.2;versionCode=12;gameId=...;locale=ID;manufacturer=...;osVersionCode=30.
        String iRes;
        String iVersionName, iOsVersionName, iOsVersionCode;
        int iVersionCode;
        String iDeviceManufacturer, iDeviceModel, iDeviceBrand, iDeviceProduct, iLocaleCountry;

        // Any exception from the resource readers or the reflection lookup below lands in the
        // catch, which returns null so getHeaders omits the version header instead of failing the
        // request.
        try
        {
            SharedPreferencesManager.getInstance(mActivity);

            iVersionName = StringResourceReader.getGameVersionName(mActivity);
            iVersionCode = StringResourceReader.getGameVersionCode(mActivity);

            String iGameId = StringResourceReader.getGameId(mActivity);
            iLocaleCountry = Locale.getDefault().getCountry();

            iDeviceManufacturer = Build.MANUFACTURER;
            iDeviceModel = Build.MODEL;
            iDeviceBrand = Build.BRAND;
            iDeviceProduct = Build.PRODUCT;
            // Indexes the declared fields of Build.VERSION_CODES by the running SDK level and
            // takes the field name; an index past the end throws and falls into the catch.
            iOsVersionName = Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName();
            iOsVersionCode = String.valueOf(Build.VERSION.SDK_INT);
            iRes = "versionName=" + iVersionName + ";versionCode=" + iVersionCode + ";gameId=" + iGameId + ";locale="
                    + iLocaleCountry + ";manufacturer=" + iDeviceManufacturer + ";model=" + iDeviceModel + ";brand="
                    + iDeviceBrand + ";product=" + iDeviceProduct + ";osVersionName=" + iOsVersionName
                    + ";osVersionCode=" + iOsVersionCode;
        }
        catch (Exception e)
        {
            iRes = null;
            ILog.e(TAG, "Failed to extract version from manifest.\n" + e.getMessage());
        }

        return iRes;
    }

    /**
     * Called once per request from okHttp with the plain query string built there; the version
     * header is rebuilt on each call, so device and locale values are read fresh every time.
     */
    private Headers getHeaders(String query)
    {
        String iVersionHeaderValue = constructVersionHeader();
        // Content-Type and Cache-Control go in first; okHttp later applies FORCE_NETWORK, which
        // replaces this Cache-Control value.
        final Headers.Builder headerBuilder =
                new Headers.Builder()
                        .add(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_HEADER_VALUE)
                        .add(CACHE_CONTROL, "no-cache");

        if (iVersionHeaderValue != null)
            headerBuilder.add(VERSION_HEADER_NAME, iVersionHeaderValue);

        // Tokens are read from shared preferences at request time, so a token saved after login is
        // picked up by the next request without recreating the factory.
        String tk = SharedPreferencesManager.getInstance(mActivity).getLastToken();
        String sk = SharedPreferencesManager.getInstance(mActivity).getLastSecurityToken();

        if (tk != null && !tk.isEmpty())
            headerBuilder.add(TOKEN_HEADER_NAME, tk);

        if (sk != null && !sk.isEmpty())
            headerBuilder.add(SECURITY_TOKEN_HEADER_NAME, sk);

        // checksum of the request parameters
        if (query != null && !query.isEmpty())
            headerBuilder.add(CHECKSUM_HEADER_NAME, Util.MD5(query));

        Headers iHeaders = headerBuilder.build();
        return iHeaders;
    }

    /**
     * Derives a new client from the shared base client on each request; OkHttp clients built with
     * newBuilder share the base client's connection pool and dispatcher, so this only changes
     * timeouts and cache.
     */
    private OkHttpClient getClient()
    {
        return mOkHttpClient.newBuilder()
                .connectTimeout(HttpConnectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(HttpReadTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(HttpWriteTimeout, TimeUnit.MILLISECONDS)
                .cache(null)   // disable cache
                .build();
    }

    /**
     * GET is the Request.Builder default, so okHttp only needs to act on POST by attaching a form
     * body.
     */
    private enum HttpMethod
    {
        GET,
        POST
    }

    /**
     * Receives the HTTP status and the full body bytes; on a transport failure or an exception
     * while building the request the code is -1 and the body is the single byte 0.
     */
    public interface MOkHttpListener
    {
        void OnOkComplete(int aResponseCode, byte[] aResponseBody);
    }


    /**
     * GET path entry: passes null params, so no form body is built and the checksum header is
     * skipped because the query string stays empty.
     */
    private Call okHttp(final HttpMethod aMethod, String aUrl, String aLastUpdate, final Map<String, String> aAdditionalAuthorizationParam, final MOkHttpListener aListener)
    {
        return okHttp(aMethod, aUrl, null, aLastUpdate, aAdditionalAuthorizationParam, aListener);
    }

    /**
     * Copies the request and writes its body into an in-memory buffer to read it back as UTF-8
     * text; an IOException while writing returns null.
     */
    private String bodyToString(final Request request){
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * Central sender: builds the body, URL, headers and cache policy, then enqueues asynchronously
     * and returns the Call, or null when building failed.
     */
    private Call okHttp(final HttpMethod aMethod, String aUrl, final Map<String, String> aParams, String aLastUpdate, final Map<String, String> aAdditionalAuthorizationParam, final MOkHttpListener aListener)
    {
        Call iCall;

        try
        {

            Request.Builder req = new Request.Builder();
            // For POST, entries with a null key or value are left out of the form body; a null
            // aParams makes the loop throw, which is caught below and reported as -1.
            if (aMethod == HttpMethod.POST)
            {
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                for (Map.Entry<String, String> param : aParams.entrySet())
                {
                    if (param != null && param.getKey() != null && param.getValue() != null)
                        formBodyBuilder.add(param.getKey(), param.getValue());
                }

                req.post(formBodyBuilder.build());
            }

            // Builds the checksum source with & only between pairs, for example {a=1, u=bob} gives
            // a=1&u=bob with no trailing &. Values are not URL-encoded here, and a null value
            // appears as key=null even though the form body skipped it.
            int index = 0;
            StringBuilder iQuery = new StringBuilder();
            if (aParams != null)
            {
                for (Map.Entry<String, String> param : aParams.entrySet())
                {
                    iQuery.append(param.getKey()).append("=").append(param.getValue());
                    index++;
                    if (index < aParams.size())
                        iQuery.append("&");
                }
            }

            // For GET the URL already carries the encoded query from processGetParams, while for
            // POST it is the bare endpoint.
            req.url(aUrl);

            Headers header = getHeaders(iQuery.toString());

            // Replaces all headers on the builder with the set from getHeaders, so it must come
            // before cacheControl, which would otherwise be wiped.
            req.headers(header);

            // Sets Cache-Control to no-cache on the request, overriding the value added in
            // getHeaders, so OkHttp goes to the network.
            req.cacheControl(CacheControl.FORCE_NETWORK);

            final Request request = req.build();

            // Start time for the response-time log lines in both callbacks.
            final long startTime = System.currentTimeMillis();
            iCall = getClient().newCall(request);
            iCall.enqueue(new Callback()
            {
                // Callbacks run on an OkHttp worker thread; this handler moves listener calls onto
                // the main thread so listeners can touch UI.
                final Handler mainHandler = new Handler(Looper.getMainLooper());

                @Override
                public void onFailure(Call call, IOException e) {
                    long endTime = System.currentTimeMillis();
                    ILog.d(TAG, "response time: " + (endTime-startTime));
                    ILog.d(TAG, "IOException: " + e.toString());

                    e.printStackTrace();

                    // If it failed for connection/transactional reason like timeout etc.
                    if (aListener != null)
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Same -1 and single-zero-byte body that the synchronous catch
                                // below reports.
                                aListener.OnOkComplete(-1, new byte[]{0});
                            }
                        });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    long endTime = System.currentTimeMillis();
                    ILog.d(TAG, "response time: " + (endTime-startTime));
                    ILog.d(TAG, "statusCode: " + response.code());
                    ILog.d(TAG, "isSuccessful: " + response.isSuccessful());
                    ILog.d(TAG, "message: " + response.message());

                    // The body is read only when a listener exists; with no listener the response
                    // is just logged.
                    if (aListener != null) {
                        final int iResponseCode = response.code();
                        final byte[] iResponseContent;
                        try {
                            // Reads the whole body on the worker thread before posting, because
                            // the stream cannot be read later on the main thread; a read error is
                            // reported through onFailure as -1.
                            iResponseContent = response.body().source().readByteArray();
                        } catch (IOException e) {
                            onFailure(call, e);
                            return;
                        }
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Any HTTP status, including 4xx and 5xx, is delivered here with
                                // its body; callers must check the code themselves.
                                aListener.OnOkComplete(iResponseCode, iResponseContent);
                            }
                        });
                    }
                }
            });

        }
        catch (final Exception e)
        {
            ILog.d(TAG, "Exception: " + e.toString());
            e.printStackTrace();

            iCall = null;

            // If it failed for some non-connection reason
            if (aListener != null)
                aListener.OnOkComplete(-1, new byte[]{0});
        }

        return iCall;
    }


    /**
     * Plain GET with the URL used as given and no parameters.
     */
    private Call okHttpGet(String aUrl, final MOkHttpListener aListener)
    {
        return okHttpGet(aUrl, null, aListener);
    }

    private Call okHttpGet(String aUrl, Map<String, String> aParams, final MOkHttpListener aListener)
    {
        return okHttpGet(aUrl, aParams, null, null, aListener);
    }


    /**
     * Appends the encoded query to the URL and sends null params on, so GET requests carry no
     * checksum header; aLastUpdate and aAdditionalAuthorizationParam are passed along to okHttp
     * unused by the shown path.
     */
    private Call okHttpGet(String aUrl, Map<String, String> aParams, String aLastUpdate, final Map<String, String> aAdditionalAuthorizationParam, final MOkHttpListener aListener)
    {
        String url = aParams != null ? String.format("%s?%s", aUrl, processGetParams(aParams)) : aUrl;
        return okHttp(HttpMethod.GET, url, aLastUpdate, aAdditionalAuthorizationParam, aListener);
    }


    /**
     * Convenience POST without the last-update and extra authorization arguments.
     */
    private Call okHttpPost(String aUrl, Map<String, String> aParams, final MOkHttpListener aListener)
    {
        return okHttpPost(aUrl, aParams, null, null, aListener);
    }


    private Call okHttpPost(String aUrl, Map<String, String> aParams, String aLastUpdate, final Map<String, String> aAdditionalAuthorizationParam, final MOkHttpListener aListener)
    {
        return okHttp(HttpMethod.POST, aUrl, aParams, aLastUpdate, aAdditionalAuthorizationParam, aListener);
    }

    /**
     * @param aParamList parameter list for get request
     * @return get request parameter string
     */
    private String processGetParams(Map<String, String> aParamList)
    {
        String iParams = "";
        if (aParamList != null)
        {
            for (Map.Entry<String, String> i : aParamList.entrySet())
            {
                try
                {
                    String key = i.getKey();
                    if (!"".equals(key))
                    {
                        String val = i.getValue();
                        if (val == null)
                            val = "null";
                        // URLEncoder form-encodes, turning a space into + and & into %26, so
                        // values cannot break the query structure.
                        iParams += String.format("%s=%s&", key, URLEncoder.encode(val, "UTF-8"));
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                }
            }
        }
        return iParams;
    }

    /**
     * Appends ? and the encoded parameters, so the URL ends with a trailing &.
     */
    private String getSignedUrl(String aUrl, LinkedHashMap<String, String> aParamList)
    {
        String iParams = processGetParams(aParamList);
        aUrl += "?" + iParams;
        return aUrl;
    }

    /**
     * Adds the SDK key as s and the game id as g to the given map in place and returns the same
     * map; a null map is returned unchanged.
     */
    private LinkedHashMap<String, String> signParams(LinkedHashMap<String, String> aParams)
    {
        if (aParams != null)
        {
            aParams.put("s", StringResourceReader.getSdkKey(mActivity));
            aParams.put("g", StringResourceReader.getGameId(mActivity));
        }
        return aParams;
    }


    /**
     * Username and password login with a=1; signParams adds s and g after u and p, which fixes
     * their place in the checksum string.
     */
    public Call postGuestLoginRequest(String aUsername, String aPassword, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("u", aUsername);
        params.put("p", aPassword);

        params = signParams(params);
        Call iCall = okHttpPost(LOGIN_URL, params, aListener);

        return iCall;
    }

    /**
     * Registers or logs in through Facebook on the register endpoint, sent with a=2.
     */
    public Call postFacebookLoginRequest(String aFacebookId, String aFacebookToken, String aFullname, String aEmail, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(2));
        params.put("ai", aFacebookId);
        params.put("t", aFacebookToken);
        params.put("e", aEmail);
        params.put("n", aFullname);

        params = signParams(params);
        Call iCall = okHttpPost(REGISTER_URL, params, aListener);

        return iCall;
    }


    /**
     * Same field set as the Facebook call but sent with a=3 for a Google account.
     */
    public Call postGoogleLoginRequest(String aGoogleId, String aGoogleToken, String aFullname, String aEmail, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(3));
        params.put("ai", aGoogleId);
        params.put("t", aGoogleToken);
        params.put("e", aEmail);
        params.put("n", aFullname);

        params = signParams(params);
        Call iCall = okHttpPost(REGISTER_URL, params, aListener);

        return iCall;

    }

    /**
     * Username and password registration with a=1 on the register endpoint, including the e field
     * for email.
     */
    public Call postRegisterGarvitiaRequest(String aUsername, String aPassword, String aEmail, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("u", aUsername);
        params.put("p", aPassword);
        params.put("e", aEmail);

        params = signParams(params);
        Call iCall = okHttpPost(REGISTER_URL, params, aListener);

        return iCall;
    }

    /**
     * Registration without credentials, marked only by pn=1 next to a=1.
     */
    public Call postRegisterPlayNowRequest(MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("pn", "1");

        params = signParams(params);
        Call iCall = okHttpPost(REGISTER_URL, params, aListener);

        return iCall;
    }

    /**
     * Binds username, password and email to the existing user identified by i and tk on the
     * bindGarvitia endpoint.
     */
    public Call postBindGarvitiaRequest(String aUserId, String aToken, String aUsername, String aPassword, String aEmail, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("tk", aToken);
        params.put("u", aUsername);
        params.put("p", aPassword);
        params.put("e", aEmail);

        params = signParams(params);
        Call iCall = okHttpPost(BIND_GARVITIA_ACCOUNT_URL, params, aListener);

        return iCall;

    }

    /**
     * Binding for Facebook uses a=2 and the user/bind endpoint, unlike the bindGarvitia endpoint
     * above.
     */
    public Call postBindFacebookRequest(String aUserId, String aToken, String aFacebookId, String aFacebookToken, String aFullname, String aEmail, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(2));
        params.put("i", aUserId);
        params.put("tk", aToken);
        params.put("ai", aFacebookId);
        params.put("t", aFacebookToken);
        params.put("e", aEmail);
        params.put("n", aFullname);

        params = signParams(params);
        Call iCall = okHttpPost(BIND_ACCOUNT_URL, params, aListener);

        return iCall;
    }

    /**
     * Google binding, same fields and endpoint as Facebook binding but with a=3.
     */
    public Call postBindGoogleRequest(String aUserId, String aToken, String aGoogleId, String aGoogleToken, String aFullname, String aEmail, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(3));
        params.put("i", aUserId);
        params.put("tk", aToken);
        params.put("ai", aGoogleId);
        params.put("t", aGoogleToken);
        params.put("e", aEmail);
        params.put("n", aFullname);

        params = signParams(params);
        Call iCall = okHttpPost(BIND_ACCOUNT_URL, params, aListener);

        return iCall;
    }

    /**
     * The token is sent both as the tk form field here and, if stored, as the tk header from
     * getHeaders.
     */
    public Call postReadUserDataRequest(String aUserId, String aToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("tk", aToken);

        params = signParams(params);
        Call iCall = okHttpPost(READ_USER_DATA, params, aListener);

        return iCall;
    }

    public Call postReadUserPlayNowDataRequest(String aUserId, String aToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("tk", aToken);

        params = signParams(params);
        Call iCall = okHttpPost(READ_USER_PLAYNOW_DATA, params, aListener);

        return iCall;
    }

    /**
     * New password goes in np and the current one in cp.
     */
    public Call postChangePasswordRequest(String aUserId, String aToken, String aOldPassword, String aNewPassword, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("tk", aToken);
        params.put("np", aNewPassword);
        params.put("cp", aOldPassword);

        params = signParams(params);
        Call iCall = okHttpPost(CHANGE_PASSWORD_URL, params, aListener);

        return iCall;
    }

    /**
     * Only needs the email, sent as e, plus the signed s and g fields.
     */
    public Call postForgotPasswordRequest(String aEmail, MOkHttpListener aListener)
    {

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("e", aEmail);

        params = signParams(params);
        Call iCall = okHttpPost(FORGOT_PASSWORD_URL, params, aListener);

        return iCall;
    }

    /**
     * Sends the user id and token to the logout endpoint; stored tokens are not cleared here.
     */
    public Call postLogoutRequest(String aUserId, String aToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("tk", aToken);

        params = signParams(params);
        Call iCall = okHttpPost(LOGOUT_URL, params, aListener);

        return iCall;

    }

    /**
     * The only request without signParams, so it carries no s or g fields and uses spelled-out
     * keys.
     */
    public Call postTrackerCampaignRequest(String aTracker, String aDeviceIdAndroid, String aDeviceIdTelephony, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("tracker", aTracker);
        params.put("device_id_android", aDeviceIdAndroid);
        params.put("device_id_telephony", aDeviceIdTelephony);

        Call iCall = okHttpPost(CAMPAIGN_TRACKING_URL, params, aListener);

        return iCall;
    }


    /**
     * Profile fields are sent as given; null arguments are dropped from the form body by okHttp
     * but still show as key=null in the checksum string.
     */
    public Call postUpdateProfileRequest(
            String aUserId,
            String aUsername,
            String aFullname,
            String aEmail,
            String aPhoneNumber,
            String aGender,
            String aCity,
            String aBirthdate,
            String aQuestion,
            String aQuestionAnswer,
            MOkHttpListener aListener)
    {

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("u", aUsername);
        params.put("n", aFullname);
        params.put("e", aEmail);
        params.put("ph", aPhoneNumber);
        params.put("gd", aGender);
        params.put("ct", aCity);
        params.put("bd", aBirthdate);
        params.put("q", aQuestion);
        params.put("qa", aQuestionAnswer);

        params = signParams(params);
        Call iCall = okHttpPost(UPDATE_PROFILE_URL, params, aListener);

        return iCall;
    }

    /**
     * Asks for payment vendors for a goods id and character level.
     */
    public Call postLoadVendorRequest(String aUserId, String aGoodsId, String aCharacterLevel, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("gi", aGoodsId);
        params.put("cl", aCharacterLevel);

        params = signParams(params);
        Call iCall = okHttpPost(LOAD_VENDOR_URL, params, aListener);

        return iCall;
    }

    /**
     * Loads items for one vendor, identified by vd.
     */
    public Call postLoadInAppRequest(String aUserId, String aVendorId, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("vd", aVendorId);

        params = signParams(params);
        Call iCall = okHttpPost(LOAD_IN_APP_URL, params, aListener);

        return iCall;
    }

    /**
     * Sends purchase details after a store purchase; the game order id goes in oi and the store
     * order id in go.
     */
    public Call postPaymentRequest(
            String aUserId,
            String aGameOrderId,
            String aServerId,
            String aServerName,
            String aCharacterLevel,
            String aCharacterId,
            String aInGameName,
            String aGoodsId,
            String aGoodsName,
            String aCustomParameters,
            String aVendorId,
            String aSku,
            String aOrderId,
            String aPurchaseToken,
            String aPurchaseDate,
            MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("oi", aGameOrderId);
        params.put("si", aServerId);
        params.put("sn", aServerName);
        params.put("cl", aCharacterLevel);
        params.put("ci", aCharacterId);
        params.put("ig", aInGameName);
        params.put("gi", aGoodsId);
        params.put("gn", aGoodsName);
        params.put("cp", aCustomParameters);
        params.put("vd", aVendorId);
        params.put("gc", aSku);
        params.put("pd", aPurchaseDate);
        params.put("go", aOrderId);
        params.put("pt", aPurchaseToken);

        params = signParams(params);
        // Logs the game order id before the call is enqueued, so the log line appears even if
        // building the request fails.
        ILog.d(TAG, "Topup::Pending Payment: " + aGameOrderId);
        Call iCall = okHttpPost(PAYMENT_URL, params, aListener);

        return iCall;
    }

    /**
     * Records a completed transaction; unlike most calls it sends no a field.
     */
    public Call postTransactionLog(
            String aUserId,
            String aDatetime,
            String aPaymentGateway,
            String aCurrency,
            String aServerId,
            String aInGameName,
            String aOrderId,
            String aTotalAmount,
            MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("i", aUserId);
        params.put("dt", aDatetime);
        params.put("gt", aPaymentGateway);
        params.put("cr", aCurrency);
        params.put("sv", aServerId);
        params.put("ig", aInGameName);
        params.put("oi", aOrderId);
        params.put("ta", aTotalAmount);

        params = signParams(params);
        Call iCall = okHttpPost(LOG_TRANSACTION_URL, params, aListener);

        return iCall;
    }

    public Call postDeviceUpdate(
            String aUserId,
            String aFirebaseToken,
            String aDeviceId,
            String aDeviceModel,
            String aDeviceBrand,
            String aOSType,
            String aMobileCountryCode,
            String aMobileNetworkCode,
            String aIMSI,
            MOkHttpListener aListener)
    {
        // Optional device fields are only put when non-null, so they are left out of both the form
        // body and the checksum string.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("i", aUserId);
        params.put("f", aFirebaseToken);
        if (aDeviceId != null) params.put("di", aDeviceId);
        params.put("dm", aDeviceModel);
        params.put("db", aDeviceBrand);
        params.put("o", aOSType);
        if (aMobileCountryCode != null) params.put("mc", aMobileCountryCode);
        if (aMobileNetworkCode != null) params.put("mn", aMobileNetworkCode);
        if (aIMSI != null) params.put("im", aIMSI);

        params = signParams(params);
        Call iCall = okHttpPost(DEVICE_UPDATE_URL, params, aListener);

        return iCall;
    }

    /**
     * Reports an ad view with the user id, push token, ad id and image URL.
     */
    public Call postAdsTrackingLog(
            String aUserId,
            String aFirebaseToken,
            String aAdsId,
            String aImageUrl,
            MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("i", aUserId);
        params.put("f", aFirebaseToken);
        params.put("ia", aAdsId);
        params.put("im", aImageUrl);

        params = signParams(params);
        Call iCall = okHttpPost(LOG_ADS_TRACKING_URL, params, aListener);

        return iCall;
    }

    /**
     * Fetches the given URL with GET and returns the raw bytes through the listener.
     */
    public Call getImageRequestPckg(String aUrl, MOkHttpListener aListener)
    {
        Call iCall = okHttpGet(aUrl, aListener);

        return iCall;
    }

    /**
     * Static so it works without the singleton; builds the EULA URL by appending the game id to
     * EULA_URL.
     */
    public static String getEulaUrl(Activity aActivity)
    {
        StringBuilder sbString = new StringBuilder(EULA_URL);
        sbString.append(StringResourceReader.getGameId(aActivity));
        return sbString.toString();
    }

    public static String getEventUrl(Activity aActivity)
    {
        StringBuilder sbString = new StringBuilder(EVENT_URL);
        sbString.append(StringResourceReader.getGameId(aActivity));
        return sbString.toString();
    }

    public static String getCustomerServiceUrl(Activity aActivity)
    {
        StringBuilder sbString = new StringBuilder(CUSTOMER_SERVICE_URL);
        sbString.append(StringResourceReader.getGameId(aActivity));
        return sbString.toString();
    }

    /**
     * Builds a browser payment URL; the game id and the stored user id are appended as is, while
     * every other value goes through Uri.encode.
     */
    public static String getWebPaymentUrl(
            Activity aActivity,

            // Goods related info
            String aOrderId,        //oi
            String aServerId,       //si
            String aServerName,     //sn
            String aCharacterLevel, //cl
            String aCharacterId,    //ci
            String aCharacterName,  //ig
            String aGoodsId,        //gi
            String aGoodsName,      //gn
            String aCustomParameters, //cp
            String aVendorId
    )
    {
        StringBuilder sbString = new StringBuilder(WEB_PAYMENT_URL);
        // The parameter order here is fixed by the append chain; the vendor id is sent as vi in
        // this URL.
        sbString.append("?").append("g=" + StringResourceReader.getGameId(aActivity)).append("&")
                .append("i=" + SharedPreferencesManager.getInstance(aActivity).getLastUserId()).append("&")
                .append("oi=" + Uri.encode(aOrderId)).append("&")
                .append("si=" + Uri.encode(aServerId)).append("&")
                .append("sn=" + Uri.encode(aServerName)).append("&")
                .append("cl=" + Uri.encode(aCharacterLevel)).append("&")
                .append("ci=" + Uri.encode(aCharacterId)).append("&")
                .append("ig=" + Uri.encode(aCharacterName)).append("&")
                .append("gi=" + Uri.encode(aGoodsId)).append("&")
                .append("gn=" + Uri.encode(aGoodsName)).append("&")
                .append("cp=" + Uri.encode(aCustomParameters)).append("&")
                .append("vi=" + Uri.encode(aVendorId))
        ;

        return sbString.toString();
    }
}
