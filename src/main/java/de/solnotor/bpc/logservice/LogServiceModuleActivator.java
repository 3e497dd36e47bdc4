package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.module.ModuleActivator;

/**
 * Brings the add-on module {@link LogServiceModule} into the module manager. Being an add-on, it
 * stays queued there until a licence is set.
 */
public class LogServiceModuleActivator extends ModuleActivator {

    @Override
    public Class<? extends Module> getBpcModuleClass() {
        // The module manager builds the class returned here; returning another class changes which
        // module this bundle brings in.
        return LogServiceModule.class;
    }
}
