package com.sl.surveyor.data.source;

import com.sl.surveyor.App;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.utils.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Static helpers that bring the datasources and modules held in App.getData() in line with the
 * datasource rows stored in the database. The class keeps no state of its own.
 */
public class DataServiceDatasourceHandler
{
    private static final Logger logger = Logger.getLogger(DataServiceDatasourceHandler.class);

    /**
     * This configuration key selects the update mode. "skip" leaves datasources alone and "merge"
     * only adds and updates. Any other value, including the default "replace", also deletes
     * datasources that are absent from the database.
     */
    private static final String DATASOURCE_DAS_UPDATE = "datasource.das.update";
    private static final String DATASOURCE_DAS_UPDATE_SKIP = "skip";
    private static final String DATASOURCE_DAS_UPDATE_MERGE = "merge";
    private static final String DATASOURCE_DAS_UPDATE_REPLACE = "replace";

    /*
     * This is a Runnable class.
     * It performs datasource connections, either run directly or executed by a worker thread.
     */
    private static class DataSourceConnector implements Runnable
    {
        private final Datasource datasource;
        
        public DataSourceConnector(Datasource datasource)
        {
            this.datasource = datasource;
        }

        @Override
        public void run() 
        {
            try
            {
                logger.debug("Connecting datasource: \"" + datasource.getName() + "\"");
                
                // The interface names this argument doAutoRefresh, so every connection started
                // from this class also turns on auto refresh.
                boolean reconnect = true;
                datasource.connect(reconnect);
            }
            catch (Exception e)
            {
                // Every failure is caught and logged here, so a failed connect never reaches the
                // worker thread or a caller that ran this directly.
                logger.error("Error encountered connecting datasource: " + datasource.getName());
                logger.error(e.getMessage());
                logger.debug("", e);
            }
        }
    }

