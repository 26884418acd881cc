/*
 * Restarts the radio foreground service from values saved in the "rutapro_security_radio"
 * preferences whenever this receiver gets a broadcast. It needs a non-empty API base, token and
 * worker id, and a route of "vecinal" or "security"; otherwise it does nothing. The extras use the
 * same keys that MainActivity sends.
 */
package cl.daltato.worker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class RadioBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("rutapro_security_radio",
            Context.MODE_PRIVATE);
        String apiBase = prefs.getString("radio_api_base", "");
        String token = prefs.getString("radio_token", "");
        String workerId = prefs.getString("radio_worker_id", "");
        String route = prefs.getString("radio_route", "");
        if (apiBase == null || apiBase.isEmpty() || token == null || token.isEmpty() ||
            workerId == null || workerId.isEmpty()) {
            return;
        }
        if (!"vecinal".equals(route) && !"security".equals(route)) return;
        Intent radio = new Intent(context, RadioForegroundService.class)
            .setAction("cl.daltato.worker.RADIO_START")
            .putExtra("radio_api_base", apiBase)
            .putExtra("radio_token", token)
            .putExtra("radio_worker_id", workerId)
            .putExtra("radio_worker_name", prefs.getString("radio_worker_name", "Vecino"))
            .putExtra("radio_route", route)
            .putExtra("radio_group_key", prefs.getString("radio_group_key", ""));
        // A refused start, for example when the system does not allow a foreground start at that
        // moment, is swallowed, so nothing is retried.
        try {
            context.startForegroundService(radio);
        } catch (Exception ignored) {
        }
    }
}
