// Stand-in for Flutter's Android embedding (not served by Maven Central): an engine whose Dart side is
// the DartExecutor stand-in. No Dart program runs here;
// destroy() ends the executor's run.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Ignores the context; Flutter's starts a native engine here.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        DartExecutor.RUNNING.remove(dartExecutor);
    }
}
