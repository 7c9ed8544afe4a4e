/*
 * Keeps a game's save in sync between a local key-value store and a remote HTTP service. On init
 * it registers listeners for config changes and login results, loads the local save and schedules
 * a periodic upload task. Fetch requests from the game wait in syncCallbackList while a single
 * download is in flight. The download result passes through judgeUserData, which picks the higher
 * version or asks the player when the userIds differ, and then each queued callback receives the
 * chosen save. Uploads gzip the save JSON and post it with the token read from the last download.
 * The flags isSyncing, isSyncCloudStorage and isBlockSetRequest decide which steps may run.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULCustomThemeDialog;
import cn.norrovia.utils.ULGzipTool;
import cn.norrovia.utils.ULOkhttpUtils;
import cn.norrovia.utils.ULStorageManager;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.timer.schedule.ScheduledManager;

import com.eclipsesource.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 云存档模块：本地存档与服务器存档之间的同步
 */

public class ULCloudStorage extends ULModuleBase {

    private static final String TAG = "ULCloudStorage";
    /**
     * Created in onInitModule and cancelled in onDisposeModule; runs loopTask at the configured
     * upload span.
     */
    private Timer mTimer;
    /**
     * Read from the mode config in onCopChanged; when false, uploads report false and fetches
     * return the local save without a request.
     */
    private boolean isStart = true;
    /**
     * Replaced on every onCopChanged, and the old task is cancelled first, so mTimer runs at most
     * one periodic upload task at a time.
     */
    private TimerTask loopTask;

    /**
     * Becomes true once a download has been judged and stored; after that, fetches return the
     * local save without a request, and periodic uploads may run.
     */
    private boolean isSyncCloudStorage = false;

    /**
     * True while a download is in flight; fetch requests made meanwhile are queued instead of
     * starting a second download.
     */
    private boolean isSyncing = false;
    /**
     * Set by /c/userLogin; while true, the game's /c/setUserCloudStorage requests are dropped, so
     * the game cannot replace the save before a client-requested fetch has succeeded and cleared
     * this flag.
     */
    private boolean isBlockSetRequest = false;

    /**
     * Callbacks waiting for the current download; both success and failure empty this list front
     * to back.
     */
    private List<CloudStorageCallBack<ULCloudStorageItem>> syncCallbackList = new ArrayList<>();

    // 服务器存档
    private int getUserCloudStorageFailCount = 0;
    /**
     * Read from config and clamped to at least 1; once getUserCloudStorageFailCount reaches it,
     * fetches stop hitting the network and return the local save.
     */
    private int maxFailCount = 5;
    /**
     * Limits the failure error log to the first failure only.
     */
    private boolean hadFailRemind = false;
    /**
     * The save the game works with; filled by the loadLocalStorage callback and replaced by the
     * judged save after each successful download.
     */
    private ULCloudStorageItem localUserData = null;
    /**
     * Last known server copy; null until a download finishes (or after an account switch), and
     * uploads are skipped while it is null.
     */
    private ULCloudStorageItem serviceUserData = null;
    private static Activity mActivity;

    /**
     * Ends a failed or abandoned fetch: clears isSyncing, counts the failure toward maxFailCount
     * and gives each waiting caller the local save, so the game can keep playing on local
     * progress.
     */
    private CloudStorageCallBack<String> failCallBack = new CloudStorageCallBack<String>() {
        @Override
        public void result(String data) {
            CloudStorageCallBack<Void> cloudStorageCallBack = new CloudStorageCallBack<Void>() {
                @Override
                public void result(Void data) {
                    isSyncing = false;

                    getUserCloudStorageFailCount++;

                    // Removing the head before calling it serves callbacks in the order they were
                    // queued.
                    while (syncCallbackList.size() > 0) {
                        CloudStorageCallBack<ULCloudStorageItem> callback = syncCallbackList.get(0);
                        syncCallbackList.remove(0);

                        callback.result(localUserData);
                    }
                }
            };

            if (!hadFailRemind) {
                ULLog.e(TAG, "温馨提示:同步服务器存档失败：" + data);
                hadFailRemind = true;
            }
            cloudStorageCallBack.result(null);
        }
    };

