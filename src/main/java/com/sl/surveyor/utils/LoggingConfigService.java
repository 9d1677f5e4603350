package com.sl.surveyor.utils;

/**
 * Reads and replaces the logging configuration; the boolean results report whether a reset or save
 * succeeded.
 */
public interface LoggingConfigService
{

    /**
     * Replace the current logging config with default.
     */
    boolean resetLoggingToDefaultConfig();

    /**
     * Retrieve the current logging configuration as a string.
     */
    String getLoggingConfiguration() throws Exception;

    /**
     * Save the provided logging configuration string as the logging configuration.
     * @param xml
     */
    boolean saveLoggingConfiguration(String xml) throws Exception;

}
