/*
 * Receives the Flutter side's single reply to a method call and then destroys the FlutterEngine it
 * was given. Each of success, error and notImplemented logs a line and then calls
 * engine.destroy(). So one instance serves one call, and the engine cannot be used once any reply
 * has arrived.
 */
package app.callscreen;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Flutter 端数据传输器：Flutter 端答复后销毁发送用的引擎
 */
public final class FlutterEventSink implements MethodChannel.Result {

    private final FlutterEngine engine;

    public FlutterEventSink(FlutterEngine engine) {
        this.engine = engine;
    }

    /**
     * 数据传输失败
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     */
    @Override
    public final void error(String errorCode, String errorMessage, Object errorDetails) {
        // Only errorMessage is logged; errorCode and errorDetails are dropped.
        Log.e("MyCallScreeningService", "数据传输失败：" + errorMessage);
        engine.destroy();
    }

    /**
     * 数据传输成功
     */
    @Override
    public final void success(Object value) {
        Log.d("MyCallScreeningService", "数据传输成功");
        engine.destroy();
    }

    /**
     * Flutter 端未实现 storeCall 方法
     */
    @Override
    public final void notImplemented() {
        Log.e("MyCallScreeningService", "Flutter 端未实现 storeCall 方法");
        engine.destroy();
    }

}
