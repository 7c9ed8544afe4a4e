/*
 * Checks the TapTap login and anti-addiction flow. AntiAddictionUIKit.told records, in order, each
 * init, startup, enterGame, leaveGame and exit the SDK sends. nextStartupCode scripts the startup
 * answer, and TapLoginHelper.setNextLogin scripts how the login ends. The tests read the
 * checkRealNameResult messages, the dialogs and their buttons, the latest toast, and whether the
 * activity finishes.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.norrovia.SdkTestBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonObject;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.tds.tapdb.sdk.TapDB;
import com.taptap.sdk.TapLoginHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ULTaptapTest extends SdkTestBase {
    /**
     * These are the calls of a login that passes the check: init, startup with the union id, then
     * enterGame.
     */
    private static final List<String> PASSED = Arrays.asList("init:local-client-id", "startup:unionid_local", "enterGame");

    @Before
    public void newProcess() throws Exception {
        // isCheckRealName is static and outlives each test, so it is cleared by reflection before
        // every test.
        java.lang.reflect.Field checked = ULTaptap.class.getDeclaredField("isCheckRealName");
        checked.setAccessible(true);
        checked.set(null, false);
    }

    private List<String> checkResults() {
        List<String> results = new ArrayList<>();
        // The results come in the order they were sent, for example fail then succ.
        messages("/c/checkRealNameResult").forEach(data -> results.add(data.get("result").asString()));
        return results;
    }

    @Test
    public void autoLoginAtStartPassesTheCheckAndReportsPlayTimeAfterIt() {
        // The first startup answers 9002. After the dialog's 确定, the next startup uses the code
        // reset in SdkTestBase and passes.
        AntiAddictionUIKit.nextStartupCode = 9002;
        start();
        List<JsonObject> logins = new ArrayList<>();
        ULEventDispatcher.getInstance().addEventListener("eventOnUserLoginCallback", -1, event -> logins.add((JsonObject) event.data));
        assertEquals(Arrays.asList("init:local-client-id", "startup:unionid_local"), AntiAddictionUIKit.told);
        // Pausing and resuming before the check passes must not send enterGame or leaveGame.
        game.pause().stop().restart().resume();
        assertEquals("no play time before a passed check", 2, AntiAddictionUIKit.told.size());

        awaitDialog("实名认证");
        press("确定");
        assertEquals(Arrays.asList("fail", "succ"), checkResults());
        assertEquals("openid_local", NorroViaManager.getChannelUserId());
        assertEquals("openid_local", TapDB.user);
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        // The auto login is reported only through eventOnUserLoginCallback, and no userLoginResult
        // goes to the game.
        assertEquals(1, logins.size());
        assertEquals(1, logins.get(0).get("code").asInt());
        assertEquals("{\"mgid\":\"10001\",\"channel\":\"taptap\",\"openId\":\"openid_local\"}", logins.get(0).get("loginData").toString());
        assertTrue(messages("/c/userLoginResult").isEmpty());

        game.pause().stop().restart().resume();
        NorroViaManager.exitGame();
        // After the passed check the calls are: startup, enterGame, leaveGame on pause, enterGame
        // on resume, and leaveGame on exit.
        assertEquals(Arrays.asList("startup:unionid_local", "enterGame", "leaveGame", "enterGame", "leaveGame"),
                AntiAddictionUIKit.told.subList(2, 7));
    }

    @Test
    public void withAutoLoginOffTheGamesLoginGetsItsResult() {
        config().set("i_sdk_common_auto_login", 0);
        start();
        // With auto login off, startup waits for the game's login, so only init has been sent.
        assertEquals(Arrays.asList("init:local-client-id"), AntiAddictionUIKit.told);

        call("/c/userLogin", "{\"userData\":\"u7\"}");
        JsonObject result = awaitMessage("/c/userLoginResult", 1);
        assertEquals(1, result.get("code").asInt());
        assertEquals("u7", result.get("userData").asString());
        assertEquals("openid_local", result.get("loginData").asObject().get("openId").asString());
        assertEquals(PASSED, AntiAddictionUIKit.told);
    }

    @Test
    public void aCancelledOrFailedLoginAsksToLogInAgainOrExit() {
        TapLoginHelper.setNextLogin("cancel");
        start();
        awaitDialog("登录不可取消");
        // 重新登录 logs in again, and this time the check passes.
        press("重新登录");
        assertEquals(Arrays.asList("succ"), checkResults());

        TapLoginHelper.setNextLogin("error");
        call("/c/userLogin", "{}");
        awaitDialog("登录失败");
        // After a failed login, 继续 logs in again and the check passes once more.
        press("继续");
        assertEquals(Arrays.asList("succ", "succ"), checkResults());

        TapLoginHelper.setNextLogin("cancel");
        call("/c/userLogin", "{}");
        awaitDialog("登录不可取消");
        // 退出 reports fail, finishes the activity, and leaves leaveGame as the last call sent.
        press("退出");
        assertEquals(Arrays.asList("succ", "succ", "fail"), checkResults());
        assertTrue(game.get().isFinishing());
        assertEquals("leaveGame", AntiAddictionUIKit.told.get(AntiAddictionUIKit.told.size() - 1));
    }

    @Test
    public void aMinorIsAskedAgainUntilTheCheckPasses() {
        AntiAddictionUIKit.nextStartupCode = 1030;
        start();
        awaitDialog("未成年");
        // nextStartupCode is set again before 确定, so the second startup also answers 1030 and
        // shows the dialog again. The third startup passes.
        AntiAddictionUIKit.nextStartupCode = 1030;
        press("确定");
        awaitDialog("未成年");
        press("确定");
        assertEquals(Arrays.asList("fail", "fail", "succ"), checkResults());
    }

    @Test
    public void atTheTimeLimitTheGameEnds() {
        AntiAddictionUIKit.nextStartupCode = 1050;
        start();
        awaitDialog("游戏时长已达上限");
        // The time-limit dialog shows without exit being sent, and only 确定 ends the game.
        assertFalse(AntiAddictionUIKit.told.contains("exit"));
        press("确定");
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void loggingOutStopsPlayTimeAndEndsTheGame() {
        start();
        AntiAddictionUIKit.nextStartupCode = 1000;
        // With startup answering 1000, the game's login ends in the time-limit dialog, a logout
        // toast, and exit as the last call sent.
        call("/c/userLogin", "{}");
        awaitDialog("游戏时长已达上限");
        assertEquals("退出账号", ShadowToast.getTextOfLatestToast());
        assertEquals("exit", AntiAddictionUIKit.told.get(AntiAddictionUIKit.told.size() - 1));
        game.pause().stop().restart().resume();
        // Pausing and resuming after exit sends nothing more.
        assertEquals("exit", AntiAddictionUIKit.told.get(AntiAddictionUIKit.told.size() - 1));
        press("确定");
        assertTrue(game.get().isFinishing());
        // The only check result is the success of the first auto login.
        assertEquals(Arrays.asList("succ"), checkResults());
    }
}
