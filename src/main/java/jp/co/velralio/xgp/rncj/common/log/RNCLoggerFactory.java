package jp.co.velralio.xgp.rncj.common.log;

import java.util.logging.Logger;

/**
 * Creates the loggers of the plug-ins.
 */
public final class RNCLoggerFactory {

    /**
     * Default Constructor.
     */
    private RNCLoggerFactory() {
    }

    /**
     * Return the logger of a class. The group comes first in the logger's name, so that the level of
     * a whole group can be set at once in the java.util.logging configuration, e.g.
     * "rncj_snmp_core.level = FINEST".
     *
     * @param clazz class that logs
     * @param group log group of the class
     * @return logger named "group.class name"
     */
    public static RNCLogger getLogger(Class clazz, String group) {
        // The same name gives the same java.util.logging logger, so repeated calls share its level
        // and handlers. The source shown is the plain class name, without the group.
        return new RNCLogger(Logger.getLogger(group + "." + clazz.getName()), clazz.getName());
    }
}
