/*
 * Presents one module instance's configuration in the response form: its id, name and instance
 * type, and its settings with secrets masked through MaskPasswords on each call. It has no
 * defaults or nested instances of its own, so those getters return null.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.ModuleInstanceConfig;

import java.util.List;

public class SimpleModuleInstanceConfigImpl implements ModuleInstanceConfig {

	protected ModuleInstance moduleInstance;

	public SimpleModuleInstanceConfigImpl(ModuleInstance moduleInstance) {
		this.moduleInstance = moduleInstance;
	}

	@Override
	public String getModuleId() {
		return moduleInstance.getModuleId();
	}

	@Override
	public String getModuleName() {
		return moduleInstance.getModuleName();
	}

	@Override
	public List<Setting> getSettings() {
		// JSON settings of the live instance gain doNotDeleteId entries in place during masking.
		return new MaskPasswords().maskPasswords(moduleInstance.getConfiguration().getSettings().values());
	}

	@Override
	public Object getDefaultConfiguration() throws SettingException {
		return null;
	}

	@Override
	public List<ModuleConfig> getInstances() {
		return null;
	}

	@Override
	public Object getInstancesDefaultConfiguration() throws SettingException {
		return null;
	}

	@Override
	public String getInstanceType() {
		return moduleInstance.getInstanceType();
	}

}
