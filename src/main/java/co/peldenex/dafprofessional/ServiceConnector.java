/*
 * Binds and unbinds DAFService for a context. The bound flag makes repeated bind or unbind calls
 * log and return. The connected service arrives later in the public service field, set by
 * DAFServiceConnection, and is null until then or after a disconnect.
 */
package co.peldenex.dafprofessional;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

class ServiceConnector {
    public DAFService service;
    /**
     * True only after bindService has returned true, and until unbind is called.
     */
    private boolean bound = false;
    private final ServiceConnection connection = new DAFServiceConnection(this);

    public void bind(Context context) {
        Log.i("DAFServiceBinder", "bindService");
        if(!bound) {
            Intent intent = new Intent(context, DAFService.class);
            // The flag stays false when binding is refused, so a later bind tries again.
            if(context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                bound = true;
            } else {
                Log.e("DAFServiceBinder", "bindService : failed to bind");
            }
        } else {
            Log.i("DAFServiceBinder", "bindService : already bound");
        }
    }

    public void unbind(Context context) {
        Log.i("DAFServiceBinder", "unbindService");
        if(bound) {
            // Must use the same connection object that was passed to bindService.
            context.unbindService(connection);
            bound = false;
        } else {
            Log.i("DAFServiceBinder", "bindService : already unbound");
        }
    }
}
