/*
 * Validates identity-provider settings of the backendconnection module, first one setting at a
 * time and then the instance as a whole. The per-setting validate checks the provider name against
 * a fixed list, that the session expiration is positive, the key structure and letter-case clashes
 * in the mappings, and the PKCE method. The module-level validate branches on the identityProvider
 * value. It opens a live connection to the inubit URL or to each OIDC metadata discovery URI,
 * looks up the JDBC data source through a tracked DatabaseManager, or runs the OIDC configuration
 * check. Every failure is thrown as a ValidationException carrying a message key and a parameter
 * map, and both validate methods return null instead of a warning list.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcUri;
import de.solnotor.bpc.module.simple.SimpleSettingValueImpl;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Holds no per-validation state, so the same instance can handle any number of settings; the only
 * shared member is the DatabaseManager tracker.
 */
public class IdentityProviderSettingsValidator implements SettingValidator {
    private static final Logger LOGGER = LogManager.getLogger(IdentityProviderSettingsValidator.class);

    private final BundleContext bundleContext;

    /**
     * Created once in the constructor and read only by validateJdbc, so a missing DatabaseManager
     * shows up as a SERVICE_NOT_FOUND validation error when a JDBC setup is checked, not when this
     * validator is built.
     */
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public IdentityProviderSettingsValidator(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");

        // Hands this validator to BpcServicesTracker.stopAll when the framework discards it;
        // nothing else here releases the tracker opened in the constructor.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // Claims only identity_provider instances of backendconnection, comparing both strings
        // without regard to case; moduleInstanceId plays no part in the decision.
        return ("backendconnection".equalsIgnoreCase(moduleId) && "identity_provider".equalsIgnoreCase(instanceType));
    }

    @Override
    public boolean canValidate(Setting setting) {
        // The instance type is compared without regard to case, but the name lookup below uses
        // List.contains and so is exact. A setting named "IdentityProvider" is therefore not
        // claimed, even though validate would match it ignoring case.
        if ("identity_provider".equalsIgnoreCase(setting.getInstanceType())){
            List<String> settingsToValidate = Arrays.asList(
                "identityProvider",
                "identityProvider_mappings",
                "identityProvider_sessionExpirationMinutes",
                "identityProvider_jdbc_dataSource",
                "identityProvider_inubit_url",
                "identityProvider_oidc_clientId",
                "identityProvider_oidc_clientSecret",
                "identityProvider_oidc_scope",
                "identityProvider_oidc_claimNameRights",
                "identityProvider_oidc_claimNameRoles",
                "identityProvider_oidc_claimNameOrganisations",
                "identityProvider_oidc_metadataDiscoveryUri",
                "identityProvider_oidc_postAuthenticationRedirectUri",
                "identityProvider_oidc_postLogoutRedirectUri",
                "identityProvider_oidc_pkceMethod"
            );

            return settingsToValidate.contains(setting.getName());

        } else {
            return false;
        }
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOGGER.info("validate setting:{}", setting);

        // Each name block below runs independently, names are compared ignoring case, and a
        // setting that matches none of them passes with a null result.
        if (setting.getName().equalsIgnoreCase("identityProvider")) {
            // The value must be a String or null; any other type fails the cast with
            // ClassCastException instead of a ValidationException.
            String identityProvider = (String) setting.getValue();

            if (StringUtil.isNullOrEmpty(identityProvider)){
                throw new ValidationException(
                        BpcErrorCode.VALIDATION_MISSING_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_MISSING_IDENTITY_PROVIDER",
                        MapUtil.mapOf("field", "identityProvider")
                );
            }

            List<String> knownIdentityProviders = Arrays.asList(
                    "local",
                    "karaf",
                    "inubit",
                    "jdbc",
                    "keycloak",
                    "oidc"
            );
            // The membership test is case-sensitive, so "OIDC" is rejected as unknown while "oidc"
            // passes, and the error lists the supported names.
            if (!knownIdentityProviders.contains(identityProvider)){
                throw new ValidationException(
                    BpcErrorCode.VALIDATION_INVALID_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_UNKNOWN_IDENTITY_PROVIDER",
                    MapUtil.mapOf("field", "identityProvider", "identityProvider", identityProvider, "supportedIdentityProviders", knownIdentityProviders)
                );
            }
        }

        if (setting.getName().equalsIgnoreCase("identityProvider_sessionExpirationMinutes")) {
            if (setting.getValue() == null)
                throw new ValidationException(
                        BpcErrorCode.VALIDATION_MISSING_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING",
                        MapUtil.mapOf("field", "identityProvider_sessionExpirationMinutes")
                );
            // asInt is given -1 as its default, so a value that yields -1 fails along with zero
            // and negatives. For example, 30 passes, while 0 and -5 both raise MIN_NUMERIC_VALUE
            // with minValue 0.
            if (setting.getSettingValue().asInt(-1) <= 0)
                throw new ValidationException(
                        BpcErrorCode.VALIDATION_INVALID_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_MIN_NUMERIC_VALUE",
                        MapUtil.mapOf("field", "identityProvider_sessionExpirationMinutes", "minValue", 0)
                );
        }

        if (setting.getName().equalsIgnoreCase("identityProvider_mappings")) {
            Object idpMappingsObject = setting.getValue();
            // A value that is not a Map, null included, is skipped without any check.
            if (idpMappingsObject instanceof Map) {
                validateIdentityProviderMappings((Map<String, Object>) idpMappingsObject);
            }
        }

        if (setting.getName().equalsIgnoreCase("identityProvider_oidc_pkceMethod")) {
            String pkceMethodSettingValue = (String) setting.getValue();
            if (!StringUtil.isNullOrEmpty(pkceMethodSettingValue)) {
                List<String> allowedPkceMethods = Arrays.asList("none", "plain", "S256");
                if (!allowedPkceMethods.contains(pkceMethodSettingValue)) {
                    throw new ValidationException(
                            BpcErrorCode.VALIDATION_INVALID_INPUT,
                            "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_UNKNOWN_PKCE_METHOD",
                            MapUtil.mapOf("field", "identityProvider_oidc_pkceMethod", "pkceMethod", pkceMethodSettingValue,"allowedPkceMethods", allowedPkceMethods)
                    );
                }
            }
        }

        return null;
    }

