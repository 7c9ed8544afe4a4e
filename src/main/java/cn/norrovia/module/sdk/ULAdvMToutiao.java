/*
 * When the settings give a video ad id, builds one ULAdvMToutiaoVideo, registers it with
 * ULAdvManager and passes it an init state of true. It answers no game call and adds nothing to
 * the channel info.
 */
package cn.norrovia.module.sdk;

import android.text.TextUtils;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.utils.ULTool;

import com.bytedance.msdk.api.AdError;
import com.eclipsesource.json.JsonObject;

/**
 * The ad module: creates the rewarded video for the video ad id in the settings and registers it with
 * ULAdvManager.
 */
public class ULAdvMToutiao extends ULModuleBase {
    private static final String TAG = "ULAdvMToutiao";
    private ULAdvMToutiaoVideo videoAdv;

    public static String getErrMsg(AdError adError) {
        // Formats an ad error as code:message; code 3001 with message x gives "3001:x".
        return adError.code + ":" + adError.message;
    }

    @Override
    public void onInitModule() {
        String videoId = ULTool.getMergeJsonConfigString("s_sdk_mtoutiao_video_id", "");
        ULLog.i(TAG, "videoId:" + videoId);
        // With no id nothing is registered and videoAdv stays null, so ULAdvManager.showAdv
        // answers skip to every video request.
        if (TextUtils.isEmpty(videoId)) {
            return;
        }
        videoAdv = new ULAdvMToutiaoVideo(videoId);
        ULAdvManager.registerAdvObject(videoAdv);
        videoAdv.receiveInitState(true);
    }

    @Override
    public void onDisposeModule() {
        // Null when no id was configured.
        if (videoAdv != null) {
            videoAdv.onDisposeModule();
        }
    }

    @Override
    public String onJsonRpcCall(String json) {
        return null;
    }

    @Override
    public String onJsonAPI(String json) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject channelInfoJson) {
        return null;
    }
}
