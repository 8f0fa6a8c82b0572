package incredible.apps.snipnshare.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import incredible.apps.snipnshare.service.SnippingService;

/**
 * Asks the user for screen capture and hands an allowed result on to SnippingService.
 */
public final class CaptureHelper {
    private static final int CREATE_SCREEN_CAPTURE = 4242;

    public static void fireScreenCaptureIntent(Activity activity) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), CREATE_SCREEN_CAPTURE);
    }

    /**
     * Returns false for results of other requests. A refused capture starts nothing.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != CREATE_SCREEN_CAPTURE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            activity.startService(SnippingService.newIntent(activity, resultCode, data));
        }
        return true;
    }
}
