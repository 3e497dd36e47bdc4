// Stand-in for Karaf's log service (org.apache.karaf.log.core.LogService, which Karaf backs with
// Pax Logging): reads and sets the logger levels of log4j-core's running configuration. Only the
// level calls are handed on; the event and appender calls are not supported.
package stubs.karaf;

import java.util.Map;
import java.util.TreeMap;

import org.apache.karaf.log.core.LogService;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.ops4j.pax.logging.spi.PaxAppender;
import org.ops4j.pax.logging.spi.PaxLoggingEvent;

/**
 * Logger names as Karaf uses them: "ROOT" (or none) is the root logger, "ALL" asks for every
 * configured logger, and the level "DEFAULT" removes a logger's own level so it inherits again.
 */
public class Log4jLogService implements LogService {

    private static final String ROOT = "ROOT";
    private static final String ALL = "ALL";
    private static final String DEFAULT = "DEFAULT";

    @Override
    public String getLevel() {
        return getLevel(ROOT).get(ROOT);
    }

    @Override
    public void setLevel(String level) {
        setLevel(ROOT, level);
    }

    /**
     * @return for "ALL" every configured logger with its level, otherwise the given logger with
     * the level it logs at (its own or the inherited one)
     */
    @Override
    public Map<String, String> getLevel(String logger) {
        Configuration configuration = LoggerContext.getContext(false).getConfiguration();
        Map<String, String> levels = new TreeMap<>();
        if (ALL.equalsIgnoreCase(logger)) {
            levels.put(ROOT, configuration.getRootLogger().getLevel().name());
            for (LoggerConfig loggerConfig : configuration.getLoggers().values()) {
                if (!loggerConfig.getName().isEmpty()) {
                    levels.put(loggerConfig.getName(), loggerConfig.getLevel().name());
                }
            }
        } else if (isRoot(logger)) {
            levels.put(ROOT, configuration.getRootLogger().getLevel().name());
        } else {
            levels.put(logger, configuration.getLoggerConfig(logger).getLevel().name());
        }
        return levels;
    }

    @Override
    public void setLevel(String logger, String level) {
        if (DEFAULT.equalsIgnoreCase(level)) {
            if (isRoot(logger)) {
                throw new IllegalStateException("Can not unset the ROOT logger");
            }
            LoggerContext context = LoggerContext.getContext(false);
            context.getConfiguration().removeLogger(logger);
            context.updateLoggers();
            return;
        }
        Level log4jLevel = Level.valueOf(level);
        if (isRoot(logger)) {
            Configurator.setRootLevel(log4jLevel);
        } else {
            Configurator.setLevel(logger, log4jLevel);
        }
    }

    private static boolean isRoot(String logger) {
        return logger == null || logger.isEmpty() || ROOT.equalsIgnoreCase(logger);
    }

    @Override
    public void clearEvents() {
        throw new UnsupportedOperationException("clearEvents is not supported by this stand-in");
    }

    @Override
    public Iterable<PaxLoggingEvent> getEvents() {
        throw new UnsupportedOperationException("getEvents is not supported by this stand-in");
    }

    @Override
    public Iterable<PaxLoggingEvent> getEvents(int maxNumber) {
        throw new UnsupportedOperationException("getEvents is not supported by this stand-in");
    }

    @Override
    public PaxLoggingEvent getLastException(String logger) {
        throw new UnsupportedOperationException("getLastException is not supported by this stand-in");
    }

    @Override
    public void addAppender(PaxAppender appender) {
        throw new UnsupportedOperationException("addAppender is not supported by this stand-in");
    }

    @Override
    public void removeAppender(PaxAppender appender) {
        throw new UnsupportedOperationException("removeAppender is not supported by this stand-in");
    }
}
