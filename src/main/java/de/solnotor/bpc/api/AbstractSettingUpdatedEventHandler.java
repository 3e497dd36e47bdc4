/*
 * Extracts one Setting from each event and hands it to processSetting. Events without a usable
 * Setting are logged and skipped.
 */
package de.solnotor.bpc.api;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

/**
 * Handles the "moduleUpdated" events of one setting. The event property "setting" holds the
 * updated setting, as a one-element list with masked passwords.
 */
public abstract class AbstractSettingUpdatedEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractSettingUpdatedEventHandler.class);

    @Override
    protected void processEvent(Event event) {
        // The property is accepted either as a bare Setting or as a collection whose first element
        // is a Setting. Only that first element is used and any further elements are ignored. An
        // empty collection or a non-Setting first element leaves setting null.
        Object settingProperty = event.getProperty("setting");
        Setting setting = null;
        if (settingProperty instanceof Setting) {
            setting = (Setting) settingProperty;
        } else if (settingProperty instanceof Collection<?> settings && !settings.isEmpty()
                && settings.iterator().next() instanceof Setting firstSetting) {
            setting = firstSetting;
        }

        if (setting == null) {
            LOGGER.warn("{}: The event has no setting (settingName={}).", getClass().getName(), event.getProperty("settingName"));
            return;
        }
        processSetting(setting);
    }

    public abstract void processSetting(Setting setting);
}
