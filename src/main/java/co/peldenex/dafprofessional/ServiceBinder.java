/*
 * Binder that hands the bound DAFService back to the client that bound it.
 */
package co.peldenex.dafprofessional;

import android.os.Binder;

public class ServiceBinder extends Binder {

    public ServiceBinder(DAFService service) {
        this.service = service;
    }

    final DAFService service;

    DAFService getService()
    {
        return service;
    }
}
