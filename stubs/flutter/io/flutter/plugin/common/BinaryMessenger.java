// Stand-in for the Flutter embedding's BinaryMessenger: it joins the Dart side and the platform
// side of each channel by name, with no codec between them.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
}
