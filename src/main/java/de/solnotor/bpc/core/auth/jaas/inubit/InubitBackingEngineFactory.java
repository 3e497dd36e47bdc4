package de.solnotor.bpc.core.auth.jaas.inubit;

import java.util.Map;

import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;

/**
 * Builds the engine of the "inubit" JAAS realm (the remote identity server).
 */
public class InubitBackingEngineFactory implements BackingEngineFactory {

    @Override
    public String getModuleClass() {
        // Karaf matches this factory to a realm by its login module class name, so this must name
        // InubitLoginModule.
        return InubitLoginModule.class.getName();
    }

    @Override
    public BackingEngine build(Map<String, ?> options) {
        // The options are those of the realm's login module.
        return new InubitBackingEngine(options);
    }
}
