/*
 * Wires the TapTap SDK into the module framework so that a player must log in and pass real-name
 * checks before play. onInitModule reads config, registers a listener for the "eventOnUserLogin"
 * event, initialises the login, anti-addiction and TapDB SDKs, and may start a login at once. A
 * successful login stores the profile and starts the anti-addiction check. That check's callback
 * then reports the result back to the game or shows blocking dialogs. The static flag
 * isCheckRealName, set only after a passed check, decides whether lifecycle hooks report entering
 * and leaving the game to the anti-addiction kit.
 */
package cn.norrovia.module.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULCustomThemeDialog;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.tapsdk.antiaddiction.Config;
import com.tapsdk.antiaddictionui.AntiAddictionUICallback;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.tds.tapdb.sdk.TapDB;

import java.util.Map;

public class ULTaptap extends ULModuleBaseSdk implements ULILifeCycle {
    private static final String TAG = "ULTaptap";
    //客户端id，从配置读取
    private static String clientId;

    private Profile profile;
    /**
     * Becomes true only on anti-addiction code 500 and false on code 1000. onResume, onStop and
     * onDisposeModule read it so that enterGame and leaveGame are only reported for a verified
     * player.
     */
    private static boolean isCheckRealName;
    private static boolean autoLogin = true;
    /**
     * Rebuilt by every login call with only "userData" in it. The anti-addiction callback adds
     * code, msg and loginData to it before dispatching it.
     */
    private static JsonObject loginReturnData;
    /**
     * Taken from the login request; when true, the success result is also sent over JSON-RPC to
     * "/c/userLoginResult".
     */
    private static boolean fromGame;

    @Override
    public void onInitModule() {
        ulPriority.setPayPriority(-2);
        ulPriority.setExitPriority(-2);
        setSupportCheckRealName();
        // A config value of 1, which is also the default, enables automatic login; any other
        // value, for example 0, disables it.
        autoLogin = ULTool.getMergeJsonConfigInt("i_sdk_common_auto_login", 1) == 1;
        // The listener is added and the SDKs initialised before any login call, because login
        // needs TapLoginHelper to already hold the client id.
        addListener();
        initSdk();
        if (autoLogin) {
            login(null);
        }
    }

