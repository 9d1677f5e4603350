/*
 * Keeps the Publisher's logo settings and startup delay in config.xml under the given home
 * directory, held in memory as one JDOM document. The constructor parses the file if it exists, or
 * else builds defaults: a reporting element with an empty logo, "center" position and the logo
 * off, and a startup delay of 10. init then copies those attributes into fields. Each setter
 * updates both its field and the matching attribute, then rewrites the whole file. The startup
 * delay is read but never written back.
 */
package com.sl.surveyor.publisher;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Load and save configuration information for the Publisher.  This
 * class reads and writes "config.xml".
 */
public class PublisherConfig {
	private static final Logger logger = Logger.getLogger(PublisherConfig.class);
	
	private static final String DELAY_MINS = "delay-mins";

	private static final String REPORTING = "reporting";
	private static final String STARTUP = "startup";
	private static final String LOGO = "logo";
	private static final String FILENAME = "config.xml";
	
	File configXml;
	/**
	 * The single in-memory copy of the settings; tryToSave serialises all of it, including
	 * elements this class does not read.
	 */
	Document document;
	
	private String logo = "";
	private String logoPos = "center";
	private boolean useLogo = false;
	/**
	 * These defaults stay in place when an attribute is missing or cannot be parsed.
	 */
	private int startupDelayMins = 10;
	
	public PublisherConfig(File appHome) {
		configXml = new File(appHome, FILENAME);
		if (configXml.exists()) {
			SAXBuilder builder = new SAXBuilder();
			try {
				// A malformed file is logged and replaced in memory by defaults; the file on disk
				// keeps its old contents until a setter saves.
				document = builder.build(configXml);
			} catch (JDOMException e) {
				logger.info("Unable to read existing config, creating new one.", e);
			}
		}
		
		// The default document is not written to disk here.
		if (document == null) {
			document = new Document();
			Element rootElem = new Element("config");
			document.setRootElement(rootElem);
			Element reportingElem = new Element(REPORTING);
			reportingElem.setAttribute(LOGO, "");
			reportingElem.setAttribute("logo-pos", "center");
			reportingElem.setAttribute("use-logo", "false");
			rootElem.addContent(reportingElem);
			
			Element startupElem = new Element(STARTUP);
			startupElem.setAttribute(DELAY_MINS, "10");
			rootElem.addContent(startupElem);
		}
		
		init();
	}
	
	/**
	 * The reporting values are read only if a logo attribute exists; logo-pos is then taken as is,
	 * so a missing one becomes null. use-logo is true only for the exact text "true".
	 */
	private void init() {
		Element docRoot = document.getRootElement();
		Element reportingElem = getReportingElem();
		if (reportingElem != null && reportingElem.getAttribute(LOGO) != null) {
			logo = reportingElem.getAttributeValue(LOGO);
			logoPos = reportingElem.getAttributeValue("logo-pos");
			useLogo = "true".equals(reportingElem.getAttributeValue("use-logo"));
		}
		
		Element startupElem = docRoot.getChild(STARTUP);
		if (startupElem != null && startupElem.getAttribute(DELAY_MINS)!=null) {
			try {
				// For example "15" gives 15, while "abc" logs a warning and keeps the current
				// value.
				startupDelayMins = Integer.parseInt(startupElem.getAttributeValue(DELAY_MINS));
			} catch (NumberFormatException ee) {
				logger.warn(new StringBuilder().append("Could not read ").
						append(configXml.getName()).append(".").
						append(STARTUP).append(".").
						append(DELAY_MINS).toString(),
						ee);
			}
		}
	}
	
	/**
	 * @return the startupDelayMins
	 */
	public int getStartupDelayMins() {
		return startupDelayMins;
	}
	
	/**
	 * @return the logo
	 */
	public String getLogo() {
		return logo;
	}

	/**
	 * @param newLogo the logo to set
	 */
	public void setLogo(String newLogo) {
		logo = newLogo;
		getReportingElem().setAttribute(LOGO, newLogo);
		tryToSave();
	}
	
	/**
	 * @return the logo position
	 */
	public String getLogoPos() {
		return logoPos;
	}

	/**
	 * @param newLogoPos the logo position to set
	 */
	public void setLogoPos(String newLogoPos) {
		logoPos = newLogoPos;
		getReportingElem().setAttribute("logo-pos", newLogoPos);
		tryToSave();
	}

	/**
	 * @return use the logo?
	 */
	public boolean getUseLogo() {
		return useLogo;
	}

	/**
	 * @param flag whether to use the logo
	 */
	public void setUseLogo(boolean flag) {
		useLogo = flag;
		getReportingElem().setAttribute("use-logo", Boolean.toString(flag));
		tryToSave();
	}	
	
	/**
	 * Creates and attaches a missing reporting element, so the setters never see null.
	 */
	private Element getReportingElem() {
		Element reportingElem = document.getRootElement().getChild(REPORTING);
		if (reportingElem == null) {
			reportingElem = new Element(REPORTING);
			document.getRootElement().addContent(reportingElem);
		}
		return reportingElem;
	}
	
	/**
	 * Overwrites config.xml with indented output. An IOException is only logged, so memory and
	 * disk can then differ until the next successful save.
	 */
	private void tryToSave() {
		try {
			XMLOutputter outputter = new XMLOutputter("  ");
			outputter.setNewlines(true);
			outputter.setIndent(true);
			FileWriter writer = new FileWriter(configXml);
			try {
				outputter.output(document, writer);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			logger.error("Problems writing out config.xml file.", e);
		}
	}
}
