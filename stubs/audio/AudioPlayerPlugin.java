// Stand-in for the audio-player Flutter plugin (a pub package, not served by Maven Central): only the
// channel through which its log lines go to Flutter.
package audio;

import io.flutter.plugin.common.MethodChannel;

public final class AudioPlayerPlugin {
    public final MethodChannel channel;

    public AudioPlayerPlugin(MethodChannel channel) {
        this.channel = channel;
    }
}
