/*
 * A plain data holder for one cloud-storage record, which can be turned into a JSON object, a JSON
 * string or a debug string.
 */
package cn.norrovia.module.sdk;

import com.eclipsesource.json.JsonObject;

public class ULCloudStorageItem {
      public String openId;
      public int version;
      public String content;
      public String userId;
      public long uploadTime;

      /**
       * The three string fields are left out when null; version and uploadTime are always written,
       * as 0 when never set.
       */
      public JsonObject toJson() {
            JsonObject cobj = new JsonObject();
            if (openId != null) {
                  cobj.set("openId", openId);
            }
            cobj.set("version", version);
            if (content != null) {
                  cobj.set("content", content);
            }
            if (userId != null) {
                  cobj.set("userId", userId);
            }
            cobj.set("uploadTime", uploadTime);
            return cobj;
      }

      public String toJsonString() {
         // Uses toJson, so null string fields are missing from the text as well.
         return  this.toJson().toString();
      }

     @Override
     public String toString() {
           // Null fields show as 'null' inside quotes here, while toJson leaves them out.
           return "ULCloudStorageItem{" +
                   "openId='" + openId + '\'' +
                   ", version=" + version +
                   ", content='" + content + '\'' +
                   ", userId='" + userId + '\'' +
                   ", uploadTime=" + uploadTime +
                   '}';

     }
}
