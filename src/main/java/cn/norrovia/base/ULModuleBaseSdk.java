/*
 * Base for channel SDK modules. It adds the real-name flag that NorroViaManager reads for the
 * channel info, a helper that sends the real-name result to the game, a helper that ends the game
 * on a confirmed exit, and abstract pay, exit and more-game hooks.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * A channel SDK module: login, real-name check, pay and exit of one channel.
 */
public abstract class ULModuleBaseSdk extends ULModuleBase {
    public enum exitState {
        exitConfirm
    }

    public enum payState {
    }

    public enum sortLoopLevel {
    }

    /** Which module handles pay and exit when several offer it. */
    public static class ULPriority {
        private int payPriority;
        private int exitPriority;

        public void setPayPriority(int payPriority) {
            this.payPriority = payPriority;
        }

        public void setExitPriority(int exitPriority) {
            this.exitPriority = exitPriority;
        }
    }

    protected final ULPriority ulPriority = new ULPriority();
    /**
     * False until a subclass calls setSupportCheckRealName; nothing sets it back to false.
     */
    private boolean supportCheckRealName;

    protected void setSupportCheckRealName() {
        supportCheckRealName = true;
    }

    /**
     * Package-private: NorroViaManager reads it when it builds the channel info.
     */
    boolean isSupportCheckRealName() {
        return supportCheckRealName;
    }

    /** Tells the game the real-name check's result: "succ", "fail" or "skip". */
    protected void onCheckRealNameResult(String result) {
        JsonObject data = new JsonObject();
        data.set("result", result);
        // Sent on the caller's thread, because the two-argument JsonRpcCall never posts to the
        // main thread.
        NorroViaManager.JsonRpcCall("/c/checkRealNameResult", data);
    }

    /** A confirmed exit ends the game. */
    protected void exitGameResult(exitState state, JsonValue data) {
        // The module's own onExitGameResult runs first for every state; only exitConfirm then
        // disposes all modules, this one included, and finishes the activity.
        onExitGameResult(state);
        if (state == exitState.exitConfirm) {
            NorroViaManager.exitGame();
        }
    }

    public abstract String getChannelPayInfoObjKey();

    public abstract void onOpenPay(JsonValue json);

    public abstract void onPayResult(payState state);

    public abstract void onOpenMoreGame(JsonValue json);

    public abstract void onExitGame(JsonValue json);

    public abstract void onExitGameResult(exitState state);

    public abstract sortLoopLevel getSortLevel();
}
