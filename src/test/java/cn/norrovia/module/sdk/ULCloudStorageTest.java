/*
 * Checks cloud saves against a local CloudSaveServer on port 18080. A save is gzipped JSON that
 * holds openId, userId, version and content, kept under one key built from the settings' channel
 * values and the login's openid. seed writes a server save as if another run had uploaded it, and
 * stored decodes what the SDK uploaded. The tests drive logins, restarts, dialogs and setting
 * changes to see which copy wins and what the game is told.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloudsave.CloudSaveServer;
import cn.norrovia.SdkTestBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULGzipTool;
import cn.norrovia.utils.ULUserId;

import com.eclipsesource.json.JsonObject;
import com.taptap.sdk.TapLoginHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class ULCloudStorageTest extends SdkTestBase {
    /** The server the settings name: s_sdk_cloud_storage_base_url, _secret, _id and cop_channel_id. */
    private static final String KEY = CloudSaveServer.key("1", "101", "openid_local");
    private static CloudSaveServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves the whole class, and emptyServer clears its saves before each test.
        // Requests get through only while the settings' secret matches this one.
        server = new CloudSaveServer(18080, "local-secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void emptyServer() {
        server.saves.clear();
    }

    private static void seed(String userId, int version, String content) {
        ULCloudStorageItem item = new ULCloudStorageItem();
        item.openId = "openid_local";
        item.version = version;
        item.content = content;
        item.userId = userId;
        CloudSaveServer.Save save = new CloudSaveServer.Save();
        save.version = version;
        // The item is compressed with the same ULGzipTool that stored decodes with, so the SDK
        // reads a seeded save just like one it uploaded itself.
        save.data = ULGzipTool.compress(item.toJsonString().getBytes(StandardCharsets.UTF_8));
        server.saves.put(KEY, save);
    }

    private static JsonObject stored() {
        CloudSaveServer.Save save = server.saves.get(KEY);
        // Returns null when no save exists or it has no data, so awaitStored keeps polling instead
        // of throwing.
        return save == null || save.data == null ? null
                : JsonObject.readFrom(new String(ULGzipTool.decompress(save.data), StandardCharsets.UTF_8));
    }

    private static String content(JsonObject data) {
        return data.get("data").asString();
    }

    private void awaitStored(String content, int version) {
        // Waits for both the content and the server version, since an upload can arrive after
        // other messages.
        await(() -> stored() != null && stored().get("content").asString().equals(content)
                && server.saves.get(KEY).version == version);
    }

    @Test
    public void theSaveSyncsOnLoginAndLastsWithTheOpenIdAcrossStarts() {
        start();
        // With nothing on either side, the first sync tells the game to cover its local save with
        // empty content.
        assertEquals("", content(awaitMessage("/c/coverLocalStorage", 1)));
        // immediately "1" uploads at once and answers with code 1 and the caller's userData.
        call("/c/setUserCloudStorage", "{\"data\":\"level 3\",\"immediately\":\"1\",\"userData\":\"s1\"}");
        JsonObject result = awaitMessage("/c/setUserCloudStorageResult", 1);
        assertEquals(1, result.get("code").asInt());
        assertEquals("s1", result.get("userData").asString());
        awaitStored("level 3", 1);
        // The upload records this device's user id, which lets the SDK tell a save from another
        // device apart.
        assertEquals(ULUserId.get(game.get()), stored().get("userId").asString());

        // Auto login is off for the restart, yet the channel user id is still known, and a get
        // returns the save kept on the server.
        config().set("i_sdk_common_auto_login", 0);
        restart();
        assertEquals("openid_local", NorroViaManager.getChannelUserId());
        call("/c/getUserCloudStorage", "{\"userData\":\"g1\"}");
        assertEquals("level 3", content(awaitMessage("/c/getUserCloudStorageResult", 1)));
    }

    @Test
    public void aNewerServerSaveWinsAndWaitingCallersAreAnsweredInOrderAfterTheLogin() {
        config().set("i_sdk_common_auto_login", 0);
        start();
        seed(ULUserId.get(game.get()), 5, "cloud");
        call("/c/getUserCloudStorage", "{\"userData\":\"g1\"}");
        call("/c/getUserCloudStorage", "{\"userData\":\"g2\"}");
        // Nothing is answered at once. Both requests wait, and both are answered later, g1 first.
        assertTrue(messages("/c/getUserCloudStorageResult").isEmpty());
        JsonObject second = awaitMessage("/c/getUserCloudStorageResult", 2);
        JsonObject first = messages("/c/getUserCloudStorageResult").get(0);
        assertEquals("g1", first.get("userData").asString());
        assertEquals("g2", second.get("userData").asString());
        assertEquals("cloud", content(first));
        assertEquals("cloud", content(second));
        // Server version 5 wins over the empty local save. The seeded save carries this device's
        // user id, and no coverLocalStorage message is sent.
        assertTrue(messages("/c/coverLocalStorage").isEmpty());
    }

    @Test
    public void aSaveOfAnotherDeviceAsksWhichToKeep() {
        start();
        awaitMessage("/c/coverLocalStorage", 1);
        call("/c/setUserCloudStorage", "{\"data\":\"mine\"}");
        // A save from another user id with a higher version makes the next start ask which save to
        // keep.
        seed("other-device", 7, "cloud");
        restart();
        awaitDialog("之前已有存档进度");
        // 否 keeps the local save: the game gets it back, and it is uploaded as version 8, one
        // above the server's 7.
        press("否");
        assertEquals("mine", content(awaitMessage("/c/coverLocalStorage", 1)));
        awaitStored("mine", 8);

        seed("other-device", 9, "cloud 2");
        restart();
        awaitDialog("之前已有存档进度");
        // 是 takes the server's save and covers the local save with it.
        press("是");
        assertEquals("cloud 2", content(awaitMessage("/c/coverLocalStorage", 1)));
    }

    @Test
    public void setsWaitForTheGamesLoginAndAnImmediateSetReportsTheServersAnswer() {
        start();
        awaitMessage("/c/coverLocalStorage", 1);
        // A login the game asks for restarts the sync. The set sent before that sync finishes is
        // dropped, and only a set after the second coverLocalStorage is stored.
        call("/c/userLogin", "{}");
        call("/c/setUserCloudStorage", "{\"data\":\"dropped\",\"immediately\":\"1\"}");
        awaitMessage("/c/coverLocalStorage", 2);
        call("/c/setUserCloudStorage", "{\"data\":\"kept\",\"immediately\":\"1\"}");
        assertEquals(1, awaitMessage("/c/setUserCloudStorageResult", 1).get("code").asInt());
        awaitStored("kept", 1);

        // Bumping the server's token makes the next upload be refused. The refusal is reported as
        // code 0, and the stored content stays as it was.
        server.saves.get(KEY).token++;
        call("/c/setUserCloudStorage", "{\"data\":\"refused\",\"immediately\":\"1\"}");
        assertEquals(0, awaitMessage("/c/setUserCloudStorageResult", 2).get("code").asInt());
        assertEquals("kept", stored().get("content").asString());
    }

    @Test
    public void theTimerUploadsAChangedSaveOnlyWhileSyncIsOn() throws Exception {
        start();
        awaitMessage("/c/coverLocalStorage", 1);
        call("/c/setUserCloudStorage", "{\"data\":\"t1\"}");
        // eventOnCopUpdate is the timer tick, and this first tick uploads t1 as version 1.
        ULEventDispatcher.getInstance().dispatchEventWith("eventOnCopUpdate", null);
        awaitStored("t1", 1);
        Thread.sleep(1000);

        // A second tick with nothing changed uploads nothing. After sync mode is set to 0, a
        // changed save is not uploaded either, so the server still holds t1 at version 1. The
        // sleeps give any background upload time to happen.
        ULEventDispatcher.getInstance().dispatchEventWith("eventOnCopUpdate", null);
        Thread.sleep(1000);
        config().set("i_sdk_cloud_storage_mode", 0);
        call("/c/setUserCloudStorage", "{\"data\":\"t2\"}");
        ULEventDispatcher.getInstance().dispatchEventWith("eventOnCopUpdate", null);
        Thread.sleep(1000);
        awaitStored("t1", 1);
    }

    @Test
    public void anotherAccountContinuesWithItsOwnSaveOrExitsAsTheFormer() {
        start();
        call("/c/setUserCloudStorage", "{\"data\":\"mine\",\"immediately\":\"1\"}");
        awaitStored("mine", 1);

        // A different account logs in. 继续 starts that account with its own empty save, and the
        // game's local save is covered with empty content.
        TapLoginHelper.setNextLogin("other");
        call("/c/userLogin", "{}");
        awaitDialog("新的账号");
        press("继续");
        assertEquals("", content(awaitMessage("/c/coverLocalStorage", 2)));
        call("/c/getUserCloudStorage", "{}");
        assertEquals("", content(awaitMessage("/c/getUserCloudStorageResult", 1)));

        TapLoginHelper.setNextLogin("third");
        call("/c/userLogin", "{}");
        awaitDialog("新的账号");
        // 退出 ends the game and keeps the account logged in before, openid_other, rather than
        // switching to third.
        press("退出");
        assertEquals("openid_other", NorroViaManager.getChannelUserId());
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void aServerSaveThatFailsToDecodeFailsTheSyncAndIsNotOverwritten() {
        CloudSaveServer.Save broken = new CloudSaveServer.Save();
        broken.version = 9;
        // Bytes that are not gzip make the first sync fail to decode.
        broken.data = "not gzip".getBytes(StandardCharsets.UTF_8);
        server.saves.put(KEY, broken);
        start();
        awaitMessage("/c/checkRealNameResult", 1);
        call("/c/getUserCloudStorage", "{}");
        awaitMessage("/c/getUserCloudStorageResult", 1);
        call("/c/setUserCloudStorage", "{\"data\":\"mine\",\"immediately\":\"1\"}");
        // With the sync failed, the set is refused with code 0, and the broken bytes stay on the
        // server unchanged.
        assertEquals(0, awaitMessage("/c/setUserCloudStorageResult", 1).get("code").asInt());
        assertEquals("not gzip", new String(server.saves.get(KEY).data, StandardCharsets.UTF_8));
    }

    @Test
    public void eachFailedSyncAnswersTheLocalSaveUntilTheLimitEndsFetching() {
        // An empty secret makes the first sync fail. The loop then sets a wrong secret, another
        // port, a wrong path and finally the right secret, one change after each get.
        config().set("s_sdk_cloud_storage_secret", "");
        start();
        call("/c/setUserCloudStorage", "{\"data\":\"offline\"}");
        seed(ULUserId.get(game.get()), 5, "cloud");
        String[][] failures = {{"s_sdk_cloud_storage_secret", "wrong"}, {"s_sdk_cloud_storage_base_url", "http://127.0.0.1:9"},
                {"s_sdk_cloud_storage_base_url", "http://127.0.0.1:18080/none"}, {"s_sdk_cloud_storage_secret", "local-secret"}};
        for (int i = 0; i < failures.length; i++) {
            call("/c/getUserCloudStorage", "{}");
            // Every failed sync answers with the local save, offline, instead of the server's
            // cloud save.
            assertEquals("offline", content(awaitMessage("/c/getUserCloudStorageResult", i + 1)));
            config().set(failures[i][0], failures[i][1]);
        }
        // With the settings right again, the answer is still offline: after four failed syncs,
        // fetching has stopped.
        config().set("s_sdk_cloud_storage_base_url", "http://127.0.0.1:18080");
        call("/c/getUserCloudStorage", "{}");
        assertEquals("offline", content(awaitMessage("/c/getUserCloudStorageResult", 5)));
    }
}
