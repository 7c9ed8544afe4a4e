/*
 * Holds the SDK's global state and passes messages between the game and the modules. init must run
 * first: it stores the activity and listener, reads the saved channel user id, rebuilds the module
 * list, calls each module's onInitModule and forwards the activity's lifecycle to the modules.
 * onJsonAPI offers each game call to every module and then handles a few commands itself.
 * JsonRpcCall wraps a command and its data into one JSON message for the listener. All state is
 * static, so a second init replaces the activity, listener, modules and event listeners of the
 * first.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.sdk.ULAdvMToutiao;
import cn.norrovia.module.sdk.ULCloudStorage;
import cn.norrovia.module.sdk.ULTaptap;
import cn.norrovia.utils.ULStorageManager;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The SDK's start and its JSON channel with the game. The game calls init from its activity, sends its calls
 * to onJsonAPI as {"cmd": ..., "data": {...}} and gets the SDK's messages through its listener.
 */
public class NorroViaManager {
    private static final String TAG = "NorroViaManager";
    /**
     * Storage key that setChannelUserId writes the id under and init reads it back from.
     */
    private static final String CHANNEL_USER_ID_KEY = "NorroVia_ChannelUserId";

    /** The game's side: gets each message of the SDK as {"cmd": ..., "data": {...}}. */
    public interface GameListener {
        void onJsonRpcCall(String json);
    }

    private static Activity gameActivity;
    /**
     * Null until init runs; JsonRpcCall calls it directly, so a message sent before init throws
     * NullPointerException.
     */
    private static GameListener gameListener;
    private static String channelUserId;
    /**
     * Rebuilt by each init and emptied by exitGame. Every loop that calls modules iterates over a
     * copy, because a module's call can reach exitGame, which clears this list during the loop.
     */
    private static final List<ULModuleBase> modules = new ArrayList<>();

    public static void init(Activity activity, GameListener listener) {
        gameActivity = activity;
        gameListener = listener;
        // channelUserId changes only when ULStorageManager runs this callback; until then
        // getChannelUserId returns the value it held before.
        ULStorageManager.getStorage(activity, CHANNEL_USER_ID_KEY, data -> channelUserId = data);
        // A new start: listeners of modules of an earlier start go.
        ULEventDispatcher.getInstance().removeAllEventListeners();
        // The order of adding is the order in which modules get onInitModule, each game call and
        // the channel info.
        modules.clear();
        modules.add(new ULTaptap());
        modules.add(new ULCloudStorage());
        modules.add(new ULAdvMToutiao());
        for (ULModuleBase module : modules) {
            ULLog.i(TAG, "init module:" + module.getClass().getSimpleName());
            module.onInitModule();
        }
        // The callbacks are registered on the activity passed to init, so a rebuilt activity is
        // followed only after its own init.
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                // init runs in the game's onCreate, after this.
            }

            @Override
            public void onActivityStarted(Activity a) {
                forEachLifeCycle(ULILifeCycle::onStart);
            }

            @Override
            public void onActivityResumed(Activity a) {
                forEachLifeCycle(ULILifeCycle::onResume);
            }

            @Override
            public void onActivityPaused(Activity a) {
                forEachLifeCycle(ULILifeCycle::onPause);
            }

