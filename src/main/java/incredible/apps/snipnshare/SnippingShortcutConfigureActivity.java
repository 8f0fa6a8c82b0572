package incredible.apps.snipnshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Legacy launcher shortcut setup: it returns the shortcut's name, icon and target intent as its
 * result, then closes without showing any UI.
 */
public final class SnippingShortcutConfigureActivity extends Activity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //create the intent to be used from the shortcut
        final Intent shortcutIntent = new Intent(this, SnippingShortcutLaunchActivity.class);

        //create the icon to be used from the shortcut
        final Intent.ShortcutIconResource iconResource =
                Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher);

        //create the shortcut intent
        final Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.shortcut_name));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // The result must be set before finish, or the launcher receives no shortcut.
        setResult(RESULT_OK, intent);

        finish();
    }
}