    /**
     * Runs after a download has set serviceUserData; isCover is passed on from
     * syncServiceUserCloudStorageAction.
     */
    private CloudStorageCallBack<Boolean> successCallBack = new CloudStorageCallBack<Boolean>() {
        @Override
        public void result(Boolean isCover) {
            judgeUserData(new CloudStorageCallBack<ULCloudStorageItem>() {
                @Override
                public void result(ULCloudStorageItem judgedData) {

                    isSyncing = false;
                    isSyncCloudStorage = true;

                    // A fresh object is built so that localUserData never aliases serviceUserData;
                    // if they shared one object, the game's later content edits would also change
                    // the server copy, and the change check in onTimerLoop would always see them
                    // as equal.
                    localUserData = new ULCloudStorageItem();

                    localUserData.openId = judgedData.openId;
                    localUserData.version = judgedData.version;
                    localUserData.content = judgedData.content;
                    localUserData.userId = judgedData.userId;
                    localUserData.uploadTime = judgedData.uploadTime;

                    // The chosen save is persisted before any waiting caller is served.
                    saveLocalStorage();

                    ULLog.i(TAG, "syncCallbackList:size:" + syncCallbackList.size());

                    while (syncCallbackList.size() > 0) {
                        CloudStorageCallBack<ULCloudStorageItem> callback = syncCallbackList.get(0);
                        syncCallbackList.remove(0);

                        callback.result(localUserData);
                    }

                    // This is reached only when isCover was true, which on the login path means the
                    // login was not an auto-login.
                    if (isCover) {
                        // 通知游戏用该存档覆盖本地存档
                        JsonObject rParam = new JsonObject();
                        rParam.set("data", localUserData.content);

                        // Pushes the chosen content to the game so it replaces its in-memory save.
                        NorroViaManager.JsonRpcCall("/c/coverLocalStorage", rParam);
                    }
                }
            });
        }
    };

    /**
     * mTimer must exist before addListener, because addListener ends by calling onCopChanged,
     * which schedules on mTimer.
     */
    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule");

        mTimer = new Timer();
        mActivity = NorroViaManager.getGameActivity();

