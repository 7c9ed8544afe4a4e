/*
 * Parses a JSON string into a ULCloudStorageItem, filling in defaults for missing fields. The
 * default userId comes from the current game activity, so that id is looked up before parsing.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.ULUserId;

import com.eclipsesource.json.JsonObject;

public class ULCloudStorageTool {
    private static final String TAG =ULCloudStorageTool.class.getSimpleName();
    public static ULCloudStorageItem stringToCloudStorageItem(String cloudContent) {
        ULCloudStorageItem cloudStorageItem=new ULCloudStorageItem();
        // Looked up even when parsing then fails, in which case it is not used.
        String defaultUserId=ULUserId.get(NorroViaManager.getGameActivity());
        ULLog.i(TAG,"StringToCloudStorageItem:defaultUserId:"+defaultUserId);
        ULLog.i(TAG,"StringToCloudStorageItem:jsonStr:"+cloudContent);
        try {
            JsonObject cobj=JsonObject.readFrom(cloudContent);
            String openId =ULTool.GetJsonVal(cobj,"openId","");
            int version =ULTool.GetJsonValInt(cobj,"version",0);
            String content  =ULTool.GetJsonVal(cobj,"content","");
            // Only userId falls back to the device user id; the other fields fall back to an empty
            // string or 0. For example, {"version":2} gives openId "", version 2, content "", the
            // device userId and uploadTime 0.
            String userId  =ULTool.GetJsonVal(cobj,"userId",defaultUserId);
            long uploadTime =ULTool.GetJsonValLong(cobj,"uploadTime",0);
            ULLog.i(TAG,"StringToCloudStorageItem:userId:"+userId);
            cloudStorageItem.openId=openId;
            cloudStorageItem.version=version;
            cloudStorageItem.content=content;
            cloudStorageItem.userId=userId;
            cloudStorageItem.uploadTime=uploadTime;
        } catch (Exception e) {
            // If reading or parsing throws, every field is reset, userId included, which becomes
            // "" rather than the device id; the method always returns an item and never throws.
            cloudStorageItem.openId="";
            cloudStorageItem.version=0;
            cloudStorageItem.content="";
            cloudStorageItem.userId="";
            cloudStorageItem.uploadTime=0;
        }
        return cloudStorageItem;
    }

}
