/*
 * Checks three parts of the SDK core: the channel info a started game is told, the order in which
 * the event dispatcher calls its listeners, and how ULTool reads JSON values and settings.
 */
package cn.norrovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.norrovia.SdkTestBase;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NorroViaManagerTest extends SdkTestBase {
    @Test
    public void theGameLearnsWhatTheStartedModulesSupport() {
        start();
        call("/c/getChannelInfo", "{}");
        assertEquals("{\"isSupportUserCloudStorage\":true,\"isSupportCheckRealName\":true}",
                awaitMessage("/c/getChannelInfoResult", 1).toString());
    }

    @Test
    public void listenersAreCalledByPriorityThenInTheOrderAddedUntilOneStops() {
        List<String> called = new ArrayList<>();
        ULEventDispatcher dispatcher = ULEventDispatcher.getInstance();
        dispatcher.addEventListener("e", -1, event -> called.add("low:" + event.data));
        dispatcher.addEventListener("e", 5, event -> called.add("high"));
        dispatcher.addEventListener("e", -1, event -> {
            called.add("low 2");
            event.stopImmediatePropagation();
        });
        dispatcher.addEventListener("e", -1, event -> called.add("low 3"));
        dispatcher.dispatchEventWith("e", "x");
        // The priority 5 listener runs first, and equal priorities run in the order they were
        // added. "low 3" never runs because "low 2" stopped propagation.
        assertEquals(Arrays.asList("high", "low:x", "low 2"), called);
    }

    @Test
    public void settingsAndJsonValuesMayBeNumbersOrStrings() {
        JsonObject json = JsonObject.readFrom("{\"n\":7,\"s\":\" 8 \",\"bad\":\"x\",\"o\":{}}");
        assertEquals(7, ULTool.GetJsonValInt(json, "n", 0));
        assertEquals(8L, ULTool.GetJsonValLong(json, "s", 0));
        // "x" cannot be parsed as a long, so the default 3 comes back.
        assertEquals(3, ULTool.GetJsonValInt(json, "bad", 3));
        assertEquals("7", ULTool.GetJsonVal(json, "n", ""));
        assertEquals("d", ULTool.GetJsonVal(null, "n", "d"));
        // n holds a number, not an object, so the null default is returned.
        assertNull(ULTool.GetJsonValObject(json, "n", null));
        // The setting is written as the string "1" and still reads as the int 1, because the int
        // getter parses strings.
        config().set("i_sdk_cloud_storage_mode", "1");
        assertEquals(1, ULTool.getMergeJsonConfigInt("i_sdk_cloud_storage_mode", 0));
        // The same channel id is part of the cloud save key that ULCloudStorageTest builds.
        assertEquals("101", ULTool.getMergeJsonConfigString("cop_channel_id", ""));
    }
}
