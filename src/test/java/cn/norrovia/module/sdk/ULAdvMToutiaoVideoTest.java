/*
 * Drives rewarded-video ads through the showAdv command. For each show it checks the sound and
 * result messages the game gets, plus two dispatcher events: one that carries each failure text,
 * and one that carries the eCPM reported after a show. GMRewardAd's static fields script the next
 * load error, how the next show goes, and the eCPM. idleFor on the main looper moves the reload
 * timers forward.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.norrovia.SdkTestBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.events.ULEventDispatcher;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd;
import com.eclipsesource.json.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ULAdvMToutiaoVideoTest extends SdkTestBase {
    /**
     * These lists collect event data and are fresh for each test, because JUnit builds a new
     * instance per test.
     */
    private final List<Object> failEvents = new ArrayList<>();
    private final List<Object> ecpmEvents = new ArrayList<>();
    /**
     * Marks how far into the game's messages show has already read, so each show returns only its
     * own output.
     */
    private int seen;

    @Before
    public void startTheGame() {
        // Set before start, so the ad that loads at start already carries this eCPM.
        GMRewardAd.ecpm = "120";
        start();
        listen();
    }

    private void listen() {
        // Both listeners use priority 0. Tests that start the game again or re-init the SDK call
        // listen once more.
        ULEventDispatcher.getInstance().addEventListener("eventShowToutiaoAdvCallBack", 0, event -> failEvents.add(event.data));
        ULEventDispatcher.getInstance().addEventListener("eventOnOceanEngineApiVideoEcpmReport", 0, event -> ecpmEvents.add(event.data));
    }

    /** Shows a video for userData and returns what the game got since the last show: cmd, or result:msg. */
    private List<String> show(String userData) {
        call("/c/showAdv", "{\"advType\":\"video\",\"userData\":\"" + userData + "\"}");
        // One idle delivers the callbacks the show posted to the main thread, before the messages
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<>();
        // Only showAdvResult messages and cmds that contain Sound are kept. The userData check
        // proves each result belongs to this show.
        for (String message : game.get().messages.subList(seen, game.get().messages.size())) {
            JsonObject json = JsonObject.readFrom(message);
            JsonObject data = json.get("data").asObject();
            if (json.get("cmd").asString().equals("/c/showAdvResult")) {
                assertEquals(userData, data.get("userData").asString());
                got.add(data.get("result").asString() + ":" + data.get("msg").asString());
            } else if (json.get("cmd").asString().contains("Sound")) {
                got.add(json.get("cmd").asString());
            }
        }
        seen = game.get().messages.size();
        return got;
    }

    @Test
    public void aFullViewRewardsAndTheNextAdLoads() {
        assertEquals(Arrays.asList("/c/pauseSound", "show:展示广告成功", "success:展示广告成功", "/c/resumeSound", "close:"), show("u1"));
        // There is exactly one eCPM event so far, and it is the string set in GMRewardAd.ecpm.
        assertEquals(Arrays.asList("120"), ecpmEvents);

        GMRewardAd.nextShow = "click";
        // With an eCPM of -1 the second show adds no eCPM event, as the size check below shows. A
        // click result appears exactly once, and the reward still succeeds.
        GMRewardAd.ecpm = "-1";
        List<String> second = show("u2");
        assertEquals(1, second.stream().filter(result -> result.startsWith("click:")).count());
        assertTrue(second.contains("success:展示广告成功"));
        assertEquals(1, ecpmEvents.size());
    }

    @Test
    public void aVideoClosedEarlyFailsAndOneThatCannotPlayIsSkippedAndLoadedAgain() {
        GMRewardAd.nextShow = "closeEarly";
        assertEquals(Arrays.asList("/c/pauseSound", "show:展示广告成功", "fail:" + ULAdvManager.ADV_VIDEO_PLAY_FAIL_MSG,
                "/c/resumeSound", "close:"), show("u1"));

        GMRewardAd.nextShow = "showFail";
        // A show that fails at once sends resumeSound with no pauseSound, and skips with the error
        // code and text.
        assertEquals(Arrays.asList("/c/resumeSound", "skip:4001:show failed"), show("u2"));
        // After the failed show no ad is loaded until the reload timer fires. Ten seconds of
        // idling then lets the reload finish.
        assertEquals(Arrays.asList("skip:" + "adv not loaded"), show("u3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        GMRewardAd.nextShow = "videoError";
        // A play error still pauses and resumes the sound, but it ends in skip instead of success
        // and close.
        assertEquals(Arrays.asList("/c/pauseSound", "show:展示广告成功", "/c/resumeSound", "skip:play error"), show("u4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Five messages mean a full view: pause, show, success, resume and close.
        assertEquals(5, show("u5").size());
        // The failure events carry the same texts as the skip results, in the same order.
        assertEquals(Arrays.asList("4001:show failed", "adv not loaded", "play error"), failEvents);
    }

    @Test
    public void aFailedLoadIsReportedAndLoadedAgainLaterAndLaterAfterEachFailure() {
        // Exits first, so a fresh start makes its first load fail with the scripted error.
        NorroViaManager.exitGame();
        GMRewardAd.nextLoadError = new AdError(3001, "no fill");
        start();
        listen();
        seen = 0;
        assertEquals(Arrays.asList("skip:3001:no fill"), show("u1"));
        GMRewardAd.nextLoadError = new AdError(3002, "timeout");
        // Within 20 seconds the reload has run and failed with 3002. The load after that does not
        // happen at 29 more seconds, only at 30, so each failure lengthens the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(Arrays.asList("skip:3002:timeout"), show("u2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(Arrays.asList("skip:3002:timeout"), show("u3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, show("u4").size());
    }

    @Test
    public void anAdStillLoadingOrNotReadyIsSkipped() {
        List<String> got = new ArrayList<>();
        // The re-init sends messages to got instead of to the activity, and starts a new load, so
        // u1 is skipped while that load runs.
        NorroViaManager.init(game.get(), got::add);
        listen();
        call("/c/showAdv", "{\"userData\":\"u1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // u2 gives no result before the check, while u3, sent right after it, is skipped as not
        // ready.
        call("/c/showAdv", "{\"userData\":\"u2\"}");
        call("/c/showAdv", "{\"userData\":\"u3\"}");
        got.removeIf(message -> !message.contains("/c/showAdvResult"));
        assertEquals(Arrays.asList("{\"cmd\":\"/c/showAdvResult\",\"data\":{\"result\":\"skip\",\"msg\":\"adv is loading\","
                        + "\"advKey\":\"ULAdvMToutiaoVideo_900000001\",\"userData\":\"u1\"}}",
                "{\"cmd\":\"/c/showAdvResult\",\"data\":{\"result\":\"skip\",\"msg\":\"adv not ready\","
                        + "\"advKey\":\"ULAdvMToutiaoVideo_900000001\",\"userData\":\"u3\"}}"), got);
        // The failure event for u3 carries a different text from its skip result.
        assertEquals(Arrays.asList("adv is loading", "广告未加载就绪"), failEvents);
    }

    @Test
    public void aDisposedAdShowsNothing() {
        call("/c/showAdv", "{\"userData\":\"u1\"}");
        // Exiting before the main looper runs disposes of the ad, so the show's queued callbacks
        // send the game nothing.
        NorroViaManager.exitGame();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages("/c/showAdvResult").isEmpty());
    }
}
