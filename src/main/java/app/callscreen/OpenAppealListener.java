/*
 * On a click, opens the main activity's phone appeal screen with the phone and remark as intent
 * extras, then closes the floating window and stops the service.
 */
package app.callscreen;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import c.team.wastecat.FloatingWindowService;
import c.team.wastecat.MainActivity;

/**
 * 打开申诉监听器
 */
public final class OpenAppealListener implements View.OnClickListener {
    public final FloatingWindowService service;
    public final String phone;
    public final String remark;

    public OpenAppealListener(FloatingWindowService service, String phone, String remark) {
        this.service = service;
        this.phone = phone;
        this.remark = remark;
    }

    @Override
    public final void onClick(View view) {
        try {
            Intent intent = new Intent(service, MainActivity.class);
            intent.setAction("c.team.wastecat.action.OPEN_PHONE_APPEAL");
            intent.putExtra("appeal_phone", phone);
            intent.putExtra("appeal_mark_content", remark);
            // A service context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity is brought to the top and
            // given this intent instead of a second instance being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            service.startActivity(intent);
            service.closeFloatingWindow();
            service.stopSelf();
        } catch (Exception e) {
            // If startActivity throws, the window close and the stopSelf after it are skipped, so
            // the window and service stay as they were.
            Log.e("FloatingWindowService", "打开号码申诉失败: " + e.getMessage());
        }

    }

}
