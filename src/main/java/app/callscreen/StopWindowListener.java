/*
 * On any click, closes the given service's floating window and then stops that service; the
 * clicked view is not used.
 */
package app.callscreen;

import android.view.View;

import c.team.wastecat.FloatingWindowService;

/**
 * 停止悬浮窗监听器
 */
public final class StopWindowListener implements View.OnClickListener {
    public final FloatingWindowService service;

    public StopWindowListener(FloatingWindowService service) {
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        service.closeFloatingWindow();
        service.stopSelf();
    }

}
