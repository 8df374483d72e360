/*
 * Broadcast receiver that, for a non-null intent, only reads its extras bundle and discards the
 * result.
 */
package life.axis.axisblinds.otaServer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExternalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent!=null)
        {
            intent.getExtras();
        }
    }
}
