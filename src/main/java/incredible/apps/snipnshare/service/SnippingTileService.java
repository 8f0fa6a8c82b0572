/*
 * Quick Settings tile that always shows as active. Tapping it opens SnippingShortcutLaunchActivity
 * through the intent built by createQuickTileIntent.
 */
package incredible.apps.snipnshare.service;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import incredible.apps.snipnshare.SnippingShortcutLaunchActivity;

/**
 * Handles when the user click the tile
 */
public final class SnippingTileService extends TileService {

    public void onCreate() {
        super.onCreate();
    }

    public void onTileAdded() {
    }

    public void onTileRemoved() {
    }

    public void onStartListening() {
        Tile tile = this.getQsTile();
        // The tile always shows as on.
        tile.setState(Tile.STATE_ACTIVE);
        tile.updateTile();
    }

    public void onStopListening() {
    }

    public void onClick() {
        this.startActivity(SnippingShortcutLaunchActivity.createQuickTileIntent(this));
    }
}
