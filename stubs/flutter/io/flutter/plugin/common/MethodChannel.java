// Stand-in for the Flutter embedding's MethodChannel. invokeMethod plays the Dart side of the app:
// the call reaches the handler set on a channel of the same messenger and name, or comes back
// notImplemented when none is set.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments, Result result) {
        MethodCallHandler handler = messenger.handlers.get(name);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
