/*
 * Wraps a mediated rewarded-video ad unit so the shared ad manager can load, show and track it.
 * initAdv runs once, once an activity and a true init state exist. It picks the orientation and
 * builds the config, load and playback callbacks, then starts the inherited preload. loadAdv loads
 * straight away when the mediation config is ready, or waits for it through the config callback.
 * The preLoadState values set by the load callbacks, and the completed, clicked and closed flags
 * set during playback, decide whether showAdv plays or skips and whether a close is reported as
 * success or failure.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.base.adv.ULAdvRecord;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.ULUserId;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.GMAdEcpmInfo;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.GMMediationAdSdk;
import com.bytedance.msdk.api.v2.GMSettingConfigCallback;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback;
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil;
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ULAdvMToutiaoVideo extends ULAdvObjectBase {

    private static final String TAG = ULAdvMToutiaoVideo.class.getSimpleName();
    /**
     * Built in initAdv, so loadAdv and onDisposeModule see null until initAdv has run.
     */
    private GMSettingConfigCallback mSettingConfigCallback;
    private GMRewardedAdLoadCallback mAdLoadCallback;
    private GMRewardedAdListener mAdListener;
    private GMRewardAd mRewardAd;
    /**
     * Reset by showAdv for each show; set by onVideoComplete or onRewardVerify; read once on close
     * to choose success or failure.
     */
    private boolean completed = false;
    /**
     * Makes sure only the first click of a show is reported to the ad manager.
     */
    private boolean clicked = false;
    /**
     * Stops a repeated close callback from reporting the result, resuming sound and preloading a
     * second time.
     */
    private boolean closed = false;
    private int orientation;

    public ULAdvMToutiaoVideo(String adv_id) {
        // The third super argument is the class name, an underscore and the id; for adv_id "123"
        // it is "ULAdvMToutiaoVideo_123".
        super(adv_id, ULAdvManager.typeExp.video.name(), String.format("%s%s%s", ULAdvMToutiaoVideo.class.getSimpleName(), "_", adv_id));
        setStatisticsAdvertiser("ULMToutiaoAdv");
    }

    @Override
    protected void loadAdv() {
        // When the config is not ready yet, state 3 is set so showAdv skips instead of waiting,
        // and configLoad starts the preload once the config arrives.
        boolean loadState = GMMediationAdSdk.configLoadSuccess();
        if (loadState) {
            ULLog.e(TAG, "load ad 当前config配置存在，直接加载广告");
            loadVideoAd();
        } else {
            ULLog.e(TAG, "load ad 当前config配置不存在，正在请求config配置....");
            setPreLoadState(3);
            GMMediationAdSdk.registerConfigCallback(mSettingConfigCallback);
        }
    }

    private void loadVideoAd() {
        // A new ad object is made for each load, so a show always uses the most recent load; the
        // listener is attached before loading so no playback event is missed.
        mRewardAd = new GMRewardAd(NorroViaManager.getGameActivity(), getArg());
        mRewardAd.setRewardAdListener(mAdListener);
        // The ad is muted and uses the orientation that initAdv chose, so initAdv must run before
        // any load.
        GMAdSlotRewardVideo adSlot = new GMAdSlotRewardVideo.Builder().setMuted(true)
                                                                       .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build())
                                                                       .setUserID(ULUserId.get(NorroViaManager.getGameActivity()))
                                                                       .setUseSurfaceView(false)
                                                                       .setOrientation(orientation)
                                                                       .build();
        mRewardAd.loadAd(adSlot, mAdLoadCallback);
    }

    @Override
    protected void receiveSetVersion() {
        initAdv();
    }

    /**
     * Closing is left to the player, and onRewardedAdClosed does the clean-up, so there is nothing
     * to do here.
     */
    @Override
    public void closeAdv(JsonValue params) {
    }

    @Override
    public void receiveInitState(boolean initState) {
        // The flag is stored before initAdv runs, because initAdv reads it and returns early while
        // it is false.
        this.initState = initState;
        if (initState) {
            initAdv();
        }
    }

    @Override
    public void onInitModule() {
    }

    @Override
    public void onDisposeModule() {
        // The ad object is also set to null, so a later showAdv fails the null check and skips
        // instead of using a destroyed ad.
        GMMediationAdSdk.unregisterConfigCallback(mSettingConfigCallback);
        if (mRewardAd != null) {
            mRewardAd.destroy();
            mRewardAd = null;
        }

    }

    @Override
    public String onJsonRpcCall(String jsonString) {
        return null;
    }

    @Override
    public String onJsonAPI(String method) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject json) {
        return null;
    }

    @Override
    public String getMainClassName() {
        // Gives the simple name of ULAdvMToutiao rather than this class.
        return ULAdvMToutiao.class.getSimpleName();
    }

    @Override
    protected void receiveMainActivityCreate() {
    }

    @Override
    public void showAdv(final JsonObject json) {
        // The checks run in order: not initialised, then state 2 (reported as loading), then state
        // 3 (reported with the last load error). Each one sends a failure message and skips
        // without touching opened or the show data.
        if (!isInit) {
            ULLog.e(TAG, "广告对象还未创建，初始化还未完成" + ",无法展示广告");
            dispatchFailMsgToMc("eventShowToutiaoAdvCallBack", "广告对象还未创建，初始化还未完成" + ",无法展示广告");
            advSkip(json, "adv not init");
            return;
        }
        if (preLoadState == 2) {
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            dispatchFailMsgToMc("eventShowToutiaoAdvCallBack", "adv is loading");
            advSkip(json, "adv is loading");
            return;
        }
        if (preLoadState == 3) {
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            dispatchFailMsgToMc("eventShowToutiaoAdvCallBack", onLoadFailMsg);
            advSkip(json, onLoadFailMsg);
            return;
        }
        // From here on a show is under way: the show data is stored for the callbacks to use, and
        // the three per-show flags are cleared.
        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "showAdv", getArg()));
        setOpened(true);
        setShowData(json);
        clicked = false;
        completed = false;
        closed = false;
        // A loaded ad that isn't ready yet takes the else branch. It undoes setOpened, skips with
        // the stored data and preloads again so the next call can show.
        if (mRewardAd != null && mRewardAd.isReady()) {
            mRewardAd.showRewardAd(NorroViaManager.getGameActivity());
        } else {
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示:isReady=false");
            setOpened(false);
            dispatchFailMsgToMc("eventShowToutiaoAdvCallBack", "广告未加载就绪");
            advSkip(getShowData(), "adv not ready");
            preLoadAdv();
        }

    }

    @Override
    protected void initAdv() {
        // Returns early with no activity, with a false init state, or once already run;
        // receiveSetVersion and receiveInitState can both call this, but the set-up happens only
        // once.
        if (NorroViaManager.getGameActivity() == null) {
            return;
        }
        if (!initState) {
            return;
        }
        if (isInit) {
            return;
        }
        // isInit is set before the callbacks are built. Because showAdv checks only isInit, the
        // order of the steps below matters.
        isInit = true;
        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", getArg()));
        // 1 = portrait, 2 = landscape
        if (ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "screen_orientation", "portrait").equals("portrait")) {
            orientation = 1;
        } else {
            orientation = 2;
        }
        mSettingConfigCallback = new GMSettingConfigCallback() {
            @Override
            public void configLoad() {
                ULLog.i(TAG, "configLoad");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "configLoad", getArg()));
                preLoadAdv();
            }
        };
        mAdLoadCallback = new GMRewardedAdLoadCallback() {
            @Override
            public void onRewardVideoLoadFail(AdError adError) {
                // The error text is saved in onLoadFailMsg, which showAdv passes on while the
                // state stays at 3; the fail count is raised before the retry starts.
                String errMsg = ULAdvMToutiao.getErrMsg(adError);
                ULLog.e(TAG, "onRewardVideoLoadFail:" + errMsg);
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onError", getArg(), errMsg));
                onLoadFailMsg = errMsg;
                setPreLoadState(3);
                ULAdvManager.addAdvFailCount(getAdvKey());
                ULAdvManager.onAdvObjectLifeCycleRequestFailed(getAdvKey(), errMsg);
                reLoadAdv();
            }

            @Override
            public void onRewardVideoAdLoad() {
                ULLog.i(TAG, "onRewardVideoAdLoad:");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onRewardVideoAdLoad", getArg()));
            }

            @Override
            public void onRewardVideoCached() {
                ULLog.i(TAG, "onRewardVideoCached:");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onRewardVideoCached", getArg()));
                setPreLoadState(1);
                ULAdvManager.onAdvObjectLifeCycleRequestSuccess(getAdvKey());
            }
        };
        mAdListener = new GMRewardedAdListener() {
            @Override
            public void onRewardedAdShow() {
                ULLog.i(TAG, "onRewardedAdShow:");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onRewardedAdShow", getArg()));
                ULAdvManager.pauseSound();
                if (mRewardAd != null) {
                    GMAdEcpmInfo showEcpm = mRewardAd.getShowEcpm();
                    if (showEcpm != null) {
                        ULLog.i(TAG, "AdNetworkPlatformName:" + showEcpm.getAdNetworkPlatformName());
                        ULLog.i(TAG, "ecpm:" + showEcpm.getPreEcpm());
                        String ecpm = showEcpm.getPreEcpm();
                        // An eCPM of "-3" or "-1" is not sent on; any other string, such as
                        // "12.5", is dispatched unchanged.
                        if (!ecpm.equals("-3") && !ecpm.equals("-1")) {
                            ULEventDispatcher.getInstance().dispatchEventWith("eventOnOceanEngineApiVideoEcpmReport", ecpm);
                        }
                    }
                }
                ULAdvManager.onAdvObjectLifeCycleShow(getAdvKey(), "展示广告成功", getShowData());
                statisticVideoPlayStart();
            }

            @Override
            public void onRewardedAdShowFail(AdError adError) {
                String errMsg = ULAdvMToutiao.getErrMsg(adError);
                ULLog.i(TAG, "onRewardedAdShowFail:" + errMsg);
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "showAdv", "onRewardedAdShowFail", errMsg, getArg()));
                ULAdvManager.resumeSound();
                setOpened(false);
                dispatchFailMsgToMc("eventShowToutiaoAdvCallBack", errMsg);
                setPreLoadState(3);
                reLoadAdv();
                advSkip(getShowData(), errMsg);
            }

            @Override
            public void onRewardClick() {
                ULLog.i(TAG, "onRewardClick:");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onRewardClick", getArg()));
                if (!clicked) {
                    clicked = true;
                    ULAdvManager.onAdvObjectLifeCycleClick(getAdvKey(), "点击广告", null, getShowData());
                }
            }

            @Override
            public void onRewardedAdClosed() {
                ULLog.i(TAG, "onRewardedAdClosed:");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onRewardedAdClosed", getArg()));
                if (!closed) {
                    closed = true;
                    // Without onVideoComplete or onRewardVerify during this show the close counts
                    // as a play failure; success also records a completed play.
                    if (!completed) {
                        ULAdvManager.onAdvObjectLifeCycleFail(getAdvKey(), ULAdvManager.ADV_VIDEO_PLAY_FAIL_MSG, getShowData());
                    } else {
                        ULAdvManager.onAdvObjectLifeCycleSuccess(getAdvKey(), "展示广告成功", null, getShowData());
                        statisticVideoPlayComplete();
                    }
                    ULAdvManager.resumeSound();
                    setOpened(false);
                    // The close is reported after the success or failure, and a new preload starts
                    // so the next show has an ad ready.
                    ULAdvManager.onAdvObjectLifeCycleClose(getAdvKey(), getShowData());
                    preLoadAdv();
                }
            }

            @Override
            public void onVideoComplete() {
                ULLog.i(TAG, "onVideoComplete:");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onVideoComplete", getArg()));
                // Only sets the flag; the reward result is decided when the ad closes.
                completed = true;
            }

            @Override
            public void onVideoError() {
                ULLog.e(TAG, "onVideoError:");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onVideoError", getArg()));
                ULAdvManager.resumeSound();
                setOpened(false);
                dispatchFailMsgToMc("eventShowToutiaoAdvCallBack", "play error");
                advSkip(getShowData(), "play error");
                setPreLoadState(3);
                reLoadAdv();
            }

            @Override
            public void onRewardVerify(RewardItem rewardItem) {
                ULLog.i(TAG, "onRewardVerify:");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onRewardVerify", getArg()));
                // Reward verification on its own counts as completion, even with no
                // onVideoComplete.
                completed = true;
            }

            @Override
            public void onSkippedVideo() {
                ULLog.i(TAG, "onSkippedVideo:");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onSkippedVideo", getArg()));
            }
        };
        // The preload starts only after every callback exists, so the first load has a listener
        // and a config callback to use.
        preLoadAdv();
    }
}
