// Stand-in for Flutter's BinaryMessenger, plain and in memory: channels register their handlers
// by name, the Dart side delivers calls to them through send(), and calls the app makes to Dart
// go to the listener that the Dart side sets (kept until it is set, as Dart's channel buffers do).
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Flutter's BinaryMessenger is an interface that carries encoded ByteBuffer messages, while this
 * class hands MethodCall objects over as they are, with no encoding.
 */
public class BinaryMessenger {
    /** What the Dart side answers to calls that the app makes to it. */
    public interface DartListener {
        void onCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;
    private final List<Consumer<DartListener>> waiting = new ArrayList<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Dart to the app: delivers the call to the channel's handler; a throw is an error reply. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), e.toString());
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
        waiting.forEach(call -> call.accept(listener));
        waiting.clear();
    }

    void toDart(String channel, MethodCall call, MethodChannel.Result result) {
        if (dartListener != null) {
            dartListener.onCall(channel, call, result);
        } else {
            waiting.add(listener -> listener.onCall(channel, call, result));
        }
    }
}