    //监听事件
    private void addListener() {
        // Registered at priority -1 and stops immediate propagation, so once this module takes a
        // login request no later listener receives that same event.
        ULEventDispatcher.getInstance().addEventListener("eventOnUserLogin", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                // Assumes the event payload is a JsonObject; its "fromGame" and "userData" keys
                // are read in login.
                JsonObject data = (JsonObject) event.data;
                login(data);
            }
        });
    }

    private void initSdk() {
        // Falls back to an empty string when the config key is absent, and the same id feeds the
        // login, anti-addiction and TapDB SDKs.
        clientId = ULTool.getMergeJsonConfigString("s_sdk_taptap_client_id", "");
        ULLog.i(TAG, "clientId:" + clientId);
        TapLoginHelper.init(ULApplication.getMApplication(), clientId);
        // Enables TapTap login inside the anti-addiction UI and shows its switch-account button,
        // which reports code 1001 here.
        Config config = new Config.Builder().withClientId(clientId)
                .enableTapLogin(true).showSwitchAccount(true)
                .build();
        AntiAddictionUIKit.init(
                NorroViaManager.getGameActivity(),
                config,
                new AntiAddictionUICallback() {
                    @Override
                    public void onCallback(int code, Map<String, Object> extra) {
                        ULLog.i(TAG, "onCallback:code=" + code);
                        if (extra != null) {
                            ULLog.e(TAG, "onCallback:" + extra);
                        }
                        switch (code) {
                            case 500:
                                //实名认证成功
                                ULLog.d(TAG, "防沉迷登陆成功");
                                onCheckRealNameResult("succ");
                                ULTool.showToast(NorroViaManager.getGameActivity(), "实名认证成功");

                                // Fills the object created by the latest login call, so the
                                // userData sent back is the one from the most recent login
                                // request.
                                loginReturnData.set("code", 1);
                                loginReturnData.set("msg", "登录成功");
                                JsonObject loginDataCallBack = new JsonObject();
                                loginDataCallBack.set("mgid", ULTool.getMergeJsonConfigString("s_sdk_common_account_id", ""));
                                loginDataCallBack.set("channel", "taptap");
                                loginDataCallBack.set("openId", NorroViaManager.getChannelUserId());
                                loginReturnData.set("loginData", loginDataCallBack);
                                //回调CP
                                ULEventDispatcher.getInstance().dispatchEventWith("eventOnUserLoginCallback", loginReturnData);
                                if (fromGame) {
                                    NorroViaManager.JsonRpcCall("/c/userLoginResult", loginReturnData);
                                }
                                // Marks the session as in game right after success and sets the
                                // flag that lets later onResume calls repeat enterGame.
                                AntiAddictionUIKit.enterGame();
                                isCheckRealName = true;
                                break;
                            case 1001:
                                //防沉迷切换账号按钮被点击
                                ULLog.d(TAG, "防沉迷实名认证过程中点击了切换账号按钮");
                                break;
                            case 9002:
                                //点击了关闭实名界面
                                ULLog.d(TAG, "防沉迷实名认证过程中点击了关闭实名窗");
                                onCheckRealNameResult("fail");
                                // After the player closes the real-name window, this dialog's only
                                // button restarts antiAddictionLogin, so the player keeps being
                                // sent back to verification.
                                ULCustomThemeDialog.getInstance().showSimpleMessage(NorroViaManager.getGameActivity(), "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》和《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》，您需要进行实名认证后才能进入游戏", "确定", new ULCustomThemeDialog.OnActionListener() {
                                    @Override
                                    public void onAction(View view) {
                                        antiAddictionLogin();
                                    }
                                });
                                break;
                            case 1030:
                                // 未成年玩家无法进行游戏
                                ULLog.d(TAG, "防沉迷未成年玩家无法进行游戏");
                                onCheckRealNameResult("fail");
                                // A minor is told play is not allowed, and confirming runs the
                                // check again with the same profile rather than ending the game.
                                ULCustomThemeDialog.getInstance().showSimpleMessage(NorroViaManager.getGameActivity(), "你为未成年玩家，当前无法进行游戏", "确定", new ULCustomThemeDialog.OnActionListener() {
                                    @Override
                                    public void onAction(View view) {
                                        antiAddictionLogin();
                                    }
                                });
                                break;
                            case 1000:
                                // This case has no break. After clearing the flag and exiting the
                                // kit, it falls through into the 1050 branch, so logging out also
                                // shows the time-limit dialog and leads to exit.
                                ULLog.d(TAG, "退出账号");
                                isCheckRealName = false;
                                AntiAddictionUIKit.exit();
                                ULTool.showToast(NorroViaManager.getGameActivity(), "退出账号");
                                // 继续执行时长限制处理
                            case 1050:
                                // 不允许游戏，请立即下线
                                ULLog.d(TAG, "时长限制");
                                ULCustomThemeDialog.getInstance().showSimpleMessage(NorroViaManager.getGameActivity(), "游戏时长已达上限", "确定", new ULCustomThemeDialog.OnActionListener() {
                                    @Override
                                    public void onAction(View view) {
                                        // Confirming the dialog ends the game through the base
                                        // class exit path with the confirm state.
                                        exitGameResult(exitState.exitConfirm, null);
                                    }
                                });
                                break;
                        }
                    }
                }
        );
        // TapDB is started with the same client id and channel "taptap"; login later tags it with
        // the user's openid via setUser.
        TapDB.init(NorroViaManager.getGameActivity(), clientId, "taptap", "", true);
    }

    private void login(JsonObject loginData) {
        // On auto-login loginData is null, and the defaults apply: fromGame false and userData "".
        fromGame = ULTool.GetJsonValBoolean(loginData, "fromGame", false);
        String userData = ULTool.GetJsonVal(loginData, "userData", "");
        loginReturnData = new JsonObject();
        loginReturnData.set("userData", userData);
        // 注册登录结果回调
        TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
            @Override
            public void onLoginSuccess(AccessToken accessToken) {
                ULLog.i(TAG, "onLoginSuccess:accessToken:" + accessToken);
                // The profile kept here is what antiAddictionLogin reads. Its openid becomes the
                // channel user id reported in the success payload.
                profile = TapLoginHelper.getCurrentProfile();
                String openid = profile.getOpenid();
                NorroViaManager.setChannelUserId(openid);
                TapDB.setUser(openid);
                antiAddictionLogin();
            }

            @Override
            public void onLoginCancel() {
                ULLog.i(TAG, "onLoginCancel");
                // Cancelling is not accepted as an outcome. The player must either exit, which
                // also reports a failed real-name check, or start login again.
                ULCustomThemeDialog.getInstance().showChoiceMessage(NorroViaManager.getGameActivity(), "为确保防沉迷功能正常运行，登录不可取消", "退出", "重新登录", new ULCustomThemeDialog.OnActionListener() {
                    @Override
                    public void onAction(View view) {
                        onCheckRealNameResult("fail");
                        exitGameResult(exitState.exitConfirm, null);
                    }
                }, new ULCustomThemeDialog.OnActionListener() {
                    @Override
                    public void onAction(View view) {
                        login(loginData);
                    }
                });
            }

            @Override
            public void onLoginError(AccountGlobalError error) {
                ULLog.i(TAG, "onLoginError:" + error.toJsonString());
                ULCustomThemeDialog.getInstance().showChoiceMessage(NorroViaManager.getGameActivity(), "登录失败", "退出", "继续", new ULCustomThemeDialog.OnActionListener() {
                    @Override
                    public void onAction(View view) {
                        onCheckRealNameResult("fail");
                        exitGameResult(exitState.exitConfirm, null);
                    }
                }, new ULCustomThemeDialog.OnActionListener() {
                    @Override
                    public void onAction(View view) {
                        login(loginData);
                    }
                });
            }
        });
        // 发起登录
        TapLoginHelper.startTapLogin(NorroViaManager.getGameActivity(), "public_profile");
    }


    private void antiAddictionLogin() {
        // Without a stored profile the check is reported as "skip" and the anti-addiction kit is
        // never started.
        if (profile == null) {
            ULLog.e(TAG, "antiAddictionLogin:profile is null");
            onCheckRealNameResult("skip");
            return;
        }
        // The anti-addiction kit identifies the player by union id, while TapDB and the channel
        // user id use the openid.
        String userIdentifier = profile.getUnionid();
        AntiAddictionUIKit.startup(NorroViaManager.getGameActivity(), userIdentifier);
    }

    @Override
    public void onAttachedToWindow() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDisposeModule() {
        // Tells the anti-addiction kit the player left, but only if a check had passed, matching
        // onStop.
        if (isCheckRealName) {
            AntiAddictionUIKit.leaveGame();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
        // Resumes play-time tracking after the app returns to the foreground; nothing is reported
        // before a successful check.
        if (isCheckRealName) {
            AntiAddictionUIKit.enterGame();
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        // Pauses play-time tracking when the activity stops, paired with the enterGame call in
        // onResume.
        if (isCheckRealName) {
            AntiAddictionUIKit.leaveGame();
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public String onJsonRpcCall(String json) {
        // Returns null for every request; this module answers none of these calls with data.
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject loginData) {
        return null;
    }

    @Override
    public String getChannelPayInfoObjKey() {
        return null;
    }

    @Override
    public String onJsonAPI(String json) {
        return null;
    }

    @Override
    public void onOpenPay(final JsonValue json) {
    }

    @Override
    public void onPayResult(payState state) {

    }

    @Override
    public void onOpenMoreGame(final JsonValue json) {
    }

    @Override
    public void onExitGame(final JsonValue json) {
    }

    @Override
    public void onExitGameResult(exitState state) {
    }

    @Override
    public sortLoopLevel getSortLevel() {
        return null;
    }
}
