/*
 * Reads an XML configuration and, when its email-server child has type "smtp", maps that element's
 * attributes onto flat "email.*" property keys. The password passes through StringUtils.decode and
 * is stored again via StringUtils.encode. Any other document produces an empty map.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.utils.StringUtils;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Imports the email server settings from a Surveyor configuration
 * document.
 */
public class PublisherConfigImport {
	private static final Logger logger = Logger.getLogger(PublisherConfigImport.class);
	
	private static final String TYPE = "type";
	private static final String EMAIL_SERVER = "email-server";
	private static final String SMTP = "smtp";
	private static final String PORT = "port";
	private static final String AUTH = "auth";
	private static final String SECURE = "secure";
	private static final String SERVER = "server";
	private static final String PASSWORD = "password";
	private static final String USER = "user";
	private static final String FROM = "from";
	private static final String CONNTYPE = "connType";
	
	private static final String FROM_DISPLAY_NAME = "from-display-report";
	
	/**
	 * Throws JDOMException on malformed XML. The reader is not closed here. Attributes that are
	 * absent are stored as null values.
	 */
	public Map<String,String> importConfig(InputStreamReader in) throws JDOMException  {
		
		Map<String,String> props = new HashMap<String,String>();
		
		SAXBuilder builder = new SAXBuilder();
		// Never resolve external entities from the imported document.
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = builder.build(in);
		Element docRoot = doc.getRootElement();
		Element emailServerElem = docRoot.getChild(EMAIL_SERVER);
		
		if (emailServerElem != null &&
					SMTP.equals(emailServerElem.getAttributeValue(TYPE))) {
			
			String user = emailServerElem.getAttributeValue(USER);
			// If decoding fails, the warning is logged and the password stays "", which is then
			// encoded.
			String password = "";
			try {
				password = StringUtils.decode(emailServerElem
						.getAttributeValue(PASSWORD));
			} catch (Exception e) {
				logger.warn(e.getMessage());
				logger.debug("", e);
			}
			String smtpHost = emailServerElem.getAttributeValue(SERVER);
			String from = emailServerElem.getAttributeValue(FROM);
			String connType = emailServerElem.getAttributeValue(CONNTYPE);
			String fromDisplayName = emailServerElem
					.getAttributeValue(FROM_DISPLAY_NAME);
			
			// Only the exact text "true" enables auth or a secure connection; anything else,
			// including absence, gives false.
			boolean reqAuth = "true".equals(
						emailServerElem.getAttributeValue(AUTH));
			boolean useSecureConnection = "true".equals(
					emailServerElem.getAttributeValue(SECURE));
			
			// Defaults to 25 when the port is absent or not a number, for example "abc".
			int port = 25;
			if (emailServerElem.getAttribute(PORT)!=null) {
				try {
					port = Integer.parseInt(emailServerElem.getAttributeValue(PORT));
				} catch (Exception e) {
					logger.warn(e.getMessage());
					logger.debug("", e);
				}
			}
			
			// Imported settings always arrive disabled, so email stays off until it is switched on
			// separately.
			props.put("email.enabled", "false");
			props.put("email.smtp.server", smtpHost);
			props.put("email.smtp.port", Integer.toString(port));
			props.put("email.smtp.user", user);
			props.put("email.smtp.password", StringUtils.encode(password));
			props.put("email.smtp.from.address", from);
			props.put("email.smtp.secure.connection.type", connType);
			props.put("email.smtp.display.name", fromDisplayName);
			props.put("email.smtp.requires.auth", Boolean.toString(reqAuth));
			props.put("email.smtp.use.secure.connection",
					Boolean.toString(useSecureConnection));
		}
		
		return props;
	}

}
