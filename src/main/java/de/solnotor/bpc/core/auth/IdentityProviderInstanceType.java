/*
 * Registers the identity provider as a kind of backend connection and defines the setting keys
 * that IdentityProviderConfiguration reads. Each key string must match the stored setting name
 * exactly. getName returns the type's identifier. getDefaultInstanceConfiguration builds a
 * template configuration whose settings come from a JSON defaults file packaged in the same OSGi
 * bundle as this class.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class IdentityProviderInstanceType implements BackendConnectionsInstanceType {

	/**
	 * The same identifier is returned by getName and stamped as the instance type on the default
	 * configuration, so both places stay in step.
	 */
	public static final String NAME = "identity_provider";
	/**
	 * Keys are matched literally: most use underscores, but the additional-info keys below use a
	 * dot after "identityProvider", and changing either spelling would leave existing stored
	 * values unread.
	 */
	public static final String SETTING_IDENTITY_PROVIDER = "identityProvider";
	public static final String SETTING_IDENTITY_PROVIDER_USS_URL = "identityProvider_ussUrl";
	public static final String SETTING_IDENTITY_PROVIDER_MAPPINGS = "identityProvider_mappings";
	public static final String SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES = "identityProvider_sessionExpirationMinutes";
	public static final String SETTING_IDENTITY_PROVIDER_HEALTH_ENDPOINT = "identityProvider_healthEndpoint";
	public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_URL = "identityProvider.additionalInfoUrl";
	public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_ENABLED = "identityProvider.additionalInfoEnabled";
	public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_ENTRIES_PREFIX = "identityProvider.additionalInfoEntriesPrefix";
	public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_URL_BASIC_AUTH_USERNAME = "identityProvider.additionalInfoUrlBasicAuthUsername";
	public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_URL_BASIC_AUTH_PASSWORD = "identityProvider.additionalInfoUrlBasicAuthPassword";

	public static final String SETTING_IDENTITY_PROVIDER_PASSWORD_VALIDATION_REGEXP = "identityProvider_pwdValidationRegExp";
	public static final String SETTING_IDENTITY_PROVIDER_USS_CHANGE_PASSWORD_ENABLED = "identityProvider_ussChangePasswordEnabled";
	public static final String SETTING_IDENTITY_PROVIDER_USS_CHANGE_ORGANISATION_ENABLED = "identityProvider_ussChangeOrganisationEnabled";
	public static final String SETTING_IDENTITY_PROVIDER_JDBC_DATASOURCE = "identityProvider_jdbc_dataSource";
	public static final String SETTING_IDENTITY_PROVIDER_INUBIT_URL = "identityProvider_inubit_url";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_CLIENT_ID = "identityProvider_oidc_clientId";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_CLIENT_SECRET = "identityProvider_oidc_clientSecret";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_SCOPE = "identityProvider_oidc_scope";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_CLAIM_NAME_ROLES = "identityProvider_oidc_claimNameRoles";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_CLAIM_NAME_ORGANISATIONS = "identityProvider_oidc_claimNameOrganisations";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_CLAIM_NAME_RIGHTS = "identityProvider_oidc_claimNameRights";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_METADATA_DISCOVERY_URI = "identityProvider_oidc_metadataDiscoveryUri";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_POST_AUTHENTICATION_REDIRECT_URI = "identityProvider_oidc_postAuthenticationRedirectUri";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_POST_LOGOUT_REDIRECT_URI = "identityProvider_oidc_postLogoutRedirectUri";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_PKCE_METHOD = "identityProvider_oidc_pkceMethod";

	/**
	 * 480 minutes equals eight hours; getSessionExpirationInMinutes returns this value when the
	 * session expiration setting is unset.
	 */
	public static final int DEFAULT_VALUE_SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES = 480;

	@Override
	public String getName () {
		return NAME
				;
	}

	@Override
	public ModuleConfiguration getDefaultInstanceConfiguration (String moduleId) {
		// Produces a default instance template for the given module: the instance id is left null,
		// the type is NAME, and the settings are loaded as sortable grouped settings from the JSON
		// file. FrameworkUtil.getBundle(getClass()) finds the bundle that loaded this class, so
		// the resource path is resolved inside that bundle.
		return ModuleConfigurationBuilder.newInstance ()
				.withModuleId(moduleId)
				.withInstanceId(null)
				.withInstanceType(IdentityProviderInstanceType.NAME)
				.addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()), "defaults/backendconnections/default_instance_settings_identityprovider.json")
				.build();
	}
}
