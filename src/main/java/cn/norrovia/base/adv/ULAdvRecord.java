/*
 * Formats ad steps as a timestamp followed by parts joined with "|", and writes each line to the
 * info log.
 */
package cn.norrovia.base.adv;

import cn.norrovia.base.ULLog;
import cn.norrovia.utils.ULTool;

/**
 * The log of what the ad objects do, a line a step.
 */
public class ULAdvRecord {
    private static final ULAdvRecord instance = new ULAdvRecord();

    public static ULAdvRecord getInstance() {
        return instance;
    }

    public String getRecordFormat(String... parts) {
        // Example: parts a and b give "<time>|a|b"; a "|" inside a part is not escaped.
        return ULTool.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "|" + String.join("|", parts);
    }

    public void upDateAdvRecord(String record) {
        ULLog.i("ULAdvRecord", record);
    }
}
