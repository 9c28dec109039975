/*
 * Keeps one shared Logger per name, creating each on first request at the configured level or
 * INFO, and changes the level of, or closes, all of them together.
 */
package io.github.mivivia.iptvboss.utils.loggers;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.util.ArrayList;
import java.util.List;

public class LoggerManager {

    private static LoggerManager instance;

    /**
     * Static but created by the private constructor, so the static setLogLevel requires
     * getInstance to have run first, or the list is null.
     */
    private static List<Logger> loggers;

    private LoggerManager() {
        loggers = new ArrayList<>();
    }

    public static LoggerManager getInstance() {
        if (instance == null) {
            instance = new LoggerManager();
        }
        return instance;
    }

    public Logger getLogger(String name) {
        for (Logger logger : loggers) {
            if (logger.getLogName().equals(name)) {
                return logger;
            }
        }
        Logger logger = new Logger(name);
        if (IPTVBoss.getConfig() != null) {
            logger.setLogLevel(IPTVBoss.getConfig().getLogLevel());
        } else {
            logger.setLogLevel(LogLevel.INFO);
        }
        loggers.add(logger);
        return logger;
    }

    public static void setLogLevel(LogLevel level) {
        for (Logger logger : loggers) {
            logger.setLogLevel(level);
        }
    }

    public void closeAll() {
        for (Logger logger : loggers) {
            logger.close();
        }
    }

}
