package app.callscreen;

import O0.l_2;

import android.util.Log;

import org.json.JSONObject;

/**
 * 云端号码上报回调
 */
public final class CloudReportCallback implements l_2 {

    @Override
    public final Object i(Object value) {
        // A null result means a network error. A missing code counts as -1, so only code 0 is a
        // success.
        JSONObject json = (JSONObject) value;
        if (json != null) {
            int code = json.optInt("code", -1);
            if (code == 0) Log.d("MyCallScreeningService", "云端号码上报成功");
            else Log.e("MyCallScreeningService", "云端号码上报失败，code: " + json);
        } else {
            Log.e("MyCallScreeningService", "云端号码上报失败，网络错误");
        }
        return C0.h_2.a;
    }

}