        addListener();
        loadLocalStorage();
    }

    private void addListener() {
        // A config update re-reads the mode, fail limit and upload span and reschedules the loop.
        ULEventDispatcher.getInstance().addEventListener("eventOnCopUpdate", -1, event -> {
            onCopChanged();
        });

        // 获取到登录界面登录信息
        ULEventDispatcher.getInstance().addEventListener("eventOnUserLoginCallback", -1, event -> {
            // Expected shape: code, loginData with openId, and userData as a JSON string that may
            // carry autoLogin.
            JsonObject loginObject = (JsonObject) event.data;
            ULLog.i(TAG, "userLoginCallback:" + loginObject);

            String userData = ULTool.GetJsonVal(loginObject, "userData", "");
            JsonObject userJson = null;
            // A userData string that cannot be parsed leaves userJson null, so the login is
            // treated as not automatic.
            try {
                userJson = JsonObject.readFrom(userData);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A login the player started gives both flags true (the fetch lifts the upload block
            // and covers the game's save); the auto-login raised by syncServiceUserCloudStorage
            // gives both false.
            boolean autoLogin = false;
            if (userJson != null) {
                autoLogin = ULTool.GetJsonValBoolean(userJson, "autoLogin", false);
            }

            // 登录数据
            int code = ULTool.GetJsonValInt(loginObject, "code", 0);
            if (code == 1) {
                JsonObject loginData = ULTool.GetJsonValObject(loginObject, "loginData", null);

                ULLog.i(TAG, "loginData:" + loginData);

                if (loginData != null) {
                    String openId = ULTool.GetJsonVal(loginData, "openId", "");

                    // An empty openId or the literal text null counts as a failed login.
                    if (!TextUtils.isEmpty(openId) && !"null".equals(openId)) {
                        // No account stored yet, or the same account again: keep the local save
                        // and fetch the server copy for this openId.
                        if (TextUtils.isEmpty(localUserData.openId) || openId.equals(localUserData.openId)) {
                            localUserData.openId = openId;

                            syncServiceUserCloudStorageAction(!autoLogin, !autoLogin);
                        } else {
                            // 切换登陆后，提醒
                            final boolean isAutoLogin = autoLogin;
                            // A different account: the player either wipes the local save for the
                            // new account or returns to the old account and quits.
                            ULCustomThemeDialog.getInstance().showChoiceMessage(mActivity,
                                    "检测到您登录了新的账号，将会覆盖本地存档(可能导致未及时上传存档丢失)，是否继续？",
                                    "继续",
                                    "退出",
                                    (view) -> {
                                        /** 继续 */

                                        //清理本地存档
                                        ULStorageManager.setStorage(mActivity, getStorageKey(), null);
                                        // The local save is reset to an empty item for the new
                                        // openId, and serviceUserData is cleared so uploads wait
                                        // for the new account's download.
                                        localUserData = ULCloudStorageTool.stringToCloudStorageItem("{}");
                                        localUserData.openId = openId;

                                        // 同步服务器存档
                                        serviceUserData = null;
                                        this.saveLocalStorage();
                                        syncServiceUserCloudStorageAction(!isAutoLogin, !isAutoLogin);
                                    },
                                    (view) -> {
                                        /** 切回原来登录账号并退出游戏 */

                                        NorroViaManager.setChannelUserId(localUserData.openId);
                                        // The stored openId is written back as the channel user
                                        // before the game exits.
                                        NorroViaManager.exitGame();
                                    }
                            );
                        }
                    } else {
                        // This failure and the two below drain any queued fetch callbacks with the
                        // local save.
                        failCallBack.result("登录失败");
                    }
                } else {
                    failCallBack.result("登录失败");
                }
            } else {
                failCallBack.result("登录失败");
            }

        });

        // Applies the current config once at startup, which also schedules the first upload loop.
        this.onCopChanged();
    }

    @Override
    public String onJsonRpcCall(String json) {
        // Game requests arrive through onJsonAPI instead.
        return null;
    }

    /**
     * Handles the game's save commands; it always returns null, and results go back later through
     * JsonRpcCall with the caller's userData echoed unchanged.
     */
    @Override
    public String onJsonAPI(String json) {
        JsonObject rpcObject;

        try {
            rpcObject = JsonObject.readFrom(json);
        } catch (Exception e) {
            ULLog.e(TAG, "onJsonAPI:json错误:" + json);
            return null;
        }

        String cmd = ULTool.GetJsonVal(rpcObject, "cmd", "");
        JsonObject data = ULTool.GetJsonValObject(rpcObject, "data", null);

        String userData = ULTool.GetJsonVal(data, "userData", ""); // 原样转发

        switch (cmd) {
            case "/c/userLogin": {
                ULLog.i(TAG, "拦截设置云存档请求");
                // From now until a client-requested fetch succeeds, save requests are ignored.
                this.isBlockSetRequest = true;

                break;
            }
            case "/c/setUserCloudStorage": {
                if (this.isBlockSetRequest) {
                    ULLog.e(TAG, "isBlockSetRequest:" + this.isBlockSetRequest);
                    // A blocked request gets no reply at all.
                    return null;
                }

                String content = ULTool.GetJsonVal(data, "data", "");

                // 更新本地用户数据
                if (this.localUserData != null) {
                    // Only the content changes here; the version is bumped later, when an upload
                    // actually happens.
                    this.localUserData.content = content;
                }

                this.saveLocalStorage();

                // 1 uploads now and replies with the upload result; any other value replies
                // success at once and leaves the upload to the timer loop.
                String immediately = ULTool.GetJsonVal(data, "immediately", "0"); // 0:否 1:是
                if ("1".equals(immediately)) {
                    ULLog.i(TAG, "立即上传存档");
                    // 上传user数据
                    syncUploadLocalCloudStorage(new CloudStorageCallBack<Boolean>() {
                        @Override
                        public void result(Boolean data) {
                            ULLog.i(TAG, "立即上传存档:" + data);

                            JsonObject obj = new JsonObject();
                            obj.set("userData", userData);

                            if (data) {
                                obj.set("code", 1);
                                obj.set("msg", "立即上传，设置成功");
                            } else {
                                obj.set("code", 0);
                                obj.set("msg", "立即上传，设置失败");
                            }

                            NorroViaManager.JsonRpcCall("/c/setUserCloudStorageResult", obj, true);
                        }
                    });
                } else {
                    JsonObject obj = new JsonObject();
                    obj.set("code", 1);
                    obj.set("userData", userData);
                    obj.set("msg", "设置成功");

                    NorroViaManager.JsonRpcCall("/c/setUserCloudStorageResult", obj, true);
                }
                break;
            }
            case "/c/getUserCloudStorage": {
                // The reply carries whichever save the fetch produced: the local one when sync is
                // off, already done or failed, otherwise the judged one.
                syncServiceUserCloudStorage(new CloudStorageCallBack<ULCloudStorageItem>() {
                    @Override
                    public void result(ULCloudStorageItem data) {
                        JsonObject obj = new JsonObject();
                        obj.set("code", 1);
                        obj.set("msg", "获取成功");
                        obj.set("userData", userData);

                        // Only the content string is returned to the game, not version or ids.
                        obj.set("data", data.content);

                        NorroViaManager.JsonRpcCall("/c/getUserCloudStorageResult", obj, true);
                    }
                });
                break;
            }
            default:
                // 默认情况不做任何处理
                break;
        }

        return null;
    }

    /**
     * 渠道信息处理，用于支持用户云存档
     */
    @Override
    public JsonObject onResultChannelInfo(JsonObject channelInfoJson) {
        // Marks the channel as supporting user cloud saves; the changes are made on the object
        // passed in, and null is returned.
        channelInfoJson.set("isSupportUserCloudStorage", true);

        return null;
    }

    @Override
    public void onDisposeModule() {
        // Cancelling the timer also stops loopTask.
        mTimer.cancel();
    }

    // ----------------------------------------------------------------
    private static String getStorageKey() {
        // Missing ids default to 0, for example ids 12 and 3 give CloudStorage_Key_12_3; the
        // upload methods instead default gameId to an empty string and then refuse to run.
        return "CloudStorage_Key_" + ULTool.getMergeJsonConfigString("s_sdk_cloud_storage_id", "0") + "_" + ULTool.getMergeJsonConfigString("cop_channel_id", "0");
    }

    /**
     * Loading finishes in the ULStorageManager callback, so localUserData stays null until it
     * fires.
     */
    private void loadLocalStorage() {
        String storageKey = getStorageKey();

        ULLog.i(TAG, "storageKey:" + storageKey);

        ULStorageManager.getStorage(NorroViaManager.getGameActivity(), storageKey, new ULStorageManager.CallBack() {
            @Override
            public void onResult(String data) {
                // No stored save parses as an empty object, giving a blank item.
                if (TextUtils.isEmpty(data)) {
                    data = "{}";
                }

                localUserData = ULCloudStorageTool.stringToCloudStorageItem(data);
                // The stored openId is always replaced by the current channel user id.
                localUserData.openId = NorroViaManager.getChannelUserId();

                ULLog.i(TAG, "localUserData:" + localUserData.content);
            }
        });
    }

    /**
     * Writes the whole item, not just the content, so version, openId and uploadTime survive
     * restarts; a null item is stored as an empty object.
     */
    private void saveLocalStorage() {
        ULLog.i(TAG, "saveLocalStorage");

        String content;
        if (localUserData != null) {
            content = localUserData.toJsonString();
        } else {
            content = "{}";
        }

        ULStorageManager.setStorage(NorroViaManager.getGameActivity(), getStorageKey(), content);
    }

    private void onCopChanged() {
        ULLog.i(TAG, "onCopChanged");

        // Mode 1 (the default) enables syncing; any other value disables it.
        this.isStart = (ULTool.getMergeJsonConfigInt("i_sdk_cloud_storage_mode", 1) == 1);

        this.maxFailCount = ULTool.getMergeJsonConfigInt("i_sdk_cloud_storage_max_failCount", 5);
        if (this.maxFailCount < 1) {
            this.maxFailCount = 1;
        }

        // Any task registered under this name with ScheduledManager is cancelled before the Timer
        // task is rescheduled.
        if (ScheduledManager.getInstance().contains("loop-time-task")) {
            ScheduledManager.getInstance().cancel("loop-time-task");
        }

        if (this.isStart) {
            int loopLength = ULTool.getMergeJsonConfigInt("i_sdk_cloud_storage_upload_span", 2 * 60 * 1000);

            ULLog.i(TAG, "upload span:" + loopLength);
            // Spans under 10 seconds fall back to two minutes: 5000 becomes 120000, while 30000 is
            // kept.
            if (loopLength < 10 * 1000) {
                loopLength = 2 * 60 * 1000; // 默认2分钟循环
            }

            if (this.loopTask != null) {
                this.loopTask.cancel();
            }

            this.loopTask = new TimerTask() {
                @Override
                public void run() {
                    ULLog.i(TAG, "onCopChanged:run:onTimerLoop");

                    ULCloudStorage.this.onTimerLoop();
                }
            };
            // The first run is due now, then repeats every loopLength milliseconds on the Timer
            // thread.
            this.mTimer.schedule(this.loopTask, new Date(System.currentTimeMillis()), loopLength);
        }
    }

    /**
     * Periodic upload, run on the Timer thread; it uploads only after a sync has finished and when
     * the local save differs from the last known server copy.
     */
    private void onTimerLoop() {
        ULLog.i(TAG, "onTimerLoop");

        if (!this.isStart) {
            ULLog.i(TAG, "onTimerLoop:isStart:false");
            return;
        }

        if (!this.isSyncCloudStorage) {
            ULLog.i(TAG, "onTimerLoop:isSyncCloudStorage:false");
            return;
        }

        if (this.serviceUserData == null) {
            ULLog.i(TAG, "onTimerLoop:isStart:serviceUserData:null");
            return;
        }

        // Compares the full serialized items, so any field difference counts as a change.
        if (this.localUserData != null && this.serviceUserData != null &&
                this.localUserData.toJsonString().equals(this.serviceUserData.toJsonString())) {

            ULLog.i(TAG, "onTimerLoop:no change");
            return;
        }

        // The version goes up by one per upload attempt, for example 4 to 5, and is saved locally
        // before the request, so a failed upload still keeps the higher version.
        this.localUserData.version++;

        this.saveLocalStorage();

        // No callback: the loop ignores the outcome and tries again on the next tick if the data
        // still differs.
        setUserCloudStorage(null);
    }

    /**
     * Same gates as onTimerLoop, but each skipped case reports false to the caller instead of
     * returning silently.
     */
    private void syncUploadLocalCloudStorage(CloudStorageCallBack<Boolean> callback) {
        ULLog.i(TAG, "syncUploadLocalCloudStorage");

        if (!this.isStart) {
            ULLog.i(TAG, "syncUploadLocalCloudStorage:isStart:false");

            callback.result(false);
            return;
        }

        if (!this.isSyncCloudStorage) {
            ULLog.i(TAG, "syncUploadLocalCloudStorage:isSyncCloudStorage:false");
            callback.result(false);
            return;
        }

        if (this.serviceUserData == null) {
            ULLog.i(TAG, "syncUploadLocalCloudStorage:isStart:serviceUserData:null");
            callback.result(false);
            return;
        }

        if (this.localUserData != null && this.serviceUserData != null &&
                this.localUserData.toJsonString().equals(this.serviceUserData.toJsonString())) {

            ULLog.i(TAG, "syncUploadLocalCloudStorage:no change");
            callback.result(false);
            return;
        }

        this.localUserData.version++;

        this.saveLocalStorage();

        setUserCloudStorage(callback);
    }

    /**
     * Checks run in order: sync disabled, already synced, too many failures, download in flight;
     * each of the first three answers at once with the local save.
     */
    private void syncServiceUserCloudStorage(CloudStorageCallBack<ULCloudStorageItem> callback) {
        ULLog.i(TAG, "syncServiceUserCloudStorage");

        if (!this.isStart) {
            ULLog.i(TAG, "syncServiceUserCloudStorage:isStart:false");

            callback.result(this.localUserData);
            return;
        }

        if (this.isSyncCloudStorage) {
            ULLog.i(TAG, "syncServiceUserCloudStorage:isSyncCloudStorage:true");

            callback.result(this.localUserData);
            return;
        }

        if (this.getUserCloudStorageFailCount >= this.maxFailCount) {
            ULLog.i(TAG, "syncServiceUserCloudStorage:getUserCloudStorageFailCount >= maxFailCount");

            callback.result(this.localUserData);
            return;
        }

        if (this.isSyncing) {
            ULLog.i(TAG, "syncServiceUserCloudStorage:isSyncing:true");

            this.syncCallbackList.add(callback);
            return;
        }

        // This caller is queued too, so the download's outcome reaches it through the same drain
        // loop.
        this.isSyncing = true;

        this.syncCallbackList.add(callback);

        // Read up front but used only when no cached openId is available.
        int autoLogin = ULTool.getMergeJsonConfigInt("i_sdk_cloud_storage_auto_login", 0);

        // When enabled (the default), a known channel user id starts the download at once; it
        // lifts the upload block but does not cover the game's save.
        if (ULTool.getMergeJsonConfigInt("i_sdk_cloud_storage_use_cache_open_id", 1) == 1) {
            // 直接尝试获取本地缓存的openId
            String openId = NorroViaManager.getChannelUserId();
            if (!TextUtils.isEmpty(openId)) {
                ULLog.i(TAG, "syncServiceUserCloudStorage:getOpenId success:" + openId);

                // The download URL uses localUserData.openId as the userId.
                this.localUserData.openId = openId;

                syncServiceUserCloudStorageAction(true, false);
                return;
            }
        }

        if (autoLogin == 1) {
            ULLog.i(TAG, "获取存档前，自动调起登录");

            JsonObject rParam = new JsonObject();
            JsonObject data = new JsonObject();
            data.set("autoLogin", true);

            rParam.set("userData", data.toString());

            // The login result comes back through eventOnUserLoginCallback with autoLogin true,
            // which continues the fetch without lifting the block or covering.
            ULEventDispatcher.getInstance().dispatchEventWith("eventOnUserLogin", rParam);

        } else {
            // 失败回调处理
            ULLog.i(TAG, "云存档自动登录已关闭");

            // With no openId and auto-login off, the fetch fails and queued callers get the local
            // save.
            this.failCallBack.result("获取openId失败");
        }
    }

    /**
     * clientRequest decides whether a successful fetch lifts the upload block. isCover says
     * whether the game is told to overwrite its own save with the result.
     */
    private void syncServiceUserCloudStorageAction(boolean clientRequest, boolean isCover) {
        // Gets the raw save for localUserData.openId; a non-empty err ends in failCallBack, and
        // otherwise successCallBack runs after serviceUserData is set.
        ULLog.i(TAG, "syncServiceUserCloudStorageAction:clientRequest:" + clientRequest + ",cover:" + isCover);

        getUserCloudStorage(new CloudStorageCallBack2<String, String>() {
            @Override
            public void result(String data, String err) {
                ULLog.i(TAG, "syncServiceUserCloudStorage err:" + err);
                ULLog.i(TAG, "syncServiceUserCloudStorage result:" + data);

                if (!TextUtils.isEmpty(err)) {
                    failCallBack.result("获取云存档失败:" + err);
                    return;
                }

                // Only a client-requested fetch clears the block, and it does so before the data
                // is judged.
                if (clientRequest) {
                    ULLog.i(TAG, "客户端请求同步成功，取消拦截上传");

                    isBlockSetRequest = false;
                } else {
                    ULLog.i(TAG, "sdk请求同步成功，不取消拦截上传");
                }

                if (!TextUtils.isEmpty(data)) {
                    ULLog.i(TAG, "获取云存档成功:" + data);

                    // A non-empty response is the decompressed save JSON for this user.
                    serviceUserData = ULCloudStorageTool.stringToCloudStorageItem(data);

                    ULLog.i(TAG, "获取云存档成功:openId:" + serviceUserData.openId);
                    ULLog.i(TAG, "获取云存档成功:content:" + serviceUserData.content);
                    ULLog.i(TAG, "获取云存档成功:version:" + serviceUserData.version);
                    ULLog.i(TAG, "获取云存档成功:userId:" + serviceUserData.userId);

                    String formatData = ULTool.formatDate(serviceUserData.uploadTime, "yyyy-MM-dd HH:mm:ss:SSS");

                    ULLog.i(TAG, "获取云存档成功:uploadTime:" + serviceUserData.uploadTime);
                    ULLog.i(TAG, "获取云存档成功:formatTime:" + formatData);

                    successCallBack.result(isCover);
                } else {
                    ULLog.i(TAG, "获取云存档失败,使用本地存档:" + localUserData.toString());

                    // An empty response means the server has no save; the copy of local with a
                    // version one lower makes judgeUserData keep local, for example local 4
                    // against server 3. Both userIds match, so no dialog is shown.
                    serviceUserData = new ULCloudStorageItem();
                    serviceUserData.openId = localUserData.openId;
                    serviceUserData.version = localUserData.version;
                    serviceUserData.content = localUserData.content;
                    serviceUserData.userId = localUserData.userId;
                    serviceUserData.uploadTime = localUserData.uploadTime;

                    serviceUserData.version--; // 服务器版本比本地低一，使本地存档被视为较新

                    successCallBack.result(isCover);
                }
            }
        });
    }

    /**
     * Chooses between the local and server saves and passes the winner to callback, either at once
     * or after the player answers a dialog.
     */
    private void judgeUserData(CloudStorageCallBack<ULCloudStorageItem> callback) {
        ULLog.i(TAG, "judgeUserData");

        if (this.serviceUserData == null) {
            ULLog.e(TAG, "judgeUserData:同步服务器存档失败, 请联系管理员!");

            callback.result(this.localUserData);
            return;
        }

        ULLog.i(TAG, "judgeUserData:localUserData.version:" + this.localUserData.version);
        ULLog.i(TAG, "judgeUserData:serviceUserData.version:" + this.serviceUserData.version);

        ULLog.i(TAG, "judgeUserData:localUserData.userId:" + this.localUserData.userId);
        ULLog.i(TAG, "judgeUserData:serviceUserData.userId:" + this.serviceUserData.userId);

        // The player is asked only when local holds progress (empty content with version above 0,
        // or non-empty content with version 0 or more) and the userIds differ; for example
        // non-empty local content at version 0 with another server userId shows the dialog.
        if (((TextUtils.isEmpty(this.localUserData.content) && this.localUserData.version > 0) || (!TextUtils.isEmpty(this.localUserData.content) && this.localUserData.version >= 0)) &&
                !this.serviceUserData.userId.equals(this.localUserData.userId)) {

            // 有存档，但userId跟之前的不一致

            Activity activity = NorroViaManager.getGameActivity();

            String dateStr = "未知";

            if (this.serviceUserData.uploadTime > 0) {
                dateStr = ULTool.formatDate(this.serviceUserData.uploadTime, "yyyy-MM-dd HH:mm:ss:SSS");
            }

            ULCustomThemeDialog.getInstance().showChoiceMessage(activity,
                    "检测到您的账号之前已有存档进度，存档时间为：" + dateStr + "；使用该进度将会覆盖您的当前进度，是否使用该存档进度？",
                    "否",
                    "是",
                    (view) -> {
                        /** 否 */

                        ULLog.i(TAG, "JudgeUserData:onAction:使用本地存档");

                        // Keeping local moves its version past both sides, for example server 7
                        // and local 3 give 8, so the upload is accepted as newer.
                        this.localUserData.version = Math.max(this.serviceUserData.version, this.localUserData.version);
                        this.localUserData.version += 1;

                        // callback runs first, so setUserCloudStorage then uploads the new
                        // localUserData that successCallBack built and saved.
                        callback.result(this.localUserData);
                        this.setUserCloudStorage(null);
                    },
                    (view) -> {
                        /** 是 */

                        ULLog.i(TAG, "JudgeUserData:onAction:使用服务器存档");
                        // The server save becomes local through successCallBack, and when isCover
                        // is true the game is told to use it.
                        callback.result(this.serviceUserData);
                    }
            );
        } else {

            // Without a conflict the higher version wins, and a tie keeps local: server 5 against
            // local 5 chooses local.
            if (this.serviceUserData.version > this.localUserData.version) {
                callback.result(this.serviceUserData);
            } else {
                callback.result(this.localUserData);
            }
        }
    }

    /**
     * Set from each download that returns code 1 or 2 and sent with every upload; empty until the
     * first such download.
     */
    private static String token = ""; // 服务器下发的token

    /**
     * Uploads localUserData; callBack may be null, as on the timer path, and receives true only
     * when the server answers code 1.
     */
    private void setUserCloudStorage(CloudStorageCallBack<Boolean> callBack) {
        ULLog.i(TAG, "setUserCloudStorage");

        ULLog.i(TAG, "setUserCloudStorage:openId:" + this.localUserData.openId);
        ULLog.i(TAG, "setUserCloudStorage:userId:" + this.localUserData.userId);
        ULLog.i(TAG, "setUserCloudStorage:version:" + this.localUserData.version);

        String baseUrl = ULTool.getMergeJsonConfigString("s_sdk_cloud_storage_base_url", "https://gamedata.example");
        String gameId = ULTool.getMergeJsonConfigString("s_sdk_cloud_storage_id", "");
        String channelId = ULTool.getMergeJsonConfigString("cop_channel_id", "");
        String secret = ULTool.getMergeJsonConfigString("s_sdk_cloud_storage_secret", "");

        String userId = this.localUserData.openId;

        ULLog.i(TAG, "setUserCloudStorage:baseUrl:" + baseUrl);
        ULLog.i(TAG, "setUserCloudStorage:gameId:" + gameId);
        ULLog.i(TAG, "setUserCloudStorage:channelId:" + channelId);
        ULLog.i(TAG, "setUserCloudStorage:secret:" + (TextUtils.isEmpty(secret) ? "" : "******"));
        ULLog.i(TAG, "setUserCloudStorage:userId:" + userId);

        // Ids default to empty strings here, so missing config ends the upload with false before
        // any request.
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(channelId) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(userId)) {
            ULLog.i(TAG, "setUserCloudStorage:重要参数缺失");

            if (callBack != null) {
                callBack.result(false);
            }
            return;
        }

        // A negative version is sent as 0, for example -1 becomes 0.
        String surl = String.format("%s/saveuserdata?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s&token=%s",
                baseUrl, gameId, channelId, secret, Math.max(0, this.localUserData.version), userId, token);

        // The secret is masked wherever it occurs in the logged URL.
        ULLog.i(TAG, "setUserCloudStorage:url:" + surl.replace(secret, "******"));

        // uploadTime is set before serializing, so the posted body and the copy later put into
        // serviceUserData carry the same time.
        this.localUserData.uploadTime = System.currentTimeMillis();

        String content = this.localUserData.toJsonString();
        byte[] contentBytes = content.getBytes(Charset.forName("utf-8"));
        // The body is the UTF-8 JSON of the whole item, gzip-compressed.
        contentBytes = ULGzipTool.compress(contentBytes);

        ULLog.i(TAG, "origin data length:" + content.getBytes(Charset.forName("utf-8")).length);
        ULLog.i(TAG, "post data length:" + contentBytes.length);

        RequestBody postBody = ULOkhttpUtils.create(contentBytes);

        Map<String, String> headers = new HashMap<>();

        headers.put("bCheck", "1");

        ULOkhttpUtils.doPost(surl, headers, postBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ULLog.e(TAG, "setUserCloudStorage:onFailure:" + e.getMessage());

                if (callBack != null) {
                    callBack.result(false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ULLog.i(TAG, "setUserCloudStorage:onResponse:" + response);

                boolean bRet = false;

                // Success needs an HTTP success status and a JSON code of 1; any other outcome,
                // including a body that is not JSON, reports false.
                if (response != null && response.isSuccessful()) {
                    String respStr = response.body().string();
                    ULLog.i(TAG, "setUserCloudStorage:onResponse:" + respStr);

                    JsonObject respJson = null;

                    try {
                        respJson = JsonObject.readFrom(respStr);
                    } catch (Exception e) {
                        ULLog.e(TAG, "setUserCloudStorage:onResponse:Json解析异常:" + e.getMessage());

                        if (callBack != null) {
                            callBack.result(bRet);
                        }
                        return;
                    }

                    int code = ULTool.GetJsonValInt(respJson, "code", 0);
                    String msg = ULTool.GetJsonVal(respJson, "msg", "");

                    ULLog.i(TAG, "code=" + code);
                    ULLog.i(TAG, "msg=" + msg);

                    if (code == 1) {
                        // 成功

                        bRet = true;

                        // Copying local into the server copy field by field makes the next timer
                        // tick see no change until the game edits the save.
                        if (serviceUserData == null) {
                            serviceUserData = new ULCloudStorageItem();
                        }

                        serviceUserData.openId = localUserData.openId;
                        serviceUserData.version = localUserData.version;
                        serviceUserData.content = localUserData.content;
                        serviceUserData.userId = localUserData.userId;
                        serviceUserData.uploadTime = localUserData.uploadTime;

                        if (callBack != null) {
                            callBack.result(bRet);
                        }
                        return;
                    }
                }

                if (callBack != null) {
                    callBack.result(bRet);
                }
            }
        });
    }

    /**
     * Downloads the save for localUserData.openId and reports (data, err): err is null on success,
     * and data is null when the server has no save.
     */
    private void getUserCloudStorage(CloudStorageCallBack2<String, String> callBack) {
        ULLog.i(TAG, "getUserCloudStorage");

        String baseUrl = ULTool.getMergeJsonConfigString("s_sdk_cloud_storage_base_url", "https://gamedata.example");
        // Unlike the upload, missing ids default to 0 here, so only a missing base URL, secret or
        // openId stops the request.
        String gameId = ULTool.getMergeJsonConfigString("s_sdk_cloud_storage_id", "0");
        String channelId = ULTool.getMergeJsonConfigString("cop_channel_id", "0");
        String secret = ULTool.getMergeJsonConfigString("s_sdk_cloud_storage_secret", "");

        String userId = this.localUserData.openId;

        ULLog.i(TAG, "getUserCloudStorage:baseUrl:" + baseUrl);
        ULLog.i(TAG, "getUserCloudStorage:gameId:" + gameId);
        ULLog.i(TAG, "getUserCloudStorage:channelId:" + channelId);
        ULLog.i(TAG, "getUserCloudStorage:secret:" + (TextUtils.isEmpty(secret) ? "" : "******"));
        ULLog.i(TAG, "getUserCloudStorage:userId:" + userId);

        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(channelId) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(userId)) {
            ULLog.i(TAG, "getUserCloudStorage:重要参数缺失");

            callBack.result(null, "重要参数缺失");
            return;
        }

        // The version is clamped to at least 0 in the query, like the upload.
        String surl = String.format("%s/getuserdata?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s", baseUrl, gameId, channelId, secret, Math.max(0, this.localUserData.version), userId);

        ULLog.i(TAG, "getUserCloudStorage:url:" + surl.replace(secret, "******"));

        Map<String, String> headers = new HashMap<>();

        headers.put("bCheck", "1");

        ULOkhttpUtils.doGet(surl, headers, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                ULLog.e(TAG, "onFailure:" + e.getMessage());

                callBack.result(null, "http请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                ULLog.i(TAG, "onResponse:" + response);

                String stringResp = null;
                String errMsg = "http请求失败";

                if (response != null && response.isSuccessful()) {

                    byte[] compressData = response.body().bytes();
                    Log.i(TAG, "onResponse: length:" + compressData.length);

                    ByteArrayInputStream bis = null;
                    DataInputStream dis = null;

                    try {

                        bis = new ByteArrayInputStream(compressData);
                        dis = new DataInputStream(bis);

                        // Binary reply: one status byte, then for status 1 or 2 two 4-byte
                        // little-endian ints (version, token), then for status 1 the gzip save
                        // filling the rest.
                        int code = dis.readByte();

                        ULLog.i(TAG, "getUserCloudStorage:code=" + code);

                        // An unexpected status leaves this message as the error, for example
                        // code==3.
                        errMsg = String.format("code==%s", code);

                        if (code == 1 || code == 2) {
                            // 存档读取成功

                            int version = Integer.reverseBytes(dis.readInt());

                            ULLog.i(TAG, "getUserCloudStorage:version=" + version);

                            int token = Integer.reverseBytes(dis.readInt());
                            ULCloudStorage.token = String.valueOf(token);

                            ULLog.i(TAG, "getUserCloudStorage:token=" + ULCloudStorage.token);

                            if (code == 1) {
                                // The payload length is the body size minus 9 header bytes (1 + 4
                                // + 4), for example 109 bytes leave 100.
                                byte[] data = new byte[compressData.length - 9];
                                dis.read(data, 0, data.length);

                                data = ULGzipTool.decompress(data);
                                // Decoded with the platform default charset, which is UTF-8 on
                                // Android.
                                stringResp = new String(data);
                            }

                            // Status 2 lands here with stringResp still null, which the caller
                            // treats as no server save.
                            errMsg = null;

                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        ULLog.e(TAG, "GetUserCloudStorage:解析服务器数据异常");
                        ULLog.e(TAG, "GetUserCloudStorage:try catch:" + e.getMessage());

                        // A truncated or undecodable body is reported as a parse error, not an
                        // HTTP failure.
                        errMsg = "解析服务器数据异常";
                    } finally {
                        try {
                            if (dis != null) dis.close();
                            if (bis != null) bis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Called once on every path of the response handler, including non-success
                // statuses, which keep the default HTTP error text.
                callBack.result(stringResp, errMsg);
            }
        });
    }

    public interface CloudStorageCallBack3 {
        void result();
    }

    /**
     * Used by getUserCloudStorage to pass the data and the error together.
     */
    public interface CloudStorageCallBack2<T1, T2> {
        void result(T1 data1, T2 data2);
    }

    /**
     * Single-result callback used for fetch results, upload outcomes and internal failure or
     * success handling.
     */
    public interface CloudStorageCallBack<T> {
        void result(T data);
    }
}
