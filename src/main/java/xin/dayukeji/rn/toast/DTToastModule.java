/*
 * Exposes Android toasts to React Native JS under the name DTToastModule. getConstants hands JS
 * the two platform duration values as SHORT and LONG, and show builds a toast from the app context
 * with the message and whichever duration JS passes back.
 */
package xin.dayukeji.rn.toast;

import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows Android toasts for JS. duration is SHORT or LONG.
 */
public class DTToastModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "DTToastModule";

    public DTToastModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("SHORT", Toast.LENGTH_SHORT);
        constants.put("LONG", Toast.LENGTH_LONG);
        return constants;
    }

    @ReactMethod
    public void show(String message, int duration) {
        // The duration int reaches Toast.makeText as given, so JS is expected to pass one of the
        // exported constants; the toast is shown from the application context, not an activity.
        Toast.makeText(getReactApplicationContext(), message, duration).show();
    }
}
