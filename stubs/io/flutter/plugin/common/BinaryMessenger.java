// Stand-in for Flutter's BinaryMessenger (not served by Maven Central): carries a method call to the
// Dart side, without encoding it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, String method, Object arguments, MethodChannel.Result result);
}