    /*
     * Logs a single datasource showing its properties
     */
    private static void logDSObjectProperties(Datasource datasource, Map<String, Object> propertiesMap)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(datasource.getStatus().toString() + ":   "); // append tag to line up output
        builder.append(datasource.getName() + "=" + datasource.getModule().getName() + ",");
        builder.append(propertiesMap.toString());
        logger.debug(builder.toString());
    }
    
    /*
     * Logs all configured datasources, each with their properties
     */
    private static void logAllDatasources()
    {
        logger.debug("********** Configured Datasources **********");

        for (Datasource ds : App.getData().getDatasources().values())
        {
            Map<String, Object> dsProps = ds.getProperties();
            logDSObjectProperties(ds, dsProps);
        }
        logger.debug("");
    }

    /*
     * 'true' if the named module is a required Das internal module (e.g. "ActiveMetrics", "DAS").
     */
    private static boolean isRequiredDasModule(String moduleName)
    {
        // Names are matched ignoring case. Modules named here are never deactivated, even when no
        // datasource uses them. A null name throws NullPointerException.
        return moduleName.equalsIgnoreCase("ActiveMetrics")
            || moduleName.equalsIgnoreCase("DAS")
            || moduleName.equalsIgnoreCase("TeamQuest AutoPredict");
    }

    /*
     * 'true' if the named datasource is one of the internal datasources named in the configuration
     * (ActiveMetrics DB, application DB, TQ AutoPredict DB).
     */
    private static boolean isInternalDasDatasource(String dsName)
    {
        // Matches the three configured datasource names, ignoring case. These datasources are
        // connected whenever they are seen, and this class never disconnects or deletes them.
        return dsName.equalsIgnoreCase(App.getConfig().getAMDBDatasourceName())
            || dsName.equalsIgnoreCase(App.getConfig().getAppDBDatasourceName())
            || dsName.equalsIgnoreCase(App.getConfig().getTQAutoPredictDBDatasourceName());
    }

    /*
     * Returns an active module with the given name, activating it if needed.
     * Returns null if the named module is not defined or cannot be activated.
     */
    public static Module getModule(String moduleName)
    {
        // getModules() holds only active modules, so an inactive but defined module is activated
        // on demand. If activation fails, the exception is only logged and null is returned, so
        // callers must check for null.
        Module module = App.getData().getModules().get(moduleName);
        if (null == module)
        {
            if (App.getData().getInactiveModules().contains(moduleName))
            {
                try
                {
                    module = App.getData().activateModule(moduleName);
                }
                catch (Exception e)
                {
                    logger.error("Can't activate module '" + moduleName + "'");
                }
            }
            else
            {
                logger.error("Module '" + moduleName + "' is not defined.");
            }
        }
        return module;
    }
    
    /*
     * Ensures that the datasource with the given name is connected.
     * If it is inactive, it is connected right away on the calling thread.
     * Returns 'true' if the datasource exists, 'false' otherwise.
     */
    public static boolean connectRequiredDatasource(String datasourceName)
    {
        // Check if the datasource already exists
        
        Datasource datasource = App.getData().getDatasourceByName(datasourceName);

        // If the datasource does not exist, return an error code and abort

        if (null == datasource)
        {
            logger.error("Required datasource \"" + datasourceName + "\" does not exist.");
            return false;
        }

        // If the datasource is inactive, connect it now rather than through the worker service.
        // If it is initializing, connecting or is connected, do nothing.

        if (Datasource.Status.inactive == datasource.getStatus())
        {
            // This runs on the calling thread and blocks until connect finishes. A failed connect
            // is only logged, and the method still returns true.
            new DataSourceConnector(datasource).run();
        }
        
        return true;
    }

    /*
     * Reads all datasources for metric inputs of type TQ_DATASOURCES.
     * On success, it builds and returns a Map of Datasource Name and Property Collection Pairs.
     * On error, it returns 'null' and logs the error.
     */
    private static Map<String, JSONObject> readMetricInputDatasources(Set<String> activeDSNames)
    {

        // Make sure required datasources are connected

        if (!connectRequiredDatasource(App.getConfig().getAppDBDatasourceName()))
            return null;
        // The second datasource is the one queried below. If either required datasource is
        // missing, the method returns null before any query runs.
        if (!connectRequiredDatasource(App.getConfig().getAMDBDatasourceName()))
            return null;

        // Prepare for database access

        Connection conn = null;
        Statement ss = null;
        ResultSet rss = null;
        String name;
        String module;
        boolean active;
        String properties;

        Map<String, JSONObject> dsMap = new HashMap<>();

        logger.debug("********** Database Datasources **********");
        
        try 
        {
            conn = AppDatabaseConnector.getConnection(App.getConfig().getAMDBDatasourceName());
            // With autocommit off, the read ends with the explicit commit below or with the
            // rollback on error.
            conn.setAutoCommit(false);
            ss = conn.createStatement();
            // Each metric input of TQ_DATASOURCES is one datasource: text1 is its name, text2 its
            // module, rank1 its active flag, and notes its JSON properties.
            rss = ss.executeQuery("SELECT sci_mi_text1, sci_mi_text2, sci_mi_rank1, sci_mi_notes " +
            		"FROM sci_metric_inputs " +
            		"WHERE sci_mi_m_id in " +
            		"(select sci_m_id from sci_metrics where sci_m_name = 'TQ_DATASOURCES')");

            // Enumerate datasources
            
            while (rss.next()) 
            {
                name = rss.getString(1); // sci_mi_text1
                module = rss.getString(2); // sci_mi_text2
                // Only a rank of exactly 1 is active. A rank of 0, any other number, or SQL NULL
                // (which getInt reads as 0) means inactive.
                active = ( 1 == rss.getInt(3) ); // sci_mi_rank1
                properties = rss.getString(4); // sci_mi_notes

                logger.debug((active ? "ACTIVE:   " : "INACTIVE: ") +
                    name + "=" + module + "," + properties);

                // Deserialize the datasource properties
                
                JSONObject jsonProperties = null;
                try
                {
                    // Any parse failure, including valid JSON that is not an object and so fails
                    // the cast, skips only this row.
                    jsonProperties = (JSONObject) new JSONParser().parse(properties);
                }
                catch (Exception e)
                {
                    // Skip this datasource
                    logger.warn("Unable to translate datasource \"" + name + "\" properties to JSON.", e);
                    continue ;
                }

                // Ensure that this datasource has a 'name' property and that it matches the retrieved name.
                // We do this to ensure that all datasources have a 'name' property assigned at this point,
                // complying with what is expected when we create datasources for update and comparison.
                
                String nameProperty = (String) jsonProperties.get("name");
                // This match is case-sensitive, unlike the name checks elsewhere. A row named
                // "Prod" whose property says "prod" is skipped.
                if (null == nameProperty || !nameProperty.equals(name))
                {
                    logger.warn("Datasource \"" + name + "\" : " + "Missing or non-matching datasource 'name' property.");
                    // Skip this datasource
                    continue ;
                }
                
                // The module name is carried inside the property map, replacing any stored
                // "module" key. updateDatasources removes it again before the map is used as
                // datasource properties.
                jsonProperties.put("module", module);
                // activeDSNames may be null when the caller does not need the active flags.
                if (active && null != activeDSNames)
                    activeDSNames.add(name);
                // A later row with the same name replaces the earlier entry in the map.
                dsMap.put(name, jsonProperties);
            }
            logger.debug("");
            conn.commit();
        }
        catch (SQLException e)
        {
            // Any SQL failure throws away the rows already read and returns null, so callers never
            // get a partial map.
            dsMap = null;
            logger.error("Unable to retrieve datasource properties from database: ", e);
            DBUtils.rollback(conn, logger);
        }
        finally
        {
            DBUtils.closeResource(ss,logger);
            DBUtils.closeResource(rss,logger);
            DBUtils.closeResource(conn,logger);
        }
        return dsMap;
    }

    /*
     * Reads all datasources from the database.
     * Returns a map of Datasource Name and Properties pairs
     * on success or null on failure.
     */
    private static Map<String, JSONObject> readDatasources(Set<String> activeDSNames)
    {
        // Prepare for database access

        Connection conn = null;
        Statement ss = null;
        ResultSet rss = null;
        String name;
        String module;
        boolean active;
        String properties;

        // Make sure required datasources are connected
        
        String datasourceName = App.getConfig().getAppDBDatasourceName();
        // Same connect-if-inactive step as connectRequiredDatasource, applied only to the
        // application database, which is also the one queried here.
        Datasource datasource = App.getData().getDatasourceByName(datasourceName);

        // If the datasource does not exist, return an error code and abort

        if (null == datasource)
        {
            logger.error("Required datasource \"" + datasourceName + "\" does not exist.");
            return null;
        }

        // If the datasource is inactive, connect it now rather than through the worker service.
        // If it is initializing, connecting or is connected, do nothing.

        if (Datasource.Status.inactive == datasource.getStatus())
        {
            new DataSourceConnector(datasource).run();
        }
        
        Map<String, JSONObject> dsMap = new HashMap<>();

        logger.debug("********** Database Datasources **********");
        
        try 
        {
            conn = AppDatabaseConnector.getConnection(datasourceName);
            conn.setAutoCommit(false);
            ss = conn.createStatement();
            rss = ss.executeQuery("SELECT name, module, active, properties " +
                "FROM datasource_properties");

            // Enumerate datasources
            
            while (rss.next()) 
            {
                name = rss.getString(1);
                module = rss.getString(2);
                // Here the active flag is a boolean column, unlike the integer rank read by
                // readMetricInputDatasources.
                active = rss.getBoolean(3);
                properties = rss.getString(4);

                logger.debug((active ? "ACTIVE:   " : "INACTIVE: ") +
                    name + "=" + module + "," + properties);

                // Deserialize the datasource properties
                
                JSONObject jsonProperties = null;
                try
                {
                    jsonProperties = (JSONObject) new JSONParser().parse(properties);
                }
                catch (Exception e)
                {
                    // Skip this datasource
                    logger.warn("Unable to translate datasource \"" + name + "\" properties to JSON.", e);
                    continue ;
                }

                // Ensure that this datasource has a 'name' property and that it matches the retrieved name.
                // We do this to ensure that all datasources have a 'name' property assigned at this point,
                // complying with what is expected when we create datasources for update and comparison.
                
                String nameProperty = (String) jsonProperties.get("name");
                if (null == nameProperty || !nameProperty.equals(name))
                {
                    logger.warn("Datasource \"" + name + "\" : " + "Missing or non-matching datasource 'name' property.");
                    // Skip this datasource
                    continue ;
                }
                
                jsonProperties.put("module", module);
                if (active && null != activeDSNames)
                    activeDSNames.add(name);
                dsMap.put(name, jsonProperties);
            }
            logger.debug("");
            conn.commit();
        }
        catch (SQLException e)
        {
            dsMap = null;
            logger.error("Unable to retrieve datasource properties from database: ", e);
            DBUtils.rollback(conn, logger);
        }
        finally
        {
            DBUtils.closeResource(ss,logger);
            DBUtils.closeResource(rss,logger);
            DBUtils.closeResource(conn,logger);
        }
        return dsMap;
    }

    /*
     * Creates and returns a datasource based on the given datasourceName and datasource properties.
     * String properties are converted from the text based datasource storage into
     * their respective object types, using the module's property definitions.
     * Properties without a value are given their preset values.
     */
    private static Datasource createDatasource(Module module, String dsName, JSONObject dbProperties)
    {
        // The loop walks the type's property definitions, not the stored JSON. Stored keys without
        // a definition are dropped, and every defined property gets an entry, which may be null.
        DatasourceType dsType = module.getDatasourceType();
        Map<String, Object> createProps = new HashMap<>();

        for (Map.Entry<String, PropertyDef> entry : dsType.getProperties().entrySet())
        {
            PropertyDef propDef = entry.getValue();
            String propValueStr = (String) dbProperties.get(entry.getKey());
            Object propValueObj = null;
            if (propValueStr != null)
            {
                // Decrypt a value of type password.
                // A decryption error is only logged so it does not abort this and/or subsequent datasource
                // creations/updates.
                if (propDef.getType() == PropertyDef.PASSWORD)
                {
                    try
                    {
                        propValueStr = StringUtils.decryptUsingAes(propValueStr);
                    }
                    catch (Exception e)
                    {
                        // When decryption fails, the stored text is kept and converted as it is.
                        logger.warn(e.getMessage());
                        logger.debug("", e);
                    }
                }
                // toObject may return null here, and that null is stored as the property value.
                propValueObj = PropertyUtils.toObject(propDef.getName(), propDef.getType(), propValueStr, true);
            }
            else
            {
                /*
                 * Assign property preset values when datasource does not have a value.
                 */
                if (propDef.getMode() != PropertyMode.PRESET && propDef.isRequired())
                {
                    // The definition is copied so the shared definition owned by the type is not
                    // switched to preset mode. Only required properties that have no stored value
                    // take their preset. The others use the value of their current mode.
                    propDef = propDef.copy();
                    propDef.moveToMode(PropertyMode.PRESET);
                }
                propValueObj = propDef.getPropertyValue();
            }
            createProps.put(entry.getKey(), propValueObj);
        }

        Datasource newDS = null;

        try
        {
            // No id is passed; the interface says the id is set when the datasource is added. On
            // failure this returns null, and addDatasource then adds nothing.
            newDS =  dsType.createDatasource(null, createProps);
        }
        catch (Exception e)
        {
            logger.error("Error encountered creating datasource: " + dsName);
            logger.error(e.getMessage());
            logger.debug("", e);
        }
        return newDS;
    }

    /*
     * Creates a datasource from the given properties and adds it to surveyor.
     * The datasource is connected if it is active or is a DAS internal datasource.
     */
    public static void addDatasource(Module module, String dsName, boolean active, JSONObject dsProperties)
    {
        logger.debug("Adding datasource: \"" + dsName + "\"");

        // createDatasource uses dsName only in log messages. The datasource's own name comes from
        // its "name" property, which the readers have already checked against the row name.
        Datasource newDS = createDatasource(module, dsName, dsProperties);
        if (null != newDS)
        {
            // The connection is queued on the worker service, so this method returns before the
            // datasource is connected.
            App.getData().addDatasource(newDS);
            
            // Connect the internal DAS datasources or if the 'active' state is set in the config
            if (active || isInternalDasDatasource(newDS.getName()))
                App.getWorkerService().execute(new DataSourceConnector(newDS));
        }
    }
        
    /**
     * Applies a computed change set. A null map means no property differs, so only the active
     * state is reconciled. Otherwise the datasource is disconnected, updated, and then reconnected
     * if it is active or internal.
     */
    private static void performDatasourceUpdate(Datasource datasource, boolean active, Map<String, Object> dsPropsToUpdate)
    {
        boolean connectDatasource = false;
        
        // Retrieve the current status of the datasource.
        
        Datasource.Status status = datasource.getStatus();
        
        // If no properties require updating, check if the active state needs updating
        if (null == dsPropsToUpdate)
        {
            // If the new configuration state is inactive but the datasource is not, disconnect the datasource
            // (internal datasources are never disconnected here).
            if (!active && (Datasource.Status.inactive != status) && !isInternalDasDatasource(datasource.getName()))
            {
                logger.debug("Disconnecting datasource: \"" + datasource.getName() + "\"");
                datasource.disconnect();
            }
            // If the datasource is inactive but should be active (or is internal), flag it for connection.
            else if (Datasource.Status.inactive == status && (active || isInternalDasDatasource(datasource.getName())))
            {
                connectDatasource = true;
            }
        }
        else
        {
            // Otherwise if there is any required update, disconnect the datasource if it is active.
            if (Datasource.Status.inactive != status)
            {
                logger.debug("Disconnecting datasource: \"" + datasource.getName() + "\"");
                // Properties are changed only while the datasource is disconnected. If the update
                // throws, connectDatasource stays false and the datasource is left disconnected.
                datasource.disconnect();
            }
            
            try
            {
                logger.debug("Updating datasource: \"" + datasource.getName() + "\"");

                // Make the required updates to the datasource
                
                App.getData().updateDatasource(datasource, dsPropsToUpdate, false);

                // Set the flag to start the connection processing for the datasource if the new configuration state is 'active'
                // or always for the internal datasources.
                
                connectDatasource = (active || isInternalDasDatasource(datasource.getName()));
            }
            catch (Exception e)
            {
                logger.error("Exception encountered updating datasource: " + datasource.getName());
                logger.error(e.getMessage());
                logger.debug("", e);
            }
        }
        
        // Connect the datasource by means of the worker service.
        if (connectDatasource)
            App.getWorkerService().execute(new DataSourceConnector(datasource));
    }

    /*
     * Properties that remain unchanged are left untouched in the current datasource object.
     * Changed properties will be copied into a temporary datasource properties Map,
     * performing any String to Object conversions as required.
     */
    public static void updateDatasource(Module module, Datasource datasource, boolean active, JSONObject dsProperties)
    {
        logger.debug("Checking datasource: \"" + datasource.getName() + "\"...");
        // This map is only read. All changes go into the copy made on the first difference.
        Map<String, Object> dsProps = datasource.getProperties();
        Map<String, Object> dsPropsToUpdate = null;
        DatasourceType dsType = module.getDatasourceType();
        Map<String, PropertyDef> dsTypeProps = dsType.getProperties();
        // Stored values are expected to be strings. A property missing from the stored JSON keeps
        // its current value, because only stored keys are visited.
        Set<Map.Entry<String, String>> entries = dsProperties.entrySet();
        for (Map.Entry<String, String> entry : entries)
        {
            final String dbPropName = entry.getKey();
            String dbPropValueStr = entry.getValue();

            // Retrieve the property definition based in its name.
            // Skip if missing.
            PropertyDef propDef = dsTypeProps.get(dbPropName);
            if (null == propDef)
            {
                logger.warn("Datasource \"" + datasource.getName() + "\" property definition does not exist for property: " + dbPropName);
                continue;
            }
            
            // Decrypt a value of type password.
            // A decryption error is only logged so it does not abort this and/or subsequent datasource
            // creations/updates.
            if (propDef.getType() == PropertyDef.PASSWORD)
            {
                try
                {
                    dbPropValueStr = StringUtils.decryptUsingAes(dbPropValueStr);
                }
                catch (Exception e)
                {
                    logger.warn(e.getMessage());
                    logger.debug("", e);
                }
            }

            // Convert string to correct object type. Properties that cannot be converted are skipped.
            Object dbPropValueObj = PropertyUtils.toObject(propDef.getName(), propDef.getType(), dbPropValueStr, true);
            // This also catches values that toObject returns as null, so a stored property can
            // never set an existing value to null.
            if (null == dbPropValueObj)
            {
                logger.warn("Datasource \"" + datasource.getName() + "\" Property \"" 
                    + dbPropName +
                    "\" : Unable to convert string value to object: " + dbPropValueStr);
                continue;
            }

            // Determine if the property changed and decide what to do.

            // Retrieve the current datasource property object with the given name.
            Object dsPropValueObj = dsProps.get(dbPropName);
            
            // If it exists and is equal to the retrieved datasource property, skip to the next property without any further processing
            if (null != dsPropValueObj && dsPropValueObj.equals(dbPropValueObj))
                continue;
            
            // The database property value does not match the datasource.
            if (logger.isDebugEnabled())
            {
                if (null == dsPropValueObj)
                {
                    logger.debug("Datasource \"" + datasource.getName()
                        + "\" Adding Property: \"" + dbPropName
                        + "\" Value: \"" + dbPropValueObj + "\"");
                }
                else
                {
                    logger.debug("Datasource \"" + datasource.getName()
                        + "\" Updating Property: " + dbPropName
                        + ": \"" + dsPropValueObj + "\" -> \"" + dbPropValueObj + "\"");
                }
            }

            // Get the properties copy object.
            // The copy happens once. All further property changes are performed on this object.
            if (null == dsPropsToUpdate)
                dsPropsToUpdate = new HashMap<>(dsProps);
            
            // Put the current property.
            dsPropsToUpdate.put(dbPropName, dbPropValueObj);

        } // for dsPropsEntry...
        
        if (logger.isDebugEnabled())
        {
            logger.debug("Checking datasource: \"" + datasource.getName() + "\"...COMPLETE: "
                    + ((null != dsPropsToUpdate)? "Performing Updates" : "No Updates Required"));
        }

        // This is called even when nothing changed, so a flip of the active flag still connects or
        // disconnects the datasource.
        performDatasourceUpdate(datasource, active, dsPropsToUpdate);

    }

    /*
     * Handle application specific unreferenced datasources.
     * This routine identifies its application specific logic and calls into
     * the corresponding processing method.
     */
    public static void processUnreferencedDatasources(Map<String, JSONObject> dsPropMap)
    {
        // Only the DAS application type has handling here. Any other type is only logged.
        if (App.isDas())
            processUnreferencedDasDatasources(dsPropMap);
        else
            logger.error("Unknown DataService Type");
    }

    /*
     * Deletes all datasources from surveyor that don't exist in the retrieved datasource map except for the DAS
     * internal datasources, which are connected if inactive.
     */
    private static void processUnreferencedDasDatasources(Map<String, JSONObject> dsPropMap)
    {
        for (Datasource ds : App.getData().getDatasources().values())
        {
            // If the datasource does not exist in the given map, it must be deleted in Surveyor.
            if (null == dsPropMap.get(ds.getName()))
            {
                // Delete the datasource, disconnecting it if active.
                if (!isInternalDasDatasource(ds.getName()))
                {
                    // Disconnect the datasource if it is active
                    if (ds.getStatus() != Datasource.Status.inactive)
                    {
                        logger.debug("Disconnecting datasource: \"" + ds.getName() + "\"");
                        ds.disconnect();
                    }
                    logger.debug("Deleting datasource: \"" + ds.getName() + "\"");
                    App.getData().removeDatasource(ds);
                }
                // Connect the DAS internal datasources if they are not already connected.
                else if (Datasource.Status.inactive == ds.getStatus())
                {
                    App.getWorkerService().execute(new DataSourceConnector(ds));
                }
            }
        }
    }

    /*
     * This routine deactivates modules that are not required by any existing datasource.
     */
    private static void deactivateUnreferencedModules()
    {
        // Build a set of all module names that are referenced by datasources.
        // This will be our filter for activated modules that can be deactivated.

        Set<String> referencedModuleNames = new HashSet<>();
        // This is called after deletions, so modules used only by removed datasources are no
        // longer counted as referenced.
        for (Datasource ds : App.getData().getDatasources().values())
        {
            referencedModuleNames.add(ds.getModule().getName());
        }
        
        // For each of the active modules, deactivate it if it is not in the module names set.

        for (Module module : App.getData().getModules().values())
        {
            String moduleName = module.getName();
            if (!referencedModuleNames.contains(moduleName) && !isRequiredDasModule(moduleName) )
            {
                try
                {
                    App.getData().deactivateModule(module);
                }
                catch (Exception e)
                {
                    logger.error("Unable to deactivate module: " + module.getName());
                    logger.error(e.getMessage());
                    logger.debug("", e);
                }
            }
        }
    }

    /**
     * Check if the flag for loading datasources from ActiveMetrics is set.
     * This is computed from the application type and the combined configuration properties.
     * 
     * @return true if datasources should be loaded from ActiveMetrics
     */
    public static boolean loadDSFromActiveMetrics()
    {
        boolean loadFromAMDB = false;

        if (App.isDas())
        {
            // A missing key defaults to replace. Only "skip", in any case, turns loading off.
            String dasUpdateProperty = App.getConfig().getCombinedProps().getProperty(DATASOURCE_DAS_UPDATE, DATASOURCE_DAS_UPDATE_REPLACE);
            if (!DATASOURCE_DAS_UPDATE_SKIP.equalsIgnoreCase(dasUpdateProperty))
            {
                loadFromAMDB = true;
            }
        }

        return loadFromAMDB;
    }

    /*
     * Common routine used to update the surveyor datasources.
     */
    public static void updateDatasources()
    {
        String dasUpdateProperty = App.getConfig().getCombinedProps().getProperty(DATASOURCE_DAS_UPDATE, DATASOURCE_DAS_UPDATE_REPLACE);
        if (DATASOURCE_DAS_UPDATE_SKIP.equalsIgnoreCase(dasUpdateProperty))
        {
            logger.debug("Updating Datasources from Database: Skipping Update");
            return;
        }
        else
        {
            // Any value other than "merge", in any case, replaces. A misspelled value therefore
            // also deletes datasources.
            boolean replaceDatasources = !dasUpdateProperty.equalsIgnoreCase(DATASOURCE_DAS_UPDATE_MERGE);
            logger.debug("Updating Datasources from Database: " + (replaceDatasources? "Replacing Datasources" : "Merging Datasources"));

            Set<String> activeDSNames = new HashSet<>();
            // A null result means the read failed, and nothing is added, updated, deleted or
            // deactivated.
            Map<String, JSONObject> dsPropMap = readMetricInputDatasources(activeDSNames);
            
            if (null != dsPropMap)
            {
                // Log all configured datasources.
                
                if (logger.isDebugEnabled())
                    logAllDatasources();

                for (Map.Entry<String, JSONObject> entry : dsPropMap.entrySet())
                {
                    String dsName = entry.getKey();
                    JSONObject properties = entry.getValue();

                    // Extract the module name from the retrieved properties.
                    // This field does not exist as a datasource property so we can safely obtain it and remove it from the properties Map.
                    // We remove it because we don't want it to eventually get passed into the datasource properties.
                    String moduleName = (String) properties.remove("module");

                    if (null == moduleName || moduleName.isEmpty())
                    {
                        logger.error("Missing module name for datasource: " + dsName);
                        continue;
                    }

                    // Obtain the named module object.
                    Module module = getModule(moduleName);
                    if (null == module)
                    {
                        logger.error("Unable to obtain active module for datasource: " + dsName);
                        continue;
                    }

                    // Find the existing datasource by name.
                    // If not found this is a new datasource.  Otherwise it is an existing datasource.

                    Datasource datasource = App.getData().getDatasourceByName(dsName);

                    // If the new datasource does not exist, create and configure it.

                    boolean active = activeDSNames.contains(dsName);
                    if (null == datasource)
                    {
                        addDatasource(module, dsName, active, properties);
                    }
                    
                    // Otherwise if the given datasource already exists, examine all of its properties and update them as required.

                    else
                    {
                        updateDatasource(module, datasource, active, properties);
                    }
                }

                // when true, datasources missing from the database are deleted
                if (replaceDatasources)
                    processUnreferencedDatasources(dsPropMap);
                
                // This runs in merge mode as well, so any module no longer used by a datasource is
                // deactivated.
                deactivateUnreferencedModules();
            }
        }

    }

}
