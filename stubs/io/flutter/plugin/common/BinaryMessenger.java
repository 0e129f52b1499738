// Stand-in for Flutter's BinaryMessenger (the Flutter engine can't be had here). Plain, no codec:
// send() plays the Dart side calling a channel, and toDart keeps what the platform sent to Dart
// with invokeMethod.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    /** One invokeMethod call from the platform to the Dart side. */
    public static final class Message {
        public final String channel;
        public final MethodCall call;

        Message(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " " + call;
        }
    }

    /** What the Dart side gets back for one call; as in Flutter, a second reply throws. */
    public static final class Reply implements MethodChannel.Result {
        public boolean done;
        public boolean notImplemented;
        public Object value;
        public String errorCode;

        private void finish() {
            if (done) throw new IllegalStateException("Reply already submitted");
            done = true;
        }

        @Override
        public void success(Object result) {
            finish();
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            // Only the code is kept; a real channel also passes the message and details to Dart.
            finish();
            errorCode = code;
        }

        @Override
        public void notImplemented() {
            finish();
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!done) return "(no reply yet)";
            if (notImplemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode : String.valueOf(value);
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<Message> toDart = new ArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** The Dart side calls method on channel; a channel with no handler answers notImplemented. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }
}
