package jp.co.lorneto.cropro;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The setting that points the SDK at the stand-in server: Config.load gives Config.testConfig. */
@Implements(Config.class)
public class ShadowCroProConfig {
    @Implementation
    protected static Config load(Context context) {
        return Config.testConfig(context);
    }
}
