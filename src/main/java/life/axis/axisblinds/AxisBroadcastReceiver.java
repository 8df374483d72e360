/*
 * A broadcast receiver that only logs each intent it receives and that intent's action, with no
 * other effect.
 */
package life.axis.axisblinds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AxisBroadcastReceiver extends BroadcastReceiver {

    public AxisBroadcastReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DEBUG", "hello");
        Log.d("DEBUG", "intent:" + intent + " action:" + intent.getAction());
        intent.getAction();
    }
}
