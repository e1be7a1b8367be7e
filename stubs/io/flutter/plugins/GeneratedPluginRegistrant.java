// Stand-in for the file the Flutter tool generates from pubspec.yaml: no pub plug-ins are registered here.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
