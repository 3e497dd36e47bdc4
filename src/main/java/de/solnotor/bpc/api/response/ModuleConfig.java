package de.solnotor.bpc.api.response;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;

import java.util.List;

/**
 * The configuration of a module as handed to the client (JSON).
 */
public interface ModuleConfig {

    String getModuleId();

    String getModuleName();

    List<Setting> getSettings();

    Object getDefaultConfiguration() throws SettingException;

    /**
     * @return the configurations of the module instances, or null if the module has no instances
     */
    List<ModuleConfig> getInstances();

    /**
     * Settings a new instance of the module starts from.
     */
    Object getInstancesDefaultConfiguration() throws SettingException;
}
