/*
 * Holds the SDK settings parsed from one asset; ULApplication.onCreate calls load.
 */
package cn.norrovia.base;

import android.content.Context;

import com.eclipsesource.json.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's settings: one JSON asset, read when the application starts.
 */
public class ULConfig {
    private static final String TAG = "ULConfig";
    private static final String CONFIG_ASSET = "ulsdk_config.json";
    /**
     * Starts empty, so reads before load get an object with no keys rather than null.
     */
    private static JsonObject configJsonObject = new JsonObject();

    static void load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(CONFIG_ASSET), StandardCharsets.UTF_8)) {
            configJsonObject = JsonObject.readFrom(reader);
        } catch (Exception e) {
            ULLog.e(TAG, "load " + CONFIG_ASSET + " failed:" + e);
            // A missing or malformed asset is logged and leaves an empty object, so lookups get
            // their defaults instead of failing.
            configJsonObject = new JsonObject();
        }
    }

    public static JsonObject getConfigJsonObject() {
        // Returns the shared object itself, so a caller's changes are seen by every later reader.
        return configJsonObject;
    }
}
