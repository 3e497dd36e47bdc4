/*
 * Hides secret values in module settings before they are sent out, and restores or blanks them
 * when edited settings come back. maskPasswords builds a new list in which each secret is replaced
 * by a fixed mask string. unmaskPasswords copies stored secrets back into any updated setting that
 * still carries that mask. clearMaskedPasswords blanks leftover masks in place. Nested JSON values
 * are walked by recursiveProcessJsonValueObject, which tags each map holding a secret key with an
 * id; recursiveUnmaskPasswords uses that id to find the matching stored map, so JSON masking
 * depends on the stored value having been tagged first.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;

public class MaskPasswords {

    private static final Logger LOGGER = org.apache.logging.log4j.LogManager.getLogger(MaskPasswords.class);

    /**
     * Source of the ids written under DO_NOT_DELETE_ID. It starts at System.nanoTime() rather than
     * zero, and getAndIncrement gives each call a distinct value within the running process, even
     * across threads.
     */
    private static final AtomicLong ID_COUNTER = new AtomicLong(System.nanoTime());

    /**
     * Key added to JSON maps that contain a secret field; its value ties a masked map sent to a
     * client back to the stored map it came from.
     */
    public static final String DO_NOT_DELETE_ID = "doNotDeleteId";

    /**
     * The exact string that unmasking and clearing look for, so an unchanged secret is recognised
     * only if the client sends these six characters back unchanged.
     */
    private static final String PASSWORD_MASK = "******";

    private static final String CLEARED_PASSWORD_VALUE = "";

    /**
     * Returns a new list in input order; settings needing no mask are the same objects, while
     * masked ones are SimpleSettingImpl copies. JSON settings are the exception: their stored
     * value is rewritten in place with ids by processJsonSetting.
     */
    public List<Setting> maskPasswords(Collection<Setting> settings){
        LOGGER.debug("maskPasswords");

        long timestampStart = System.currentTimeMillis();

        try{
            List<Setting> result = new ArrayList<>();

            for(Setting setting : settings){
                Setting settingResult = null;

                String settingType = setting.getType();

                // Settings with a null or empty type skip masking and are added as they are; the
                // type match ignores case, so "Password" and "PASSWORD" behave alike.
                if(!StringUtil.isNullOrEmpty(settingType)){
                    switch(settingType.toLowerCase()){
                        case "text":
                            settingResult = processTextSetting(setting);
                            break;
                        case "password":
                            settingResult = processPasswordSetting(setting);
                            break;
                        case "json":
                            settingResult = processJsonSetting(setting);
                            break;
                        default:
                            break;
                    }
                }

                // A null result from a handler means nothing needed masking, so the original
                // object is kept.
                if(settingResult != null){
                    result.add(settingResult);
                } else {
                    result.add(setting);
                }
            }

            return result;
        } catch(Exception ex){
            // Any exception aborts the whole pass; the code after the finally block then returns a
            // copy of the input with no masking at all.
            LOGGER.error("Could not mask the passwords of the given settings. Using the unmasked settings.", ex);
        } finally {
            LOGGER.debug("maskPasswords time: {} ms", System.currentTimeMillis() - timestampStart);
        }

        return new ArrayList<>(settings);
    }

    /**
     * Only text settings whose name looks like a secret and whose value is set are masked; each
     * other case returns null so the caller keeps the original.
     */
    private Setting processTextSetting(Setting setting){
        LOGGER.debug("processTextSetting setting=...");

        if(setting == null){
            return null;
        }

        String settingName = setting.getName();

        if(!isPasswordField(settingName)){
            return null;
        }

        Object settingValueObject = setting.getValue();
        if(!isPasswordSet(settingValueObject)){
            return null;
        }

        return new SimpleSettingImpl(setting, PASSWORD_MASK);
    }

    /**
     * Unlike text settings, every password-typed setting is masked whatever its name, provided
     * isPasswordSet accepts its value.
     */
    private Setting processPasswordSetting(Setting setting){
        LOGGER.debug("processPasswordSetting setting=...");

        if(setting == null){
            return null;
        }

        Object settingValueObject = setting.getValue();
        if(!isPasswordSet(settingValueObject)){
            return null;
        }

        return new SimpleSettingImpl(setting, PASSWORD_MASK);
    }

    /**
     * Handles only SimpleSettingImpl values; any other implementation is returned unchanged, so
     * its JSON is not masked.
     */
    private Setting processJsonSetting(Setting setting){
        LOGGER.debug("processJsonSetting setting=...");

        if(setting == null){
            return null;
        }

        SimpleSettingImpl settingImpl = null;
        if(setting instanceof SimpleSettingImpl){
            settingImpl = (SimpleSettingImpl)setting;

            // First pass adds ids without masking and writes them into the stored setting itself.
            // This step must come first: unmaskPasswords later searches the stored value for these
            // ids. The second pass then masks a copy that keeps the same ids.
            Object enrichedSettingValue = recursiveProcessJsonValueObject(setting.getValue(), false, false, true);
            settingImpl.setValue(enrichedSettingValue);

            Object maskedSettingValue = recursiveProcessJsonValueObject(enrichedSettingValue, true, false, false);
            return new SimpleSettingImpl(setting, maskedSettingValue);
        } else {
            return setting;
        }
    }

    /**
     * True when the name contains "password" in any case, such as "proxyPassword", or equals
     * "clientSecret" ignoring case; a null name is never a secret field.
     */
    private boolean isPasswordField(String value){
        if(value == null){
            return false;
        }

        if(value.toLowerCase().contains("password") || value.equalsIgnoreCase("clientSecret")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only null and the empty string count as unset. Any other value, including a number or an
     * empty map, counts as set and is masked, e.g. a password setting holding 0 becomes "******".
     */
    private boolean isPasswordSet(Object valueObject){
        if(valueObject == null){
            return false;
        }

        String value;
        if(valueObject instanceof String){
            value = (String)valueObject;

            if(StringUtil.isNullOrEmpty(value)){
                return false;
            }
        }

        return true;
    }

    // Walks a JSON structure; password fields can be masked, masked ones cleared, and their maps tagged with a unique id.
    private Object recursiveProcessJsonValueObject(Object object, boolean maskPasswords, boolean deleteMaskedPasswords, boolean addUniqueId){
        // Builds new lists and LinkedHashMaps, so the input tree is not changed and key order is
        // kept. Scalars are handled only as values of a map key. For a map
        // {"user":"a","password":"x"} with addUniqueId, the id is put before "password" is copied,
        // giving user, doNotDeleteId, password. With maskPasswords that value becomes "******".
        // With deleteMaskedPasswords a value already equal to the mask becomes "".
        if(object instanceof List){
            List<?> objectList = (List<?>)object;

            List<Object> updatedList = new ArrayList<>();

            for(Object currentObject : objectList){
                Object updatedObject;
                // Scalars directly inside a list have no key to test, so they are copied unchanged
                // even when they sit under a secret field.
                if(currentObject instanceof List || currentObject instanceof Map){
                    updatedObject = recursiveProcessJsonValueObject(currentObject, maskPasswords, deleteMaskedPasswords, addUniqueId);
                } else {
                    updatedObject = currentObject;
                }
                
                updatedList.add(updatedObject);
            }

            return updatedList;
        } else if(object instanceof Map){
            Map<?,?> objectMap = (Map<?,?>)object;

            Map<Object,Object> updatedMap = new LinkedHashMap<>();

            for(Object mapKey : objectMap.keySet()){
                Object mapValue = objectMap.get(mapKey);

                Object updatedObject;
                if(mapValue instanceof List || mapValue instanceof Map){
                    updatedObject = recursiveProcessJsonValueObject(mapValue, maskPasswords, deleteMaskedPasswords, addUniqueId);
                } else {
                    if(mapKey instanceof String){
                        String mapKeyString = (String)mapKey;

                        if(isPasswordField(mapKeyString)){
                            updatedObject = mapValue;
                            if(maskPasswords){
                                if(isPasswordSet(mapValue)){
                                    updatedObject = PASSWORD_MASK;
                                } else {
                                    updatedObject = mapValue;
                                }
                            } else {
                                updatedObject = mapValue;
                            }

                            if(deleteMaskedPasswords){
                                // Compares after masking, so a call with both flags set would also
                                // clear a value it had just masked.
                                if(PASSWORD_MASK.equals(updatedObject)){
                                    updatedObject = CLEARED_PASSWORD_VALUE;
                                }
                            }

                            if(addUniqueId){
                                Object uniqueIdObject = updatedMap.get(DO_NOT_DELETE_ID);
                                if(uniqueIdObject == null){
                                    updatedMap.put(DO_NOT_DELETE_ID, ""+ID_COUNTER.getAndIncrement());
                                }
                            }
                        } else {
                            updatedObject = mapValue;
                        }
                    } else {
                        updatedObject = mapValue;
                    }
                }

                updatedMap.put(mapKey, updatedObject);
            }

            return updatedMap;
        } else {
            return object;
        }
    }

    /**
     * Changes the updated settings in place: any value still equal to the mask is replaced by the
     * stored value of the setting with the same name. Settings with no stored counterpart or no
     * type are left as sent.
     */
    public void unmaskPasswords(Collection<Setting> existingSettings, Collection<Setting> updatedSettings){
        // Matching is by name only; a setting without a name, or one whose name is absent from the
        // stored settings, is skipped.
        LOGGER.debug("unmaskPasswords existingSettings=..., updatedSettings=...");

        if(existingSettings == null || updatedSettings == null){
            return;
        }

        for(Setting updatedSetting : updatedSettings){
            Setting existingSetting = getSettingByName(updatedSetting.getName(), existingSettings);
            if(existingSetting == null || updatedSetting.getType() == null){
                continue;
            }
            
            String updatedSettingType = updatedSetting.getType();

            // Type match ignores case. The json case falls through to default, which only breaks.
            switch(updatedSettingType.toLowerCase()){
                case "text":
                    processUpdatedTextSetting(updatedSetting, existingSetting);
                    break;
                case "password":
                    processUpdatedPasswordSetting(updatedSetting, existingSetting);
                    break;
                case "json":
                    processUpdatedJsonSetting(updatedSetting, existingSetting);
                default:
                    break;
            }
        }
    }

    /**
     * Returns the first setting with an exactly equal name, or null when the name or collection is
     * null or nothing matches.
     */
    private Setting getSettingByName(String name, Collection<Setting> settings) {
        LOGGER.debug("getSettingByName '{}'", name);

        if (name == null || settings == null) {
            return null;
        }

        for (Setting setting : settings) {
            String settingName = setting.getName();

            if (name.equals(settingName)) {
                return setting;
            }
        }

        return null;
    }

    /**
     * Restores the stored value only when the setting is a SimpleSettingImpl, its name looks like
     * a secret, and its value is exactly the mask string; any edited value is kept.
     */
    private void processUpdatedTextSetting(Setting updatedSetting, Setting existingSetting) {
        LOGGER.debug("processUpdatedTextSetting");

        String updatedSettingName = updatedSetting.getName();
        
        if(!isPasswordField(updatedSettingName)){
            return;
        }

        SimpleSettingImpl updatedSettingImpl = null;
        if(updatedSetting instanceof SimpleSettingImpl){
            updatedSettingImpl = (SimpleSettingImpl)updatedSetting;

            Object valueObject = updatedSetting.getValue();
            String value;
            if(valueObject instanceof String){
                value = (String)valueObject;
            } else {
                return;
            }

            if(!value.equals(PASSWORD_MASK)){
                return;
            }

            updatedSettingImpl.setValue(existingSetting.getValue());
        } else {
            return;
        }
    }

    /**
     * Same test as for text settings but without the name check, so any password-typed setting
     * still holding the mask gets the stored value back.
     */
    private void processUpdatedPasswordSetting(Setting updatedSetting, Setting existingSetting){
        LOGGER.debug("processUpdatedPasswordSetting updatedSetting=..., existingSetting=...");

        SimpleSettingImpl updatedSettingImpl = null;
        if(updatedSetting instanceof SimpleSettingImpl){
            updatedSettingImpl = (SimpleSettingImpl)updatedSetting;

            Object valueObject = updatedSetting.getValue();
            String value;
            if(valueObject instanceof String){
                value = (String)valueObject;
            } else {
                return;
            }

            if(!value.equals(PASSWORD_MASK)){
                return;
            }

            updatedSettingImpl.setValue(existingSetting.getValue());
        } else {
            return;
        }
    }

    private void processUpdatedJsonSetting(Setting updatedSetting, Setting existingSetting){
        LOGGER.debug("processUpdatedJsonSetting");

        SimpleSettingImpl updatedSettingImpl = null;
        if(updatedSetting instanceof SimpleSettingImpl){
            updatedSettingImpl = (SimpleSettingImpl)updatedSetting;

            // Passes the whole stored value as the search root, so a masked map anywhere in the
            // tree can be matched by id wherever the stored map now sits.
            Object updatedValue = recursiveUnmaskPasswords(updatedSetting.getValue(), existingSetting.getValue());

            updatedSettingImpl.setValue(updatedValue);
        } else {
            return;
        }
    }

    /**
     * Returns a new tree. A masked value is replaced only when its own map carries a string
     * doNotDeleteId, a stored map with that id exists, and the stored value under the same key is
     * a String. Otherwise the mask stays, e.g. when the client dropped the id.
     */
    private Object recursiveUnmaskPasswords(Object object, Object existingObject){
        if(object instanceof List){
            List<?> objectList = (List<?>)object;

            List<Object> updatedList = new ArrayList<>();

            for(Object listEntry : objectList){
                Object updatedObject;

                if(listEntry instanceof List || listEntry instanceof Map){
                    updatedObject = recursiveUnmaskPasswords(listEntry, existingObject);
                } else {
                    updatedObject = listEntry;
                }

                updatedList.add(updatedObject);
            }

            return updatedList;
        } else if(object instanceof Map){
            Map<?,?> objectMap = (Map<?,?>)object;

            Map<Object,Object> updatedMap = new LinkedHashMap<>();

            for(Object mapKey : objectMap.keySet()){
                Object mapValue = objectMap.get(mapKey);

                Object updatedObject;
                if(mapValue instanceof List || mapValue instanceof Map){
                    updatedObject = recursiveUnmaskPasswords(mapValue, existingObject);
                } else {
                    updatedObject = mapValue;

                    if(mapKey instanceof String && isPasswordField((String)mapKey) && PASSWORD_MASK.equals(mapValue)){
                        // The id is read from the incoming map, not from updatedMap, so it is
                        // found whether it comes before or after the secret key.
                        Object doNotDeleteIdObject = objectMap.get(DO_NOT_DELETE_ID);
                        if(doNotDeleteIdObject instanceof String){
                            String doNotDeleteId = (String)doNotDeleteIdObject;

                            Map relatedExistingMap = recursiveFindMapWithDoNotDeleteId(doNotDeleteId, existingObject);
                            if(relatedExistingMap != null){
                                Object realPassword = relatedExistingMap.get(mapKey);
                                if(realPassword instanceof String){
                                    updatedObject = realPassword;
                                }
                            }
                        }

                    }
                }

                updatedMap.put(mapKey, updatedObject);
            }

            return updatedMap;
        } else {
            return object;
        }
    }

    /**
     * Depth-first search that returns the first map whose doNotDeleteId equals the given id, or
     * null. Each branch stops as soon as a nested search finds a match.
     */
    private Map recursiveFindMapWithDoNotDeleteId(String doNotDeleteId, Object object){
        if(object instanceof List){
            List<?> objectList = (List<?>)object;

            Map foundMap = null;
            for(Object listEntry : objectList){
                if(listEntry instanceof List || listEntry instanceof Map){
                    foundMap = recursiveFindMapWithDoNotDeleteId(doNotDeleteId, listEntry);
                }

                if(foundMap != null){
                    break;
                }
            }

            return foundMap;
        } else if(object instanceof Map){
            Map<?,?> objectMap = (Map<?,?>)object;

            Map foundMap = null;
            for(Object mapKey : objectMap.keySet()){
                Object mapValue = objectMap.get(mapKey);

                if(mapValue instanceof List || mapValue instanceof Map){
                    foundMap = recursiveFindMapWithDoNotDeleteId(doNotDeleteId, mapValue);
                } else {
                    if(mapKey.equals(DO_NOT_DELETE_ID) && doNotDeleteId.equals(mapValue)){
                        foundMap = objectMap;
                        break;
                    }
                }

                if(foundMap != null){
                    break;
                }
            }

            return foundMap;
        } else {
            return null;
        }
    }

    /**
     * Changes the given settings in place rather than building a new list. An exception stops the
     * loop, so settings handled before it stay changed and the rest keep their masks.
     */
    public void clearMaskedPasswords(Collection<Setting> settings){
        LOGGER.debug("clearMaskedPasswords settings=...");

        long timestampStart = System.currentTimeMillis();

        try{
            for(Setting setting : settings){
                String settingType = setting.getType();
                if(StringUtil.isNullOrEmpty(settingType)){
                    continue;
                }

                switch(settingType.toLowerCase()){
                    case "text":
                        clearMaskedPasswordFromTextSetting(setting);
                        break;
                    case "password":
                        clearMaskedPasswordFromPasswordSetting(setting);
                        break;
                    case "json":
                        clearMaskedPasswordsFromJsonSetting(setting);
                        break;
                    default:
                        break;
                }
            }
        } catch(Exception ex){
            LOGGER.error("Failed to clear masked passwords of the given settings. Using the masked settings.", ex);
        } finally {
            LOGGER.debug("clearMaskedPasswords time: {} ms", System.currentTimeMillis() - timestampStart);
        }
    }

    /**
     * Blanks the value only for a SimpleSettingImpl whose name looks like a secret and whose value
     * equals the mask exactly.
     */
    private void clearMaskedPasswordFromTextSetting(Setting setting) {
        LOGGER.debug("clearMaskedPasswordFromTextSetting setting=...");

        if(setting == null){
            return;
        }

        SimpleSettingImpl settingImpl = null;
        if(setting instanceof SimpleSettingImpl){
            settingImpl = (SimpleSettingImpl)setting;

            String settingName = setting.getName();
            if(!isPasswordField(settingName)){
                return;
            }

            Object settingValueObject = setting.getValue();
            if(!PASSWORD_MASK.equals(settingValueObject)){
                return;
            }

            settingImpl.setValue(CLEARED_PASSWORD_VALUE);
        } else {
            return;
        }
    }

    /**
     * Any password-typed SimpleSettingImpl still holding the mask is set to the empty string,
     * whatever its name.
     */
    private void clearMaskedPasswordFromPasswordSetting(Setting setting) {
        LOGGER.debug("clearMaskedPasswordFromPasswordSetting setting=...");

        if(setting == null){
            return;
        }

        SimpleSettingImpl settingImpl = null;
        if(setting instanceof SimpleSettingImpl){
            settingImpl = (SimpleSettingImpl)setting;

            Object settingValueObject = setting.getValue();
            if(!PASSWORD_MASK.equals(settingValueObject)){
                return;
            }

            settingImpl.setValue(CLEARED_PASSWORD_VALUE);
        } else {
            return;
        }
    }

    private void clearMaskedPasswordsFromJsonSetting(Setting setting){
        LOGGER.debug("clearMaskedPasswordsFromJsonSetting setting=...");

        if(setting == null){
            return;
        }

        SimpleSettingImpl settingImpl = null;
        if(setting instanceof SimpleSettingImpl){
            settingImpl = (SimpleSettingImpl)setting;

            // Tags maps with ids before clearing, as in processJsonSetting, then writes the
            // cleared tree back. A map already tagged keeps its id, so only secret values equal to
            // the mask become "".
            Object enrichedSettingValue = recursiveProcessJsonValueObject(setting.getValue(), false, false, true);
            settingImpl.setValue(enrichedSettingValue);

            Object maskedSettingValue = recursiveProcessJsonValueObject(enrichedSettingValue, false, true, false);
            settingImpl.setValue(maskedSettingValue);
        } else {
            return;
        }
    }

}