    /**
     * Top-level keys are lowercased before the lookup, so "Roles" and "USERS" are accepted while
     * "groups" fails. The three case checks that follow each get their own empty list, so clashes
     * are found only within one kind: "Admin" under assignedRoles and "admin" under assignedRights
     * do not conflict.
     */
    private void validateIdentityProviderMappings(Map<String, Object> mappings) throws ValidationException {
        LOGGER.info("validateIdentityProviderMappings mappings={}", mappings);
        Set<String> validTopLevelKeys = SetUtil.setOf(
                "organisations",
                "roles",
                "rights",
                "users"
        );

        for (String topLevelKey : mappings.keySet()) {
            if (!validTopLevelKeys.contains(topLevelKey.toLowerCase()))
                throw new ValidationException(
                        BpcErrorCode.VALIDATION_INVALID_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_INVALID_TOP_LEVEL_KEY_IN_MAPPINGS",
                        MapUtil.mapOf("topLevelKey", topLevelKey, "field", "identityProvider_mappings")
                );
        }

        List<String> assignedOrganisations = new ArrayList<String>();
        List<String> assignedRoles =  new ArrayList<String>();
        List<String> assignedRights =  new ArrayList<String>();

        // Each pass walks the whole mapping tree again from the top, collecting every value stored
        // under that key name at any depth.
        caseSensitiveValuesCheck(mappings, assignedOrganisations, "assignedOrganisations");
        caseSensitiveValuesCheck(mappings, assignedRoles, "assignedRoles");
        caseSensitiveValuesCheck(mappings, assignedRights, "assignedRights");
    }

