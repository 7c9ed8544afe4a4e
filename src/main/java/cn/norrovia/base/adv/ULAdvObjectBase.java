/*
 * Base of one ad: it holds the ad's id, type and key, its load state, and the show data of the
 * current showing. Subclasses implement loadAdv and showAdv. preLoadAdv keeps loads from
 * overlapping, and reLoadAdv schedules a retry that waits longer as the ULAdvManager failure count
 * grows. The statistic helpers write one line to ULAdvRecord for each step. It also extends
 * ULModuleBase, so it carries the module calls.
 */
package cn.norrovia.base.adv;

import android.os.Handler;
import android.os.Looper;

import cn.norrovia.base.ULModuleBase;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * One ad of an ad network. preLoadState: 1 = cached, 2 = loading, 3 = not loaded or failed.
 */
public abstract class ULAdvObjectBase extends ULModuleBase {
    /**
     * Base retry delay, which reLoadAdv multiplies by the failure count plus one.
     */
    private static final long RELOAD_DELAY_MS = 10 * 1000;

    private final String advId;
    final String advType;
    private final String advKey;
    private String statisticsAdvertiser = "";
    /**
     * Written into each statistic line as true or false.
     */
    private boolean opened;
    private JsonObject showData;

    protected boolean initState;
    protected boolean isInit;
    /**
     * Starts at 3, so the first preLoadAdv loads at once.
     */
    protected int preLoadState = 3;
    protected String onLoadFailMsg = "adv not loaded";

    public ULAdvObjectBase(String advId, String advType, String advKey) {
        this.advId = advId;
        this.advType = advType;
        this.advKey = advKey;
    }

    protected void setStatisticsAdvertiser(String advertiser) {
        statisticsAdvertiser = advertiser;
    }

    public String getArg() {
        return advId;
    }

    public String getAdvKey() {
        return advKey;
    }

    protected void setPreLoadState(int state) {
        preLoadState = state;
    }

    /** Starts a load unless one is under way. */
    protected void preLoadAdv() {
        // Only state 2 blocks. loadAdv must later set 1 or 3; if it never does, every later call
        // returns here.
        if (preLoadState == 2) {
            return;
        }
        // Set before loadAdv, not after, so that a loadAdv which finishes at once and sets 1 or 3
        // is not overwritten with 2.
        setPreLoadState(2);
        loadAdv();
    }

    /** Loads again later: the more loads of this ad failed, the later. */
    protected void reLoadAdv() {
        // Example: with 2 recorded failures the wait is 10000 × 3 = 30000 ms. The count is read
        // now, not when the retry runs.
        long delay = RELOAD_DELAY_MS * (ULAdvManager.getAdvFailCount(advKey) + 1);
        // Posted to the main looper, so the retry runs there from any calling thread and still
        // goes through preLoadAdv's check for a load in progress.
        new Handler(Looper.getMainLooper()).postDelayed(this::preLoadAdv, delay);
    }

    protected void setOpened(boolean opened) {
        this.opened = opened;
    }

    protected void setShowData(JsonObject showData) {
        this.showData = showData;
    }

    protected JsonObject getShowData() {
        return showData;
    }

    protected void dispatchFailMsgToMc(String event, String msg) {
        ULEventDispatcher.getInstance().dispatchEventWith(event, msg);
    }

    protected void advSkip(JsonObject showData, String msg) {
        // Unlike the skip from ULAdvManager.showAdv, this one carries this ad's key.
        ULAdvManager.sendAdvResult("skip", advKey, msg, showData);
    }

    protected void statisticVideoPlayStart() {
        statistic("videoPlayStart");
    }

    protected void statisticVideoPlayComplete() {
        statistic("videoPlayComplete");
    }

    private void statistic(String step) {
        // After the timestamp that ULAdvRecord adds, the fields are advertiser, step, advKey and
        // opened.
        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(statisticsAdvertiser, step, advKey, String.valueOf(opened)));
    }

    protected abstract void loadAdv();

    protected abstract void receiveSetVersion();

    public abstract void closeAdv(JsonValue params);

    public abstract void receiveInitState(boolean initState);

    public abstract String getMainClassName();

    protected abstract void receiveMainActivityCreate();

    public abstract void showAdv(JsonObject json);

    protected abstract void initAdv();
}
