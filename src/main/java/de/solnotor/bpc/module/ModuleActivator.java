/*
 * Serves as the OSGi activator base for a bundle that provides one Module, whose class the
 * subclass names through getBpcModuleClass. start opens a tracker on the ModuleManager service;
 * when a manager appears, the module is built by reflection, its bundle's managed indices are
 * prepared, and the manager loads it. When the manager goes away, or stop closes the tracker, the
 * module is unloaded and the reference cleared; stop then empties Jackson's type cache.
 */
package de.solnotor.bpc.module;

import com.fasterxml.jackson.databind.type.TypeFactory;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.utils.BpcBundleUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public abstract class ModuleActivator implements BundleActivator {

    private final static Logger LOGGER = LogManager.getLogger(ModuleActivator.class);

    private BundleContext bundleContext;
    private ServiceTracker moduleManagerTracker;

    private Class<? extends Module> moduleClass;

    /**
     * Set in addingService and cleared in removedService.
     */
    private Module module;

    public ModuleActivator() {
        // Runs from this constructor, before subclass fields are initialized, so getBpcModuleClass
        // must not rely on them.
        this.moduleClass = getBpcModuleClass();
    }

    public abstract Class<? extends Module> getBpcModuleClass();

    @Deprecated(since = "3.0.0", forRemoval = true)
    public BundleContext getContext() {
        return this.bundleContext;
    }

    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        LOGGER.info("BPC Module start: {}", moduleClass.getName());

        this.bundleContext = bundleContext;

        // Startup
        moduleManagerTracker = new ServiceTracker(bundleContext, ModuleManager.class, null) {

            @Override
            public Object addingService(ServiceReference reference) {
                LOGGER.info("BPC Service tracked");

                // Raises the service use count; the ungetService call in removedService releases
                // it again.
                ModuleManager moduleManager = (ModuleManager) this.context.getService(reference);

                try {
                    Bundle moduleBundle = this.context.getBundle();

                    BpcBundleUtil.checkIfBundleWithBadSymbolicName(moduleBundle);

                    // Prefer the constructor taking only the ModuleManager
                    Constructor[] ctors = moduleClass.getDeclaredConstructors();
                    Constructor moduleConstructor = null;
                    // Keeps the constructor taking just a ModuleManager and stops there; without
                    // one, the last constructor in the unspecified reflection order is kept, and
                    // calling it with the wrong arguments fails with IllegalArgumentException,
                    // which is logged below.
                    for (Constructor ctor : ctors) {
                        moduleConstructor = ctor;
                        if (moduleConstructor.getParameterTypes().length == 1) {
                            if (moduleConstructor.getParameterTypes()[0].equals(ModuleManager.class)) {
                                break;
                            }
                        }
                    }

                    module = (Module) moduleConstructor.newInstance(moduleManager);

                    // Runs before loadModule so the indices exist when the manager loads the
                    // module; a failure there is logged inside and does not stop loading.
                    prepareManagedIndicesOfBundle(moduleBundle);

                    module.setModuleBundle(moduleBundle);

                    moduleManager.loadModule(module);

                    return moduleManager;
                } catch (InstantiationException | InvocationTargetException | IllegalArgumentException |
                         IllegalAccessException ex) {
                    LOGGER.error("Failed to create an Java instance of a module.", ex);
                } catch (SettingException ex) {
                    LOGGER.error("Failed to load module.", ex);
                } catch (ServiceNotFoundException ex) {
                    LOGGER.error("Failed to load module due to missing service.", ex);
                }

                // Returning the manager even after a failure keeps the service tracked, so
                // removedService still runs for it later.
                return moduleManager;
            }

            @Override
            public void modifiedService(ServiceReference reference, Object service) {
                LOGGER.info("BPC Service changed");
            }

            @Override
            public void removedService(ServiceReference reference, Object service) {
                LOGGER.info("BPC Service lost");

                if (service instanceof ModuleManager) {
                    ((ModuleManager) service).unloadModule(module);
                    module = null;
                } else {
                    LOGGER.error("There is something wrong. The given service ({}) is not the expected ModuleManager.", service);
                }

                this.context.ungetService(reference);
            }
        };

        // From here on, addingService is called for a ModuleManager that is already registered as
        // well as for one registered later.
        moduleManagerTracker.open();
    }

    private void prepareManagedIndicesOfBundle(Bundle moduleBundle) {
        LOGGER.debug("prepareManagedIndicesOfBundle moduleBundle={}", moduleBundle);

        // The tracker is closed when the block ends; any exception is logged and not passed up.
        try (BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class)) {
            OpenSearchService openSearchService = openSearchServiceTracker.getService();

            openSearchService.getManagedIndicesHandler().prepareManagedIndices(moduleBundle);

        } catch (Exception ex) {
            LOGGER.error("Failed to process the managed indices of the bundle: {}", moduleBundle, ex);
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        LOGGER.info("BPC Module stop: {}", moduleClass.getName());

        // Closing calls removedService for the tracked manager, which unloads the module.
        moduleManagerTracker.close();

        // Clear internal type cache, to avoid class reference by Jackson
        TypeFactory.defaultInstance().clearCache();
    }
}
