// Stand-in for ShareSDK: one Platform object per platform name.
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    private static final Map<String, Platform> sPlatforms = new HashMap<>();

    public static synchronized Platform getPlatform(String name) {
        return sPlatforms.computeIfAbsent(name, Platform::new);
    }
}
