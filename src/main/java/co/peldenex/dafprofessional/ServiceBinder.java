package co.peldenex.dafprofessional;

import android.os.Binder;

/**
 * Local binder that hands clients the DAFService instance itself. It is usable only in the same
 * process.
 */
public class ServiceBinder extends Binder {

    public ServiceBinder(DAFService DAFService) {
        this.service = DAFService;
    }

    final DAFService service;

    DAFService getService()
    {
        return service;
    }
}
