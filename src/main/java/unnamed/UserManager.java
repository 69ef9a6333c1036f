/*
 * Keeps the signed-in user's state in one lazily created shared instance. The constructor loads
 * every field from SpHelper and SecurePrefs, and saveToPrefs writes them back. The login, session,
 * bind, refresh and coupon requests post signed parameters through RequestTask and hand a
 * successful body to parseUserInfo. parseUserInfo copies the server payload into the fields, saves
 * them, may show an update dialog and notifies the callback. Register, feedback and third-party
 * requests only check the status code. The time windows are measured from loginTime, and logout
 * clears the state and then forces a new session request.
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.abjlvcha.main.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    public static volatile UserManager instance;
    public boolean bindStatus;
    /**
     * Set only around unforced session requests in requestSession, so at most one automatic
     * request is in flight. Forced calls neither check nor change it.
     */
    public boolean requesting = false;
    public boolean loginAvailable;
    public boolean checkEnabled = true;
    public boolean verified;
    public boolean retainEnabled = true;

    public int vipLevel;
    /**
     * Restored in the constructor. setSequence persists it and shuts down ConnectionPool.
     */
    public int sequence = -1;
    public int coins;
    public int loginType;
    /**
     * A value of 1 is always replaced by 2, both in the constructor and in setApiVersion.
     */
    public int apiVersion = 2;

    public String deviceCode;
    public long lastCheckTime;
    /**
     * With loginTime this defines the validity window: the user is active until loginTime +
     * validDuration. logout sets it to -1.
     */
    public long validDuration;
    /**
     * Offset in milliseconds from loginTime, read by getPendingRemaining. 0 means there is no
     * pending window.
     */
    public long pendingExpireAt;
    public long loginTime;
    public long serverTime;
    /**
     * Time of the last unforced session request, used by the two-minute throttle in
     * requestSession.
     */
    public long lastRequestTime;
    /**
     * Trial length in milliseconds, measured from loginTime. 0 means there is no trial time.
     */
    public long durationMs = 0L;

    public String nickname;
    /**
     * Written by setMobileField and returned by getSessionHint.
     */
    public String avatarUrlField;
    public String mobile;
    public volatile String userId;
    public String sessionKey;

    public UserProfile profile;
    public DetailInfo detailInfo;
    public String shareTitle;
    public String shareContent;

    /**
     * Each in-flight request is kept so that a new request of the same kind can cancel it. Its
     * listener clears the field on response codes 5 and 0.
     */
    public RequestTask loginCall;
    public RequestTask bindCall;
    public RequestTask connectCall;
    public RequestTask registerCall;
    public RequestTask thirdPartyCall;
    public RequestTask feedbackCall;

    public volatile String token;
    /**
     * Cached bytes of token. setToken rebuilds it through encodeToken, and getTokenBytes fills it
     * lazily.
     */
    public volatile byte[] tokenBytesCache;
    /**
     * Caches the bytes of sessionKey, not token. setSessionKey clears it so that
     * getSessionKeyBytes re-encodes the key.
     */
    public byte[] tokenBytes;
    /**
     * Cached bytes of userId. setUserId clears it.
     */
    public volatile byte[] userIdBytesCache;

    /**
     * Default used when the constructor reads cacheEnabled from preferences and nothing is stored
     * yet.
     */
    public boolean cacheEnabled = StringDecoder.decode("", "").equals(StringDecoder.decode("", ""));
    public boolean notifyEnabled = true;
    public boolean trialActive = false;

    public static boolean isReady;

    public static String storedValue;

    /**
     * Restores the state written by saveToPrefs. Each read falls back to the default shown, so a
     * first launch gets values such as empty text, false flags and -1 times.
     */
    public UserManager() {
        this.setToken(
                SpHelper.getInstance().getString(
                        StringDecoder.decode("", ""), ""));
        this.userId = SpHelper.getInstance().getString(StringDecoder.decode("", ""), "");
        this.sessionKey = SecurePrefs.getSecureString(StringDecoder.decode("", ""), "");
        this.nickname = SpHelper.getInstance().getString(StringDecoder.decode("", ""), "");
        String value = SpHelper.getInstance().getString(StringDecoder.decode("", ""), "");
        // A blank or malformed stored profile leaves profile null instead of failing construction.
        // detailInfo below is handled the same way.
        if (!AppUtils.isBlank(value)) {
            try {
                this.profile = new UserProfile(value);
            } catch (JSONException ex) {
                this.profile = null;
            }
        } else {
            this.profile = null;
        }
        value = SpHelper.getInstance().getString(StringDecoder.decode("", ""), "");
        if (!AppUtils.isBlank(value)) {
            try {
                this.detailInfo = new DetailInfo(value);
            } catch (JSONException ex) {
                this.detailInfo = null;
            }
        } else {
            this.detailInfo = null;
        }
        this.loginAvailable = SpHelper.getInstance().getBoolean(StringDecoder.decode("", ""), false);
        isReady = SpHelper.getInstance().getBoolean(StringDecoder.decode("", ""), false);
        storedValue = SpHelper.getInstance().getString(StringDecoder.decode("", ""), null);
        this.bindStatus = SpHelper.getInstance().getBoolean(
                StringDecoder.decode("", ""), false);
        this.verified = SpHelper.getInstance().getBoolean(StringDecoder.decode("", ""), false);
        this.cacheEnabled = SpHelper.getInstance().getBoolean(StringDecoder.decode("", ""), cacheEnabled);
        this.checkEnabled = SpHelper.getInstance().getBoolean(StringDecoder.decode("", ""), true);
        this.deviceCode=SpHelper.getInstance().getString(StringDecoder.decode("", ""),"");
        this.mobile = SpHelper.getInstance().getString(StringDecoder.decode("", ""),"");
        this.loginTime = SpHelper.getInstance().getLong(StringDecoder.decode("", ""),-1);
        this.lastCheckTime = SpHelper.getInstance().getLong(StringDecoder.decode("", ""),-1);
        this.validDuration= SpHelper.getInstance().getLong(StringDecoder.decode("", ""),-1);
        this.vipLevel = SpHelper.getInstance().getInt(StringDecoder.decode("", ""),-1);
        this.retainEnabled = SpHelper.getInstance().getBoolean(StringDecoder.decode("", ""),true);
        this.serverTime = SpHelper.getInstance().getLong(StringDecoder.decode("", ""),-1);
        this.coins = SpHelper.getInstance().getInt(StringDecoder.decode("", ""),0);
        this.shareTitle=SpHelper.getInstance().getString(StringDecoder.decode("", ""),StringDecoder.decode("", ""));
        this.shareContent =SpHelper.getInstance().getString(StringDecoder.decode("", ""),StringDecoder.decode("", ""));
        this.apiVersion = SpHelper.getInstance().getInt(StringDecoder.decode("", ""),2);
        this.sequence=SpHelper.getInstance().getInt(StringDecoder.decode("", ""),-1);
        // Same mapping as setApiVersion: 1 becomes 2.
        if (apiVersion==1){
            apiVersion=2;
        }
        this.avatarUrlField=SpHelper.getInstance().getString(StringDecoder.decode("", ""),StringDecoder.decode("", ""));
        // The stored host value, or the ApiUrls default base URL when none is stored, goes through
        // saveHostUrls so that ApiUrls.hostUrls is set during construction.
        saveHostUrls(SpHelper.getInstance().getString(StringDecoder.decode("", ""),ApiUrls.getDefaultBaseUrl()));
        // Static NetConfig flag. parseUserInfo changes it and saves it only when the server sends
        // a different value.
        NetConfig.retryOnError = SpHelper.getInstance().getBoolean(StringDecoder.decode("", ""),true);
        this.notifyEnabled=SpHelper.getInstance().getBoolean(StringDecoder.decode("", ""),true);
    }

    /**
     * The unlocked check skips the lock once the instance exists. The second check inside the lock
     * stops two threads from both constructing one.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    public String getSessionHint() {
        return avatarUrlField;
    }

    /**
     * Blank input is ignored. A URL containing either marker string becomes the first host.
     * Anything else goes to AppBootstrap.parseBase64JsonArray.
     */
    public synchronized void saveHostUrls(String url) {
        if (AppUtils.isBlank(url)) {
            return;
        }
        if (!url.contains(StringDecoder.decode("", "")) && !url.contains(StringDecoder.decode("", ""))){
            AppBootstrap.parseBase64JsonArray(url);
        }else {
            ApiUrls.hostUrls[0]=url;
        }



    }

    public int getDefaultVersion() {
        return 2;
    }

    public void setVipLevel(int level) {
        this.vipLevel = level;
    }

    public String getNickname() {
        return nickname;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    /**
     * Example: durationMs 600000 and loginTime 100000 ms ago give 500000. Once 600000 ms have
     * passed, the result stays 0 instead of going negative.
     */
    public long getRemainingTrial() {
        if (durationMs == 0) {
            return 0L;
        }
        return Math.max(0L, durationMs - (System.currentTimeMillis() - loginTime));
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    /**
     * A blank token clears the cache and returns null. Otherwise the cached array is reused, so
     * repeated calls return the same array.
     */
    public byte[] getTokenBytes() {
        if (AppUtils.isBlank(token)) {
            tokenBytesCache = null;
            return null;
        }
        if (tokenBytesCache != null) {
            return tokenBytesCache;
        }
        tokenBytesCache = token.getBytes(StandardCharsets.UTF_8);
        return tokenBytesCache;
    }


    /**
     * Unlike setCoins, this also writes the value to preferences at once.
     */
    public void saveCoins(int coins) {
        this.coins = coins;
        SpHelper.getInstance().saveInt(StringDecoder.decode("", ""), coins);
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;

    }

    public int getVipLevel() {
        return vipLevel;
    }

    /**
     * Besides storing the value, this sets AppBootstrap.running to true.
     */
    public void setExpireTime(long expireTime) {
        pendingExpireAt = expireTime;
        AppBootstrap.running=true;


    }

    /**
     * Example: loginTime 1000, validDuration 5000 and now 4000 give 2000. After logout both fields
     * are -1, so the sum is negative and the result is clamped to 0.
     */
    public long getRemainingValidity() {
        return Math.max(0L ,loginTime + validDuration - System.currentTimeMillis());
    }


    /**
     * Persisted here at once, because saveToPrefs does not write this flag.
     */
    public void saveNotifyEnabled(boolean enabled) {
        this.notifyEnabled=enabled;
        SpHelper.getInstance().saveBoolean(StringDecoder.decode("", ""),enabled);
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setLoginAvailable(boolean loginAvailable) {
        this.loginAvailable = loginAvailable;
    }

    public int getCoins() {
        return coins;
    }

    /**
     * Replaces any pending register request. Code 5 means a body arrived. Status 1 calls
     * onSuccess, any other status calls onFailure with the server message, and an unparsable body
     * gives the generic failure. Code 0 also gives the generic failure. No field of the manager is
     * updated.
     */
    public void requestRegister(String account, String password, String code, CompletionCallback callback) {
        if (registerCall != null) {
            registerCall.cancel();
        }

        Map params = new ArrayMap();
        params.put(StringDecoder.decode("", ""), account);
        params.put(StringDecoder.decode("", ""), password);
        params.put(StringDecoder.decode("", ""), code);
        (registerCall = new RequestTask()).setListener(new HttpEventListener() {
            @Override
            public void onEvent(AbstractHttpRequest event, int responseCode, Object response) {
                // Codes other than 0 and 5 are ignored and leave registerCall set.
                if (responseCode != 0) {
                    switch (responseCode) {
                        case 5:
                            UserManager.this.registerCall = null;
                            try {
                                JSONObject responseObj = new JSONObject((String) response);
                                int statusCode = responseObj.optInt(StringDecoder.decode("", ""), -1);
                                if (statusCode == 1) {
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else if (callback != null) {
                                    callback.onFailure(2, responseObj.optString(StringDecoder.decode("", "")));
                                }
                            } catch (JSONException ex) {
                                if (callback != null) {
                                    callback.onFailure(2, AppBootstrap.getResources().getString(R.string.login_activity_fail));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(2, AppBootstrap.getResources().getString(R.string.login_activity_fail));
                    }
                    UserManager.this.registerCall = null;
                }
            }
        }).postWithParams(ApiUrls.getRegisterUrl(), ApiUrls.signParams(params));
    }

    public String getMobile() {
        return mobile;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    /**
     * Works like getRemainingTrial but uses pendingExpireAt. Example: 60000 with loginTime 20000
     * ms ago leaves 40000.
     */
    public long getPendingRemaining() {
        if (pendingExpireAt == 0) {
            return 0L;
        }
        return Math.max(0L, pendingExpireAt - (System.currentTimeMillis() - loginTime));
    }

    public void setDetailInfo(DetailInfo detailInfo) {
        this.detailInfo = detailInfo;
    }


    public int getLoginType() {
        return loginType;
    }


    /**
     * Clearing tokenBytes makes the next getSessionKeyBytes encode the new key.
     */
    public void setSessionKey(String key) {
        this.sessionKey = key;
        tokenBytes = null;
    }

    public DetailInfo getDetailInfo() {
        return detailInfo;
    }

    public void  setShareTitle(String shareTitle)
    {
        this.shareTitle = shareTitle;
    }

    public byte[] getSessionKeyBytes() {
        if (tokenBytes == null) {
            tokenBytes = TextCodec.toBytes(sessionKey);
        }
        return tokenBytes;
    }

    public void  setShareContent(String shareContent)
    {
        this.shareContent = shareContent;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setBindStatus(boolean bindStatus) {
        this.bindStatus = bindStatus;
    }

    public String getShareText() {
        // The share_text format receives the title first and then the content.
        return String.format(AppBootstrap.getString(R.string.share_text),getShareTitle(),getShareContent());
    }

    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    /**
     * Returns 0 when logged out. Otherwise it adds one to coins when no pending time remains.
     * Example: coins 3 with pendingExpireAt 0 gives 4. Coins 3 with 40000 ms still pending gives
     * 3.
     */
    public int getAvailableCount() {
        if (!isLoggedIn()) {
            return 0;
        }
        return coins + (getPendingRemaining() <= 0 ? 1 : 0);
    }



    public void setUserId(String userId) {
        this.userId = userId;
        userIdBytesCache = null;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime=loginTime;
    }

    public byte[] getUserIdBytes() {
        if (userIdBytesCache == null) {
            userIdBytesCache = TextCodec.toBytes(userId);
        }
        return userIdBytesCache;
    }

    public void setLastCheckTime(long lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }


    /**
     * A null map is ignored. Token, userId and mobile are added only when non-blank and only when
     * the caller has not already set that key, so the caller's values win.
     */
    public void fillParams(Map params) {
        if (params == null) {
            return;
        }
        if (!AppUtils.isBlank(token) && params.get(StringDecoder.decode("", ""))== null) {
            params.put(StringDecoder.decode("", ""), token);
        }
        if (!AppUtils.isBlank(userId) && params.get(StringDecoder.decode("", ""))== null) {
            params.put(StringDecoder.decode("", ""), userId);
        }
        if (!AppUtils.isBlank(mobile) && params.get(StringDecoder.decode("", ""))== null) {
            params.put(StringDecoder.decode("", ""), mobile);
        }
    }

    public void setToken(String token) {
        this.token = token;

        // Encoding right away keeps tokenBytesCache in step with the new token.
        encodeToken();
    }

    public String getToken() {
        return token;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion == 1 ? 2 : apiVersion;

    }

    public int getApiVersion() {
        return apiVersion;
    }

    public void setValidDuration(long validDuration){
        this.validDuration=validDuration;
    }

    public boolean isLoggedIn() {
        // Only the token is checked; sessionKey and mobile may still be empty.
        return !TextUtils.isEmpty(token);
    }

    public boolean hasCredentials() {
        // logout acts only when this returns true.
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(mobile);
    }


    public void refreshIfLoggedIn() {
        // Without a token this starts an unforced, throttled session request. With a token it
        // refreshes the shared instance.
        if (!isLoggedIn()) {
            ensureSession(false);
            return;
        }
        getInstance().requestRefresh();
    }


    public boolean isVerified() {
        return verified;
    }

    public boolean isTrialActive() {
        // Needs both the server's trial flag and trial time remaining.
        return trialActive && getRemainingTrial() > 0;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public boolean isRetainEnabled() {
        return retainEnabled;
    }

    public boolean isBindStatus() {
        return bindStatus;
    }

    public boolean isCheckEnabled() {
        return checkEnabled;
    }


    public boolean isValidityActive() {
 // Needs a token and a session key, and the validity window must not have ended.
 return isLoggedIn() && !TextUtils.isEmpty(sessionKey)&& loginTime + validDuration  > System.currentTimeMillis();
    }

    public boolean isVipActive() {
        return isValidityActive();
    }

    public boolean needsPhoneBind() {
        // True for an account that has a userId and a token but no mobile.
        return !TextUtils.isEmpty(userId)
                && !TextUtils.isEmpty(token)
                && TextUtils.isEmpty(mobile);
    }


    /**
     * Cancels pending bind, connect and login calls, so only this login's response updates the
     * state. The node list is refreshed after a code 5 response whether or not parsing succeeded.
     */
    public void requestLogin(String phone, String password, CompletionCallback callback) {
        onBeforeRequest();
        cancelBindCall();
        cancelConnectCall();
        cancelLoginCall();

        Map params = new ArrayMap();
        params.put(StringDecoder.decode("", ""), phone);
        params.put(StringDecoder.decode("", ""), password);

        (loginCall = new RequestTask()).setListener(new HttpEventListener() {
            @Override
            public void onEvent(AbstractHttpRequest event, int responseCode, Object response) {
                if (responseCode != 0) {
                    switch (responseCode) {
                        case 5:
                            UserManager.this.loginCall = null;
                            try {
                                // parseUserInfo reports success or a server-side failure to the
                                // callback itself, so the catch only covers malformed JSON.
                                // offlineMode is set only when parsing did not throw.
                                UserManager.this.parseUserInfo((String) response, callback);
                                AppBootstrap.offlineMode =true;
                            } catch (JSONException ex) {
                                if (callback != null) {
                                    callback.onFailure(2, AppBootstrap.getResources().getString(R.string.login_activity_fail));
                                }
                            }

                            NodeManager.getInstance().refreshNodes();
                            break;
                        default:
                            break;
                    }
                } else {


                    if (callback != null) {
                        callback.onFailure(2,
                                AppBootstrap.getResources().getString(R.string.login_activity_fail));
                    }
                    UserManager.this.loginCall = null;
                }
            }
        }).postWithParams(ApiUrls.getLoginUrl(), ApiUrls.signParams(params));
    }


    /**
     * Empty hook, called first by the login, session and bind requests.
     */
    public void onBeforeRequest() {
    }


    public void logout() {
        // Does nothing unless both token and mobile are present. The VPN is disconnected before
        // the fields are cleared.
        if (hasCredentials()) {
            AppBootstrap.disconnectVpn();
            this.setToken(null);
            this.setMobile(null);
            this.setUserId(null);
            this.setSessionKey(null);
            this.setLoginTime(-1);
            this.setValidDuration(-1);
            this.setLastCheckTime(-1);
            this.setRetainEnabledFlag(true);
            this.setServerTime(-1L);
            this.setVipLevel(0);
            this.setCoins(0);
            // Set directly rather than through a setter. saveToPrefs below then stores null for
            // it.
            this.nickname = null;
            this.setProfile(null);
            this.setDetailInfo(null);
            this.setDeviceCode(null);
            NodeManager.getInstance().setRegionId(0);
            this.saveToPrefs();
            // Forcing the request skips both the throttle and the requesting flag, so a new
            // session is requested at once.
            this.ensureSession(true);
        }
    }


    /**
     * Synchronized so that two responses cannot interleave their field updates. Status 1 is
     * success: the payload string is parsed as a second JSON object and copied into the fields. A
     * JSONException propagates to the caller, and fields set before it stay changed. Any other
     * status goes to onFailure. The status code is returned.
     */
    public synchronized int parseUserInfo(String response, CompletionCallback callback) throws JSONException {


        JSONObject responseObj = new JSONObject(response);
        int statusCode = responseObj.optInt(StringDecoder.decode("", ""), -1);
        if (statusCode == 1) {
            UserManager.getInstance().getApiVersion();
            String payload = responseObj.optString(StringDecoder.decode("", ""));

            JSONObject json = new JSONObject(payload);

            String token = json.optString(StringDecoder.decode("", ""));

            // setToken is called only when the token changed, so an unchanged token keeps its
            // cached bytes.
            if (!token.equals(getToken())) {
                setToken(token);
            }

            setServerTime(System.currentTimeMillis());
            SpHelper.getInstance().saveLong(StringDecoder.decode("", ""), getServerTime());


            setUserId(json.optString(StringDecoder.decode("", "")));
            setMobile(json.optString(StringDecoder.decode("", "")));
            setVerified(json.optBoolean(StringDecoder.decode("", ""), false));
            setNickname(json.optString(StringDecoder.decode("", ""), ""));
            setSessionKey(json.optString(StringDecoder.decode("", "")));
            setLoginAvailable(json.optBoolean(StringDecoder.decode("", "")));
            setBindStatus(json.optBoolean(StringDecoder.decode("", "")));
            setDeviceCode(json.optString(StringDecoder.decode("", "")));
            setCheckEnabled(json.optBoolean(StringDecoder.decode("", ""), true));

            setMobileField(json.optString(StringDecoder.decode("", "")));

            setRetainEnabledFlag(json.optBoolean(StringDecoder.decode("", ""), true));
            int vipLevel = json.optInt(StringDecoder.decode("", ""), -1);
            // -1 means the level is missing, which keeps the current vipLevel.
            if (vipLevel!=-1) {
                setVipLevel(vipLevel);
            }
            setCoins(json.optInt(StringDecoder.decode("", ""), 0));

            setLastCheckTime(json.optLong(StringDecoder.decode("", "")));


            setValidDuration(json.optLong(StringDecoder.decode("", "")));

            setExpireTime(json.optLong(StringDecoder.decode("", "")));
            setTrialActive(json.optBoolean(StringDecoder.decode("", ""), false));
            // Using the current value as the default keeps it when the server omits the key.
            setCacheEnabled(json.optBoolean(StringDecoder.decode("", ""), cacheEnabled));

            setDuration(json.optLong(StringDecoder.decode("", ""), 0L));


            setShareTitle(json.optString(StringDecoder.decode("", ""), StringDecoder.decode("", "")));
            setShareContent(json.optString(StringDecoder.decode("", ""), StringDecoder.decode("", "")));
            setLoginType(json.optInt(StringDecoder.decode("", ""), 0));
            setApiVersion(json.optInt(StringDecoder.decode("", ""), 2));
            boolean isRetry=json.optBoolean(StringDecoder.decode("", ""),NetConfig.retryOnError);
            // Only a changed value sets AppBootstrap.initialized and is written to preferences.
            if (!(NetConfig.retryOnError==isRetry)){
                AppBootstrap.initialized=true;
                NetConfig.retryOnError=isRetry;
                SpHelper.getInstance().saveBoolean(StringDecoder.decode("", ""), NetConfig.retryOnError);
            }
            // Set after the other fields, so the validity, pending and trial windows all start at
            // the local time of this parse.
            setLoginTime(System.currentTimeMillis());

            String profileJson = json.optString(StringDecoder.decode("", ""));
            // A blank nested object clears the profile. A malformed one throws here, before
            // saveToPrefs runs.
            UserProfile profile = AppUtils.isBlank(profileJson) ? null : new UserProfile(profileJson);
            setProfile(profile);
            String detailJson = json.optString(StringDecoder.decode("", ""));
            DetailInfo detail = AppUtils.isBlank(detailJson) ? null : new DetailInfo(detailJson);
            setDetailInfo(detail);
            // Persists the updated fields before the history import, the update check and the
            // callback.
            saveToPrefs();


            String recordJson = json.optString(StringDecoder.decode("", ""));
            if (!AppUtils.isBlank(recordJson)) {
                SearchHistory.getInstance().importRecords(recordJson);
            }


        String packageUrl=json.optString(StringDecoder.decode("", ""));

            // A download link in the response means an update is available
            if (!AppUtils.isBlank(packageUrl)){
            String versionInfo=json.optString(StringDecoder.decode("", ""));
            String version=json.optString(StringDecoder.decode("", ""));
            // A forced update hides the cancel button and makes the dialog non-cancelable, leaving
            // only the update action.
            boolean force=json.optBoolean(StringDecoder.decode("", ""),false);
            AppBootstrap.runOnMainThread(()->{
                // Checked when the runnable runs, because no activity may be showing at that
                // point.
                if (AppBootstrap.getTopActivity()==null){
                    return;
                }
                String uedate = AppBootstrap.getResources().getString(R.string.update_title) + version;
              ConfirmDialog controlDialog  = DialogFactory.createDialog(AppBootstrap.getTopActivity());
                controlDialog.titleText.setText(uedate);
                controlDialog.setCancelText(AppBootstrap.getApplication().getString(R.string.update_later));
                controlDialog.setConfirmText(AppBootstrap.getApplication().getString(R.string.update_now));
                controlDialog.setContentText(versionInfo);
                controlDialog.setCanceledOnTouchOutside(false);
                if(force) {
                    controlDialog.cancelButton.setVisibility(View.GONE);
                    controlDialog.setCancelable(false);
                    controlDialog.setConfirmText(AppBootstrap.getApplication().getString(R.string.update_now));
                }
                controlDialog.setOnCancelButtonClickListener(view->{
                    controlDialog.dismiss();
                });
                controlDialog.setOnPositiveButtonClickListener(view->{
                    // Confirming opens the link without dismissing the dialog.
                    AppUtils.openUrl(packageUrl);
                });
                controlDialog.show();

            });


        }



            // requestSession sends message 1000 on a network failure as well.
            AppBootstrap.sendEmptyMessage(1000);
            if (callback != null) {
                callback.onSuccess();
            }



            NodeManager.getInstance().refreshNodes();
            // Schedules one more node refresh for when the validity window ends. For example,
            // 3600000 ms remaining runs it an hour later.
            if (getRemainingValidity()>0){
                AppBootstrap.getMainHandler().postDelayed(()->{
                    NodeManager.getInstance().refreshNodes();
                },getRemainingValidity());

            }

        } else {
            if (callback != null) {
                // A failure passes the server's own status code, while the request handlers use 2.
                // The message falls back to login_activity_fail.
                callback.onFailure(statusCode, responseObj.optString(StringDecoder.decode("", ""),
                        AppBootstrap.getResources().getString(R.string.login_activity_fail)));
            }
        }
        return statusCode;
    }

    public void ensureSession(boolean force) {
        // Session request without a callback. force true bypasses the throttle.
        requestSession(force, null);
    }

    public void requestRefresh() {
        // Does nothing while logged out. Only code 5 is handled, so network failures are silent.
        // The body goes through parseUserInfo with a RefreshCallback, which may schedule further
        // refreshes.
        if (!isLoggedIn()) {
            return;
        }
        UserManager manager = this;
        (new RequestTask((AbstractHttpRequest event, int responseCode, Object response) -> {
            if (responseCode != 5) {
                return;
            }
            try {
                manager.parseUserInfo((String) response, new RefreshCallback(manager));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        })).postWithParams(ApiUrls.getRefreshUrl(), ApiUrls.signParams(new ArrayMap()));
    }

    public void requestSession(boolean force, CompletionCallback callback) {
        onBeforeRequest();
        // Unforced calls return early while another unforced request is pending.
        if (!force) {
            if (requesting) {
                return;
            }

            // Automatic requests are limited to one every two minutes
            long now = System.currentTimeMillis();
            // Example: with the last request at time t, a call at t+90000 returns and a call at
            // t+130000 proceeds. Math.abs also blocks a call when the clock has moved back by less
            // than two minutes.
            if (Math.abs(now - lastRequestTime) < 120000L) {
                return;
            }

            lastRequestTime = now;
            requesting = true;
        }
        (this.connectCall = new RequestTask()).setListener(new HttpEventListener() {
            @Override
            public void onEvent(AbstractHttpRequest event, int responseCode, Object response) {
                if (responseCode != 0) {
                    switch (responseCode) {
                        case 5:
                            UserManager.this.connectCall = null;
                            // Only unforced requests set requesting, so only they reset it.
                            if (!force) {
                                UserManager.this.requesting = false;
                            }
                            synchronized (this) {
                                try {
                                    UserManager.this.parseUserInfo((String) response, callback);
                                    AppBootstrap.offlineMode =true;
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    if (callback != null) {
                                        callback.onFailure(2,
                                                AppBootstrap.getResources().getString(R.string.connect_fail));
                                    }
                                }

                                NodeManager.getInstance().refreshNodes();
                            }
                            break;
                        default:
                            break;
                    }
                } else {

                    // On a network failure, message 1000 is still sent, as on success in
                    // parseUserInfo.
                    AppBootstrap.sendEmptyMessage(1000);

                    if (!force) {
                        UserManager.this.requesting = false;
                    }
                    UserManager.this.connectCall = null;

                    if (callback != null) {
                        callback.onFailure(2,
                                AppBootstrap.getResources().getString(R.string.connect_fail));
                    }
                }
            }
        }).postWithParams(ApiUrls.getSessionUrl(), ApiUrls.signParams(new ArrayMap()));
    }


    /**
     * Cancels any pending bind request. The code parameter is sent only when non-blank. A
     * successful body is parsed like a login, but the node list is not refreshed here.
     */
    public void requestBindChannel(String channel, String extra, String code, CompletionCallback callback) {
        onBeforeRequest();
        if (bindCall != null) {
            bindCall.cancel();
        }
        Map params = new ArrayMap();
        params.put(StringDecoder.decode("", ""), channel);
        params.put(StringDecoder.decode("", ""), extra);
        if (!AppUtils.isBlank(code)) {
            params.put(StringDecoder.decode("", ""), code);
        }

        (bindCall = new RequestTask()).setListener(new HttpEventListener() {
            @Override
            public void onEvent(AbstractHttpRequest event, int responseCode, Object response) {
                if (responseCode != 0) {
                    switch (responseCode) {
                        case 5:
                            UserManager.this.bindCall = null;
                            try {
                                UserManager.this.parseUserInfo((String) response, callback);
                                AppBootstrap.offlineMode =true;
                            } catch (JSONException ex) {
                                if (callback != null) {
                                    callback.onFailure(2, AppBootstrap.getResources().getString(R.string.login_activity_fail));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(2, AppBootstrap.getResources().getString(R.string.login_activity_fail));
                    }
                    UserManager.this.bindCall = null;
                }
            }
        }).postWithParams(ApiUrls.getBindUrl(), ApiUrls.signParams(params));
    }

    /**
     * Clearing the field after cancel lets later checks see that nothing is pending. The other
     * cancel methods below work the same way for their own calls.
     */
    public void cancelConnectCall() {
        if (connectCall != null) {
            connectCall.cancel();
            connectCall = null;
        }



    }


    public void requestCoupon() {
        // Same flow as requestRefresh, but a ToastCallback shows the result as a toast.
        if (!isLoggedIn()) {
            return;
        }
        UserManager manager = this;
        (new RequestTask((AbstractHttpRequest event, int responseCode, Object response) -> {
            if (responseCode != 5) {
                return;
            }
            try {
                manager.parseUserInfo((String) response, new ToastCallback(manager));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        })).postWithParams(ApiUrls.getCouponUrl(), ApiUrls.signParams(new ArrayMap()));
    }

    public void cancelFeedbackCall() {
        if (feedbackCall != null) {
            feedbackCall.cancel();
            feedbackCall = null;
        }



    }

    /**
     * Writes every field restored by the constructor except the host value, notifyEnabled,
     * sequence and the retry flag, then commits once.
     */
    public void saveToPrefs() {

        SpHelper.getInstance().putString(StringDecoder.decode("", ""), token);
        SpHelper.getInstance().putString(StringDecoder.decode("", ""), userId);
        SecurePrefs.putSecureString(StringDecoder.decode("", ""), sessionKey);
        SpHelper.getInstance().saveString(StringDecoder.decode("", ""), nickname);
        SpHelper.getInstance().saveString(StringDecoder.decode("", ""), profile == null ? "" : profile.json);
        SpHelper.getInstance().saveString(StringDecoder.decode("", ""), detailInfo != null ? detailInfo.rawJson : "");
        SpHelper.getInstance().putString(StringDecoder.decode("", ""), deviceCode);

        SpHelper.getInstance().saveBoolean(StringDecoder.decode("", ""), loginAvailable);
        SpHelper.getInstance().saveBoolean(StringDecoder.decode("", ""), bindStatus);
        SpHelper.getInstance().putString(StringDecoder.decode("", ""), mobile);
        SpHelper.getInstance().putLong(StringDecoder.decode("", ""),loginTime);
         SpHelper.getInstance().putLong(StringDecoder.decode("", ""),lastCheckTime);
        SpHelper.getInstance().putLong(StringDecoder.decode("", ""),validDuration);
        SpHelper.getInstance().putInt(StringDecoder.decode("", ""),vipLevel);
        SpHelper.getInstance().putBoolean(StringDecoder.decode("", ""),retainEnabled);
        SpHelper.getInstance().putInt(StringDecoder.decode("", ""),coins);
        SpHelper.getInstance().putLong(StringDecoder.decode("", ""),serverTime);
        SpHelper.getInstance().putString(StringDecoder.decode("", ""),shareTitle);
        SpHelper.getInstance().putString(StringDecoder.decode("", ""),shareContent);
        SpHelper.getInstance().putString(StringDecoder.decode("", ""),avatarUrlField);
        SpHelper.getInstance().putInt(StringDecoder.decode("", ""),apiVersion);
        SpHelper.getInstance().putBoolean(StringDecoder.decode("", ""),verified);
        SpHelper.getInstance().putBoolean(StringDecoder.decode("", ""),cacheEnabled);
        SpHelper.getInstance().putBoolean(StringDecoder.decode("", ""),checkEnabled);
        SpHelper.getInstance().commit();
    }

    public void cancelThirdPartyCall() {
        if (thirdPartyCall != null) {
            thirdPartyCall.cancel();
            thirdPartyCall = null;
        }

    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public void cancelLoginCall() {
        if (loginCall != null) {
            loginCall.cancel();
            loginCall = null;
        }

    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void cancelBindCall() {
        if (bindCall != null) {
            bindCall.cancel();
            bindCall = null;
        }

    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;

    }

    public void cancelRegisterCall() {
        if (registerCall != null) {
            registerCall.cancel();
            registerCall = null;
        }

    }

    /**
     * Stores into avatarUrlField, the value getSessionHint returns.
     */
    public void setMobileField(String mobileField) {
        this.avatarUrlField = mobileField;

    }

    /**
     * Same flow as requestRegister: only the status code is checked, and a new call replaces any
     * pending one.
     */
    public void requestFeedback(String content, String contact, CompletionCallback callback) {
        if (feedbackCall != null) {
            feedbackCall.cancel();
        }
        Map params = new ArrayMap();
        params.put(StringDecoder.decode("", ""), content);
        params.put(StringDecoder.decode("", ""), contact);
        (feedbackCall = new RequestTask()).setListener(new HttpEventListener() {
            @Override
            public void onEvent(AbstractHttpRequest event, int responseCode, Object response) {
                if (responseCode != 0) {
                    switch (responseCode) {
                        case 5:
                            UserManager.this.feedbackCall = null;
                            try {
                                JSONObject responseObj = new JSONObject((String) response);
                                int statusCode = responseObj.optInt(StringDecoder.decode("", ""), -1);
                                if (statusCode == 1) {
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else if (callback != null) {
                                    callback.onFailure(2, responseObj.optString(StringDecoder.decode("", "")));
                                }
                            } catch (JSONException ex) {
                                if (callback != null) {
                                    callback.onFailure(2, AppBootstrap.getResources().getString(R.string.login_activity_fail));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(2, AppBootstrap.getResources().getString(R.string.login_activity_fail));
                    }
                    UserManager.this.feedbackCall = null;
                }
            }
        }).postWithParams(ApiUrls.getFeedbackUrl(), ApiUrls.signParams(params));
    }

    public void setRetainEnabledFlag(boolean retainEnabledFlag) {
        this.retainEnabled = retainEnabledFlag;
    }

    /**
     * Encodes with the charset named by the decoded string. A blank token or an unsupported
     * charset leaves the cache null, so getTokenBytes then encodes the token as UTF-8.
     */
    public void encodeToken() {
        if (AppUtils.isBlank(token)) {
            tokenBytesCache = null;
            return;
        }
        try {
            tokenBytesCache = token.getBytes(StringDecoder.decode("", ""));
        } catch (UnsupportedEncodingException ignored) {
            tokenBytesCache = null;
        }
    }


    public void setSequence(int sequence) {
        // Persisted at once, after which the shared ConnectionPool is shut down.
        this.sequence = sequence;
        SpHelper.getInstance().saveInt(StringDecoder.decode("", ""), sequence);
        ConnectionPool.getInstance().shutdown();
    }

    public void ensureLoggedIn() {
        // Unlike refreshIfLoggedIn, this does nothing when a token is present.
        if (!isLoggedIn()) {
            ensureSession(false);
        }
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Same flow as requestRegister, using the third-party URL and thirdPartyCall.
     */
    public void requestThirdParty(String username, String extra, String code, CompletionCallback callback) {
        if (thirdPartyCall != null) {
            thirdPartyCall.cancel();
        }

        Map params = new ArrayMap();
        params.put(StringDecoder.decode("", ""), username);
        params.put(StringDecoder.decode("", ""), extra);
        params.put(StringDecoder.decode("", ""), code);
        (thirdPartyCall = new RequestTask()).setListener(new HttpEventListener() {
            @Override
            public void onEvent(AbstractHttpRequest event, int responseCode, Object response) {
                if (responseCode != 0) {
                    switch (responseCode) {
                        case 5:
                            UserManager.this.thirdPartyCall = null;
                            try {
                                JSONObject responseObj = new JSONObject((String) response);
                                int statusCode = responseObj.optInt(StringDecoder.decode("", ""), -1);
                                if (statusCode == 1) {
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else if (callback != null) {
                                    callback.onFailure(2, responseObj.optString(StringDecoder.decode("", "")));
                                }
                            } catch (JSONException ex) {
                                if (callback != null) {
                                    callback.onFailure(2, AppBootstrap.getResources().getString(R.string.login_activity_fail));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(2, AppBootstrap.getResources().getString(R.string.login_activity_fail));
                    }
                    UserManager.this.thirdPartyCall = null;
                }
            }
        }).postWithParams(ApiUrls.getThirdPartyUrl(), ApiUrls.signParams(params));
    }

    public void setDuration(long duration) {
        // Trial length in milliseconds, read by getRemainingTrial.
        durationMs = duration;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public void setTrialActive(boolean trialActive) {
        this.trialActive = trialActive;
    }

}
