/*
 * Receives the bind result for a ServiceConnector. On connect it unwraps the binder into the
 * connector's service field and sets the service state to SERVICE_STARTED. On disconnect it clears
 * the field.
 */
package co.peldenex.dafprofessional;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class DAFServiceConnection implements ServiceConnection {

    final ServiceConnector connector;

    DAFServiceConnection(ServiceConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.i("DAFServiceBinder", "onServiceConnected");

        // The cast only holds if the bound service returns a ServiceBinder from its binding.
        ServiceBinder binder = (ServiceBinder) service;
        connector.service = binder.getService();

        if(connector.service == null) {
            Log.e("DAFServiceBinder", "mDAFService == null");
        }

        // Runs even when getService returned null, after the error is logged.
        DAFService.setState(connector.service, DAFService.State.SERVICE_STARTED);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.i("DAFServiceBinder", "onServiceDisconnected");

        connector.service = null;
    }
}
