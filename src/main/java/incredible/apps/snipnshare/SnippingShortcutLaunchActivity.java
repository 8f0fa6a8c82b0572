/*
 * Starts a screen capture from a launcher shortcut or another intent. onCreate fires the capture
 * request through CaptureHelper, and onActivityResult hands the reply to it and finishes. Being
 * stopped before that point also finishes the activity, so it does not linger.
 */
package incredible.apps.snipnshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import incredible.apps.snipnshare.utils.CaptureHelper;

public final class SnippingShortcutLaunchActivity extends Activity
{
    public static Intent createQuickTileIntent(Context context)
    {
        final Intent intent = new Intent(context, SnippingShortcutLaunchActivity.class);
        // NEW_TASK lets this intent be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        CaptureHelper.fireScreenCaptureIntent(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Results that CaptureHelper does not claim fall through to the default handling.
        if (!CaptureHelper.handleActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        finish();
    }

    @Override
    protected void onStop()
    {
        if (!isFinishing()) {
            finish();
        }
        super.onStop();
    }
}
