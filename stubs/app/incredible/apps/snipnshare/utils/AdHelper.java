package incredible.apps.snipnshare.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad.
 */
public class AdHelper {

    public static void init(Context context) {
    }

    public AdHelper(Activity activity) {
    }

    public void initAdView() {
    }

    public void destroy() {
    }
}
