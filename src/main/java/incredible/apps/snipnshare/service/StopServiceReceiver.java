/*
 * Target of the running notification's tap in SnippingService. It stops that service and
 * broadcasts to show the floating button again, as onEnd does.
 */
package incredible.apps.snipnshare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, SnippingService.class));
        context.sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_VISIBLE").setPackage(context.getPackageName()));
    }
}
