/*
 * Declares an Android activity that hosts Flutter content, inheriting all behavior from
 * FlutterActivity without overrides.
 */
package bf.sunna.awkaat

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}
