package de.solnotor.bpc.module;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class ModuleActivatorTest {

    public static class AddOnModule implements Module {
        private ModuleConfiguration configuration;
        private Bundle bundle;

        public AddOnModule(ModuleManager moduleManager) {
        }

        @Override
        public String getModuleId() {
            return "addon";
        }

        @Override
        public String getModuleName() {
            return "Add-on";
        }

        @Override
        public ModuleConfiguration getConfiguration() {
            return configuration;
        }

        @Override
        public void setConfiguration(ModuleConfiguration configuration) {
            this.configuration = configuration;
        }

        @Override
        public Bundle getModuleBundle() {
            return bundle;
        }

        @Override
        public void setModuleBundle(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public void destroy() {
        }
    }

    public static class AddOnActivator extends ModuleActivator {
        @Override
        public Class<? extends Module> getBpcModuleClass() {
            return AddOnModule.class;
        }
    }

    @Test
    void anAddOnModuleIsCreatedAndWaitsBehindTheLicenceGate() throws Exception {
        ModuleManager moduleManager = TestProgram.service(ModuleManager.class);
        AddOnActivator activator = new AddOnActivator();
        activator.start(TestProgram.start());
        try {
            assertTrue(moduleManager.getAllModules().get("addon") instanceof AddOnModule, "created through the module manager");
            assertFalse(moduleManager.getLoadedModules().containsKey("addon"), "no licence: queued, not loaded");
        } finally {
            activator.stop(TestProgram.start());
        }
    }
}
