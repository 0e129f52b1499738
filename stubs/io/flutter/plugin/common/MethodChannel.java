// Stand-in for Flutter's MethodChannel (the Flutter engine can't be had here): a named channel on a
// BinaryMessenger, plain, with no codec.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Sends a call to the Dart side, which keeps it in the messenger's toDart list. */
    public void invokeMethod(String method, Object arguments) {
        messenger.toDart.add(new BinaryMessenger.Message(name, new MethodCall(method, arguments)));
    }
}
