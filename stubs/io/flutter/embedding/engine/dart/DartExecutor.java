// Stand-in for Flutter's DartExecutor (not served by Maven Central). No Dart program runs here: every
// call sent to it is kept in RECEIVED and ends the way Flutter ends a call that no Dart handler takes,
// with the result's notImplemented. RUNNING holds the executors started and not yet ended by their
// engine's destroy().
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {

    /** Every call that reached the Dart side, in order. */
    public static final List<Call> RECEIVED = new CopyOnWriteArrayList<>();

    /** Executors whose entrypoint was started and whose engine is not destroyed. */
    public static final Set<DartExecutor> RUNNING = ConcurrentHashMap.newKeySet();

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        RUNNING.add(this);
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        RECEIVED.add(new Call(channel, method, arguments));
        if (result != null) {
            result.notImplemented();
        }
    }

    public static class DartEntrypoint {
        /**
         * Carries no bundle path or function name, unlike Flutter's.
         */
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }

    /** One call as Dart received it. */
    public static final class Call {
        public final String channel;
        public final String method;
        public final Object arguments;

        Call(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }
}