    // Walks the nested mappings and collects all values listed under assignedValuesKey,
    // failing if the same value appears with different letter case.
    private void caseSensitiveValuesCheck(Object mappings, List<String> alreadyAssignedValues, String assignedValuesKey) throws ValidationException {
        // Recursion descends only through Map values, so strings and lists end a branch and maps
        // held inside lists are never visited. The key must equal assignedValuesKey exactly,
        // letter case included.
        if (mappings instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) mappings;
            for(Object mk : m.keySet()) {
                if (mk instanceof String && assignedValuesKey.equals(mk)) {
                    // The value under the key is assumed to be a list of strings; a null list
                    // makes the loop throw NullPointerException, and a non-list fails the cast.
                    List<String> assignedValues = (List<String>) m.get(assignedValuesKey);
                    for(String assignedValue : assignedValues) {
                        // Each value is compared with the earlier ones before it is added, so
                        // exact repeats pass. For example, ["admin","admin"] is accepted, but
                        // ["admin","Admin"] fails with value "Admin" and otherValue "admin".
                        checkIfValueExistsAlreadyInOtherCaseSensitivity(alreadyAssignedValues, assignedValue, assignedValuesKey);
                        alreadyAssignedValues.add(assignedValue);
                    }
                } else {
                    caseSensitiveValuesCheck(m.get(mk), alreadyAssignedValues, assignedValuesKey);
                }
            }
        }
    }

    /**
     * Scans the collected values in order and reports the first one equal to value ignoring case
     * but different in exact spelling; an exact match alone never throws.
     */
    private void checkIfValueExistsAlreadyInOtherCaseSensitivity(List<String> containerValues, String value, String assignedType) throws ValidationException {
        for(String containerValue : containerValues) {
            if (containerValue.equalsIgnoreCase(value) && !containerValue.equals(value)) {
                throw new ValidationException(
                        BpcErrorCode.VALIDATION_INVALID_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_INVALID_MAPPINGS_VALUE",
                        MapUtil.mapOf("field", "identityProvider_mappings", "assignedType", assignedType, "value", value, "otherValue", containerValue)
                );
            }
        }
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings=...", moduleId, moduleInstanceId, instanceType);

        // Requires an identityProvider entry: a missing key or a null value ends in
        // NullPointerException, because switch on a null String throws. "local", "karaf" and any
        // unlisted value fall through with no further checks.
        String identityProvider = (String) settings.get("identityProvider").getValue();
        switch (identityProvider){
            case "inubit":
                validateJaasInubit(settings);
                break;
            case "jdbc":
                validateJdbc(settings);
                break;
            case "oidc":
                // oidc and keycloak share the same checks; only the message key differs, so the
                // error names the provider the user chose.
                validateOidc(settings, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_OIDC");
                break;
            case "keycloak":
                validateOidc(settings, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_KEYCLOAK");
                break;
        }
        return null;
    }

    private void validateJaasInubit(Map<String, Setting> settings) throws ValidationException {
        LOGGER.info("validateJaasInubit settings=...");
        // The URL setting must be present in the map, otherwise getValue is called on null.
        String inubitUrl = (String) settings.get("identityProvider_inubit_url").getValue();
        validateUrl(inubitUrl, "identityProvider_inubit_url");
    }

    private void validateJdbc(Map<String, Setting> settings) throws ValidationException {
        LOGGER.info("validateJdbc settings=...");
        String datasourceName = (String) settings.get("identityProvider_jdbc_dataSource").getValue();

        // An empty name fails as missing input. Otherwise getDataSource is called only to confirm
        // that the source exists, its result is discarded, and each lookup failure is mapped to
        // its own error code.
        if (StringUtil.isNullOrEmpty(datasourceName)) {
            throw new ValidationException(
                BpcErrorCode.VALIDATION_MISSING_INPUT,
                "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATASOURCE_MISSING",
                MapUtil.mapOf("field", "identityProvider_jdbc_dataSource")
            );
        } else {
            try {
                DatabaseManager databaseManager = databaseManagerTracker.getService();
                databaseManager.getDataSource(datasourceName);
            } catch (ServiceNotFoundException e){
                throw new ValidationException(
                    BpcErrorCode.SERVICE_NOT_FOUND,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATABASE_MANAGER_MISSING",
                    MapUtil.mapOf("field", "identityProvider_jdbc_dataSource", "dataSource", datasourceName)
                );
            } catch (DataSourceNotFoundException e){
                throw new ValidationException(
                    BpcErrorCode.DATABASE_DATASOURCE_NOT_FOUND,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATASOURCE_DOES_NOT_EXIST",
                    MapUtil.mapOf("field", "identityProvider_jdbc_dataSource", "dataSource", datasourceName)
                );
            }
        }
    }

    private void validateOidc(Map<String, Setting> settings, String validationErrorMessageKey) throws ValidationException {
        LOGGER.info("validateOidc settings=...");

        // Any exception from building the configuration or checking it becomes one INVALID_INPUT
        // error, with the original message as the error parameter and the exception kept as the
        // cause. The discovery URI check below runs only if this step passes.
        try {
            IdentityProviderConfiguration idpConfig = new IdentityProviderConfiguration(settings);
            OidcIdentityProvider.checkOidcConfiguration(idpConfig);
        } catch (Exception e) {
            throw new ValidationException(
                    BpcErrorCode.VALIDATION_INVALID_INPUT,
                    validationErrorMessageKey,
                    MapUtil.mapOf("error", e.getMessage()),
                    e
            );
        }

        try {
            Setting metadataDiscoveryUriSetting = settings.get("identityProvider_oidc_metadataDiscoveryUri");
            SettingValue metadataDiscoveryUriSettingValue = new SimpleSettingValueImpl(metadataDiscoveryUriSetting);
            // The setting value is read as a list of maps and handed to OidcUri. Each URI it
            // yields is then connected to in turn, and the first one that fails stops validation.
            List<Map<String, Object>> metadataDiscoveryUriConfigValue = metadataDiscoveryUriSettingValue.asList();
            OidcUri oidcUri = new OidcUri(metadataDiscoveryUriConfigValue);
            for( URI metadataDiscoveryURI : oidcUri.getURIs()) {
                validateUrl(metadataDiscoveryURI.toString(), "identityProvider_oidc_metadataDiscoveryUri");
            }
        } catch (URISyntaxException ex) {
            throw new ValidationException(
                    BpcErrorCode.VALIDATION_INVALID_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SYNTAX_RELATED",
                    MapUtil.mapOf(
                            "field", "identityProvider_oidc_metadataDiscoveryUri",
                            "error", ex.getMessage()
                    )
            );
        }
    }

    /**
     * Checks syntax and reachability alike by opening a real, blocking connection, so validation
     * depends on the network and on the remote host being up.
     */
    private void validateUrl(String url, String fieldName) throws ValidationException {
        if (StringUtil.isNullOrEmpty(url)) {
            throw new ValidationException(
                    BpcErrorCode.VALIDATION_MISSING_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_MISSING",
                    MapUtil.mapOf("field", fieldName)
            );
        } else {
            try {
                URL u = new URL(url);
                // The URI is discarded; toURI is called only to reject strings that java.net.URL
                // accepts but that are not valid URIs, such as one containing a space.
                u.toURI();
                URLConnection conn = u.openConnection();
                // The trust store is applied before connect so that the TLS handshake uses it; an
                // untrusted certificate then surfaces as an SSLException.
                BpcTrustStore.getInstance().setTo(conn);
                conn.connect();
                // Only HTTP connections are explicitly disconnected; other connection types are
                // left to be released on their own.
                if (conn instanceof HttpURLConnection httpConnection) httpConnection.disconnect();
            } catch (MalformedURLException | URISyntaxException | IllegalArgumentException ex) {
                throw new ValidationException(
                        BpcErrorCode.VALIDATION_INVALID_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SYNTAX_RELATED",
                        MapUtil.mapOf(
                                "field", fieldName,
                                "url", url,
                                "error", ex.getMessage()
                        )
                );
            } catch (SSLException ex) {
                throw new ValidationException(
                        BpcErrorCode.VALIDATION_INVALID_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SSL_RELATED",
                        MapUtil.mapOf(
                                "field", fieldName,
                                "url", url,
                                "error", ex.getMessage()
                        )
                );
            }
            catch (Exception ex) {
                // Everything else, such as an unknown host, a refused connection or a timeout, is
                // reported under the generic URL key together with the exception message.
                throw new ValidationException(
                        BpcErrorCode.VALIDATION_INVALID_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL",
                        MapUtil.mapOf(
                                "field", fieldName,
                                "url", url,
                                "error", ex.getMessage()
                        )
                );
            }
        }
    }
}