            @Override
            public void onActivityStopped(Activity a) {
                forEachLifeCycle(ULILifeCycle::onStop);
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                forEachLifeCycle(ULILifeCycle::onDestroy);
            }
        });
    }

    private static void forEachLifeCycle(Consumer<ULILifeCycle> call) {
        // Modules that do not implement ULILifeCycle are skipped; ULAdvMToutiao as shown does not
        // implement it, so it gets no lifecycle calls.
        for (ULModuleBase module : new ArrayList<>(modules)) {
            if (module instanceof ULILifeCycle) {
                call.accept((ULILifeCycle) module);
            }
        }
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static String getChannelUserId() {
        return channelUserId;
    }

    /** The channel user id (openId) lasts across starts. */
    public static void setChannelUserId(String userId) {
        // The in-memory value is set first, then saved using the activity that init stored last.
        channelUserId = userId;
        ULStorageManager.setStorage(gameActivity, CHANNEL_USER_ID_KEY, userId);
    }

    /** A call of the game. Every module gets it; the first answer that is not null is returned. */
    public static String onJsonAPI(String json) {
        ULLog.i(TAG, "onJsonAPI:" + json);
        // Every module is called even after one has answered, so modules that act on a call
        // without answering still see it.
        String answer = null;
        for (ULModuleBase module : new ArrayList<>(modules)) {
            String moduleAnswer = module.onJsonAPI(json);
            if (answer == null) {
                answer = moduleAnswer;
            }
        }
        JsonObject rpcObject;
        try {
            // Parsing comes after the modules run, so malformed JSON still reaches every module;
            // only the commands below are skipped, and the first module answer is still returned.
            rpcObject = JsonObject.readFrom(json);
        } catch (Exception e) {
            ULLog.e(TAG, "onJsonAPI:json错误:" + json);
            return answer;
        }
        JsonObject data = ULTool.GetJsonValObject(rpcObject, "data", new JsonObject());
        // A missing cmd defaults to the empty string, which matches no case.
        switch (ULTool.GetJsonVal(rpcObject, "cmd", "")) {
            case "/c/userLogin":
                // The flag is written into the caller's data object itself before that object goes
                // to the eventOnUserLogin listeners.
                data.set("fromGame", true);
                ULEventDispatcher.getInstance().dispatchEventWith("eventOnUserLogin", data);
                break;
            case "/c/getChannelInfo":
                JsonObject channelInfo = new JsonObject();
                // Every module writes into the same channelInfo, so a later module overwrites keys
                // an earlier one set; the real-name flag is true if any SDK module turned it on.
                boolean supportCheckRealName = false;
                for (ULModuleBase module : modules) {
                    module.onResultChannelInfo(channelInfo);
                    supportCheckRealName |= module instanceof ULModuleBaseSdk && ((ULModuleBaseSdk) module).isSupportCheckRealName();
                }
                // Set after the loop, so it overrides any isSupportCheckRealName a module wrote.
                channelInfo.set("isSupportCheckRealName", supportCheckRealName);
                // The channel info goes back as a separate message, not as onJsonAPI's return
                // value.
                JsonRpcCall("/c/getChannelInfoResult", channelInfo);
                break;
            case "/c/showAdv":
                ULAdvManager.showAdv(data);
                break;
            default:
                break;
        }
        return answer;
    }

    public static void JsonRpcCall(String cmd, JsonObject data) {
        JsonRpcCall(cmd, data, false);
    }

    /** Sends a message to the game; with uiThread it is delivered on the main thread. */
    public static void JsonRpcCall(String cmd, JsonObject data, boolean uiThread) {
        JsonObject message = new JsonObject();
        message.set("cmd", cmd);
        message.set("data", data);
        // The text is built before any posting, so changes to data after this call do not alter a
        // queued message.
        String json = message.toString();
        ULLog.i(TAG, "JsonRpcCall:" + json);
        // Without uiThread the listener runs on the calling thread, which may be an HTTP or ad
        // callback thread; with it, the message arrives only when the main looper next runs, after
        // this method has returned.
        if (uiThread) {
            new Handler(Looper.getMainLooper()).post(() -> gameListener.onJsonRpcCall(json));
        } else {
            gameListener.onJsonRpcCall(json);
        }
    }

    /** Ends the game: disposes every module and finishes the game activity. */
    public static void exitGame() {
        ULLog.i(TAG, "exitGame");
        // Modules are disposed in list order over a copy, since exitGame can be reached from
        // inside a module call while the list is being iterated.
        for (ULModuleBase module : new ArrayList<>(modules)) {
            module.onDisposeModule();
        }
        modules.clear();
        // finish only requests the end; the destroy callbacks come later, and by then the list is
        // empty, so onDestroy reaches no module.
        gameActivity.finish();
    }
}
