/*
 * Gives typed access to the identity provider settings held in a module configuration, turning
 * each setting key from IdentityProviderInstanceType into a string, number, flag, map or list. A
 * caller builds it from a raw settings map or an existing configuration, and every getter then
 * reads through that one stored configuration. Most getters pass a fallback, so an unset setting
 * yields null or a fixed default instead of an error. The OIDC string getters trim their values,
 * and the redirect and discovery getters return lists of maps.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;

import java.util.List;
import java.util.Map;

/**
 * Reads the identity provider settings from a {@link ModuleConfiguration}.
 */
public class IdentityProviderConfiguration {

	/**
	 * Set once by a constructor and never replaced, so every getter reads from the same
	 * configuration object.
	 */
	private final ModuleConfiguration moduleConfiguration;

	/**
	 * Wraps the plain settings map in a SimpleModuleConfig so both constructors leave the getters
	 * one ModuleConfiguration to read from.
	 */
	public IdentityProviderConfiguration(Map<String, Setting> settings) {
		this.moduleConfiguration = new SimpleModuleConfig(settings);
	}

	public IdentityProviderConfiguration(ModuleConfiguration moduleConfiguration) {
		this.moduleConfiguration = moduleConfiguration;
	}

	/**
	 * Only a ModuleConfigurationImpl can supply an instance id here; any other implementation
	 * falls through to null, so callers must handle a missing id.
	 */
	public String getInstanceId() {
		if (moduleConfiguration instanceof ModuleConfigurationImpl) {
			return ((ModuleConfigurationImpl) moduleConfiguration).getInstanceId();

		}
		return null;
	}

	public ModuleConfiguration getModuleConfiguration() {
		return moduleConfiguration;
	}

	/**
	 * Falls back to "karaf" when no provider is configured, so this getter never passes on a
	 * missing value as null.
	 */
	public String getIdentityProviderName() {
		return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER).asString("karaf");
	}

	public String getIdentityProviderHealthCheckUrl() {
		return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_HEALTH_ENDPOINT).asString(null);
	}

	/**
	 * An unset value gives 480 minutes (eight hours), the default defined beside the setting keys.
	 */
	public int getSessionExpirationInMinutes() {
		return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES).asInt(IdentityProviderInstanceType.DEFAULT_VALUE_SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES);
	}

	/**
	 * Returns null, not an empty mappings object, when the setting holds no map, so callers must
	 * check for null before use.
	 */
	public IdentityProviderMappings getIdentityProviderMappings() {
		Map identityProviderMappingsMap = this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_MAPPINGS).asMap(null);
		return (identityProviderMappingsMap == null) ? null : new IdentityProviderMappings(identityProviderMappingsMap);
	}

	public String getUserSelfServiceUrl() {
		return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_USS_URL).asString(null);
	}

	public String getPasswordValidationRegExp() {
		return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_PASSWORD_VALIDATION_REGEXP).asString(null);
	}

	/**
	 * Additional-info fetching stays off unless the setting is present and true.
	 */
	public boolean isFetchAdditionalInfoEnabled() {
		return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_ENABLED).asBoolean(false);
	}

	public String getFetchAdditionalInfoEntriesPrefix() {
		// Unlike the neighbouring string getters, this call passes no fallback value.
		return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_ENTRIES_PREFIX).asString();
	}

	public String getFetchAdditionalInfoUrl() {
		return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_URL).asString(null);
	}

	public String getFetchAdditionalInfoUrlBasicAuthUsername() {
		return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_URL_BASIC_AUTH_USERNAME).asString(null);
	}

	public String getFetchAdditionalInfoUrlBasicAuthPassword() {
		return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_URL_BASIC_AUTH_PASSWORD).asString(null);
	}

	public String getJdbcDatasource() {
		return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_JDBC_DATASOURCE).asString(null);
	}

	public String getInubitUrl() {
		return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_INUBIT_URL).asString(null);
	}

	/**
	 * The OIDC string settings are trimmed, so whitespace around an entered client id, secret,
	 * scope or claim name is removed before callers see it.
	 */
	public String getOidcClientId () { return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_CLIENT_ID).asTrimmedString(null); }

	public String getOidcClientSecret () { return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_CLIENT_SECRET).asTrimmedString(null); }

	public String getOidcScope () { return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_SCOPE).asTrimmedString(null); }

	public String getOidcClaimNameRoles () { return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_CLAIM_NAME_ROLES).asTrimmedString(null); }

	public String getOidcClaimNameOrganisations () { return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_CLAIM_NAME_ORGANISATIONS).asTrimmedString(null); }

	public String getOidcClaimNameRights () { return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_CLAIM_NAME_RIGHTS).asTrimmedString(null); }

	/**
	 * The URI settings are read as lists of maps rather than single strings, and no fallback list
	 * is passed.
	 */
	public List<Map<String, Object>> getOidcMetadataDiscoveryUri () { return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_METADATA_DISCOVERY_URI).asList(); }

	public List<Map<String, Object>> getOidcPostAuthenticationRedirectUri () { return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_POST_AUTHENTICATION_REDIRECT_URI).asList(); }

	public List<Map<String, Object>> getOidcPostLogoutRedirectUri () { return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_POST_LOGOUT_REDIRECT_URI).asList(); }

	/**
	 * Falls back to the literal "none" when no PKCE method is configured.
	 */
	public String getOidcPkceMethod () { return this.moduleConfiguration.getSettingValue(IdentityProviderInstanceType.SETTING_IDENTITY_PROVIDER_OIDC_PKCE_METHOD).asString("none"); }
}
