// Stand-in for Flutter's FlutterActivity (not served by Maven Central): an Activity that creates the
// engine stand-in and lets the subclass configure it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(new FlutterEngine(this));
    }

    /**
     * Empty here; Flutter's registers the generated plugins by default.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
