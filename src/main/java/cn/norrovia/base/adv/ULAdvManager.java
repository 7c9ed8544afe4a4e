/*
 * Registry of ad objects keyed by advKey, plus a failure count for each key. The game's /c/showAdv
 * reaches showAdv, which picks the first registered object of the type asked for. Ad objects then
 * report each step through the onAdvObjectLifeCycle methods, which all end in sendAdvResult. The
 * class lock guards both maps.
 */
package cn.norrovia.base.adv;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULLog;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the ad objects, shows an ad of the type the game asks for and tells the game each step of it as
 * /c/showAdvResult {"result", "msg", "advKey", "userData"}.
 */
public class ULAdvManager {
    private static final String TAG = "ULAdvManager";
    public static final String ADV_VIDEO_PLAY_FAIL_MSG = "视频未播放完成";

    public enum typeExp {
        video
    }

    /**
     * Insertion order decides which of several objects of one type showAdv picks; registering
     * again under an existing advKey replaces the object but keeps the key's first place.
     */
    private static final Map<String, ULAdvObjectBase> advObjects = new LinkedHashMap<>();
    /**
     * Failed loads per advKey; reLoadAdv multiplies its delay by this count plus one, and a
     * successful load removes the key, which resets the count.
     */
    private static final Map<String, Integer> advFailCounts = new HashMap<>();

    public static synchronized void registerAdvObject(ULAdvObjectBase advObject) {
        advObjects.put(advObject.getAdvKey(), advObject);
    }

    /** Shows an ad of data's advType ("video" when absent); with none of that type, the game gets skip. */
    public static void showAdv(JsonObject data) {
        // The match is exact and case-sensitive: "Video" does not find an object registered as
        // "video".
        String advType = ULTool.GetJsonVal(data, "advType", typeExp.video.name());
        ULAdvObjectBase advObject = null;
        // The lock is held only for the lookup; the object's showAdv runs outside it, so the lock
        // is not held while the ad is being shown.
        synchronized (ULAdvManager.class) {
            for (ULAdvObjectBase candidate : advObjects.values()) {
                if (candidate.advType.equals(advType)) {
                    advObject = candidate;
                    break;
                }
            }
        }
        if (advObject == null) {
            // With no match the game still gets one result: skip, an empty advKey, and the
            // userData it sent.
            sendAdvResult("skip", "", "no adv of type " + advType, data);
        } else {
            advObject.showAdv(data);
        }
    }

    public static synchronized void addAdvFailCount(String advKey) {
        // merge puts 1 for a missing key and adds 1 otherwise, so three failures of one key give
        // 3.
        advFailCounts.merge(advKey, 1, Integer::sum);
    }

    /**
     * Package-private: ad objects read it for their reload delay; a key with no failures counts as
     * 0.
     */
    static synchronized int getAdvFailCount(String advKey) {
        return advFailCounts.getOrDefault(advKey, 0);
    }

    public static synchronized void onAdvObjectLifeCycleRequestSuccess(String advKey) {
        advFailCounts.remove(advKey);
    }

    public static void onAdvObjectLifeCycleRequestFailed(String advKey, String msg) {
        // Only logs; the count printed is what addAdvFailCount recorded before, since this method
        // adds nothing to it.
        ULLog.e(TAG, "request failed:" + advKey + ":" + msg + ", fail count:" + getAdvFailCount(advKey));
    }

    public static void onAdvObjectLifeCycleShow(String advKey, String msg, JsonObject showData) {
        sendAdvResult("show", advKey, msg, showData);
    }

    /**
     * clickData, like rewardData for success, is not passed on; the game gets only the result,
     * message, key and the userData of the show data.
     */
    public static void onAdvObjectLifeCycleClick(String advKey, String msg, JsonObject clickData, JsonObject showData) {
        sendAdvResult("click", advKey, msg, showData);
    }

    public static void onAdvObjectLifeCycleSuccess(String advKey, String msg, JsonObject rewardData, JsonObject showData) {
        sendAdvResult("success", advKey, msg, showData);
    }

    public static void onAdvObjectLifeCycleFail(String advKey, String msg, JsonObject showData) {
        sendAdvResult("fail", advKey, msg, showData);
    }

    public static void onAdvObjectLifeCycleClose(String advKey, JsonObject showData) {
        sendAdvResult("close", advKey, "", showData);
    }

    /**
     * Every ad result reaches the game through here; userData comes from the data the game sent
     * with /c/showAdv, or an empty string when it is absent.
     */
    static void sendAdvResult(String result, String advKey, String msg, JsonObject showData) {
        JsonObject data = new JsonObject();
        data.set("result", result);
        data.set("msg", msg);
        data.set("advKey", advKey);
        data.set("userData", ULTool.GetJsonVal(showData, "userData", ""));
        // Delivered on the caller's thread, which for an ad callback may not be the main thread.
        NorroViaManager.JsonRpcCall("/c/showAdvResult", data);
    }

    public static void pauseSound() {
        NorroViaManager.JsonRpcCall("/c/pauseSound", new JsonObject());
    }

    public static void resumeSound() {
        NorroViaManager.JsonRpcCall("/c/resumeSound", new JsonObject());
    }
}
