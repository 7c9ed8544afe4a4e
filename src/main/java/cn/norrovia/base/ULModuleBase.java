/*
 * The calls every SDK module must implement; NorroViaManager makes them in the order of its module
 * list.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

/**
 * A module of the SDK. NorroViaManager creates it, calls onInitModule at start, hands it every JSON API call of
 * the game, lets it fill the channel info and disposes it when the game ends.
 */
public abstract class ULModuleBase {
    public abstract void onInitModule();

    public abstract void onDisposeModule();

    public abstract String onJsonRpcCall(String json);

    /**
     * A null return means no answer; NorroViaManager returns the first non-null one.
     */
    public abstract String onJsonAPI(String json);

    /**
     * NorroViaManager ignores the returned object and reads only the object it passed in, so
     * modules must write into that argument.
     */
    public abstract JsonObject onResultChannelInfo(JsonObject channelInfoJson);
}
