/*
 * Configures log4j on servlet context start, logs a header and the size of a bare Object, then
 * starts App. The startup properties come from the web app directory and the first connector in
 * server.xml. Per-logger levels are applied only after App.start returns. Any exception during
 * startup is logged and not rethrown, and context shutdown does nothing.
 */
package com.sl.surveyor.servlets;

import com.sl.surveyor.App;
import com.sl.surveyor.log.SurveyorRollingFileAppender;

import eu.javaspecialists.tjsn.memory.FalseFilter;
import eu.javaspecialists.tjsn.memory.MemoryCounterAgent;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Servlet context listener that configures logging and starts the application.
 */
public class Startup implements ServletContextListener
{

  /**
   * The logger
   */
  private static Logger logger;

  /**
   * The bundle used for i18n
   */
  protected ResourceBundle bundle = ResourceBundle.getBundle("messages");

  /**
   * Context destroyed.
   *
   * @param sce the sce
   */
  @Override
  public void contextDestroyed(ServletContextEvent sce)
  {
    // not required
  }

  /**
   * Load log levels.
   *
   * @param logLevelsFile the log levels file
   */
  public static void loadLogLevels(String logLevelsFile)
  {

    Properties prop = new Properties();
    FileInputStream input = null;

    try
    {

      input = new FileInputStream(logLevelsFile);
      // load a properties file
      prop.load(input);

      // apply the configured level to each logger
      for (String loggerName : prop.stringPropertyNames())
      {
        Logger logger = Logger.getLogger(loggerName);

        String levelStr = prop.getProperty(loggerName);
        // "<inherited>" gives a null level, so the logger takes its parent's level; any other text
        // goes through Level.toLevel, which falls back to DEBUG when the text is not a known
        // level.
        Level level = "<inherited>".equals(levelStr) ? null : Level.toLevel(levelStr);

        logger.setLevel(level);

      }
    }
    catch (Exception ex)
    {
      // A missing or unreadable file is only printed; levels set before the failure stay in
      // effect.
      ex.printStackTrace();
    }
    finally
    {
      if (input != null)
      {
        try
        {
          input.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Context initialized.
   *
   * @param sce the sce
   */
  @Override
  public void contextInitialized(ServletContextEvent sce)
  {
    try
    {
      String webInfPath = sce.getServletContext().getRealPath("WEB-INF");
      // The file is checked for changes every 30000 ms, i.e. every 30 seconds.
      PropertyConfigurator.configureAndWatch(webInfPath + "/classes/log4j.properties", 30000);
      logger = Logger.getLogger(Startup.class);

      SurveyorRollingFileAppender.writeLogHeader();

      logger.info("Basic object size: " + MemoryCounterAgent.deepSizeOf(new Object(), new FalseFilter()) + " bytes");

      startSurveyor(webInfPath);
    }
    catch (Exception e)
    {
      logger.error("", e);
    }
  }

  /**
   * Start surveyor.
   *
   * @param appDir the app dir
   * @throws JDOMException the jDOM exception
   */
  public static void startSurveyor(String appDir) throws JDOMException
  {
    Properties props = new Properties();
    props.setProperty("app.dir", appDir);
    // The web root is the parent of WEB-INF, e.g. "/srv/app/WEB-INF" gives "/srv/app".
    String webroot = new File(appDir).getParentFile().getPath();
    props.setProperty("app.webroot", webroot);

    SAXBuilder builder = new SAXBuilder();
    // The relative path is resolved against the process working directory, not the web app.
    Document doc = builder.build(new File("conf" + File.separatorChar + "server.xml"));
    Element root = doc.getRootElement();
    // Only the first Service and its first Connector are read.
    Element connectorElem = root.getChild("Service").getChild("Connector");
    props.setProperty("server.port", connectorElem.getAttributeValue("port"));

    // server.secureport is set only when the connector has a redirectPort.
    if (connectorElem.getAttributeValue("redirectPort") != null)
    {
      props.setProperty("server.secureport", connectorElem.getAttributeValue("redirectPort"));
    }

    App.start(props, false);

    // Applied after App.start, so these levels replace any set during startup.
    loadLogLevels(appDir + "/classes/log-levels.properties");

  }
}
