package de.solnotor.bpc.api;

/**
 * Handles the "backendModuleLoadedAndAutoCreateModuleInstancesDone" events, fired after a module
 * was loaded and its automatically created instances exist. The event carries the same "moduleId"
 * and "module" properties as the "backendModuleLoaded" event.
 */
public abstract class AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler extends AbstractBackendModuleLoadedEventHandler {
}
