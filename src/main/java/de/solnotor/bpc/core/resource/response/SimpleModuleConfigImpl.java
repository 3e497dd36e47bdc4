/*
 * Presents a module's configuration in the response form: its id and name, its settings with
 * secrets masked, its default settings, and, for instantiable modules, one config per instance.
 * Module defaults and instance defaults come from DefaultModuleConfigurations and are returned
 * without masking. Instance configs are built by the overridable createModuleInstanceConfig.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.ModuleInstanceConfig;
import de.solnotor.bpc.module.DefaultModuleConfigurations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class SimpleModuleConfigImpl implements ModuleConfig {

	private static final Logger LOGGER = org.apache.logging.log4j.LogManager.getLogger(SimpleModuleConfigImpl.class);

	/**
	 * The wrapped module, set once in the constructor; every getter reads it live, so results
	 * reflect its current configuration.
	 */
	protected de.solnotor.bpc.api.Module module;

	public SimpleModuleConfigImpl(de.solnotor.bpc.api.Module module) {
		this.module = module;
	}

	@Override
	public String getModuleId() {
		return module.getModuleId();
	}

	@Override
	public String getModuleName() {
		return module.getModuleName();
	}

	@Override
	public List<Setting> getSettings() {
		LOGGER.debug("getSettings");

		// Masks on each call with a new MaskPasswords. JSON settings of the live module are tagged
		// with ids in place as a side effect.
		return new MaskPasswords().maskPasswords(module.getConfiguration().getSettings().values());
	}

	@Override
	public Object getDefaultConfiguration() throws SettingException {
		LOGGER.info("getDefaultConfiguration");

		ModuleConfiguration defaultConfig = DefaultModuleConfigurations.getInstance().getForModule(module);

		return new ArrayList<Setting>(defaultConfig.getSettings().values());
	}

	/**
	 * Returns null, not an empty list, for modules that are not instantiable; an instantiable
	 * module with no instances gives an empty list.
	 */
	@Override
	public List<ModuleConfig> getInstances() {
		LOGGER.info("getInstances");

		List<ModuleConfig> result = null;

		if(module instanceof InstantiableModule){
			result = new ArrayList<ModuleConfig>();

			InstantiableModule instantiableModule = (InstantiableModule)module;

			for(ModuleInstance moduleInstance : instantiableModule.getModuleInstances().values()){
				result.add(createModuleInstanceConfig(moduleInstance));
			}
		}

		return result;
	}

	/**
	 * Subclasses can override this to return their own instance config type.
	 */
	protected ModuleInstanceConfig createModuleInstanceConfig(ModuleInstance moduleInstance){
		LOGGER.debug("createModuleInstanceConfig");

		return new SimpleModuleInstanceConfigImpl(moduleInstance);
	}

	/**
	 * Returns null for modules that are not instantiable. Without instance types it returns one
	 * list of defaults for the type "none". With instance types it returns a map from each
	 * supported type to its default settings.
	 */
	@Override
	public Object getInstancesDefaultConfiguration() throws SettingException {
		LOGGER.info("getInstancesDefaultConfiguration");

		if(module instanceof InstantiableModule){
			InstantiableModule instantiableModule = (InstantiableModule)module;

			if(!instantiableModule.usesInstanceTypes()){
				ModuleConfiguration defaultConfig = DefaultModuleConfigurations.getInstance().getForModuleInstance(instantiableModule, "none");

				return new ArrayList<Setting>(defaultConfig.getSettings().values());
			} else {
				Map<String,List<Setting>> result = new HashMap<String, List<Setting>>();

				for(String supportedInstanceType : instantiableModule.getSupportedInstanceTypes()){
					ModuleConfiguration defaultConfig = DefaultModuleConfigurations.getInstance().getForModuleInstance(instantiableModule, supportedInstanceType);
					result.put(supportedInstanceType, new ArrayList<Setting>(defaultConfig.getSettings().values()));
				}

				return result;
			}
		} else {
			return null;
		}
	}

}
