/*
 * Logs the result of one cloud report reply. A null JSON is logged as a network error, code 0 as
 * success, and any other code as failure with the whole JSON in the message.
 */
package app.callscreen;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * 云端号码上报回调
 */
public final class CloudReportCallback implements Function1<JSONObject, Unit> {

    @Override
    public final Unit invoke(JSONObject json) {
        if (json != null) {
            // A reply without a code field reads as -1 and so is logged as a failure.
            int code = json.optInt("code", -1);
            if (code == 0) Log.d("MyCallScreeningService", "云端号码上报成功");
            else Log.e("MyCallScreeningService", "云端号码上报失败，code: " + json);
        } else {
            Log.e("MyCallScreeningService", "云端号码上报失败，网络错误");
        }
        return Unit.INSTANCE;
    }

}
