/*
 * Renders this function's inputs as an HTML report and sends it by email. The recipients come from
 * a semicolon-separated property, and the subject is filled from a template using values from the
 * evaluation context. evaluateEx wraps the inputs in a new report function, turns the result into
 * HTML text through the application publisher, inlines CSS, and swaps images for files gathered
 * into a list, which are then attached to a "related" multipart. The message goes to the
 * application emailer. The returned Html states whether the message was sent; messaging, encoding
 * and JDOM errors are only logged, while an EvaluationException propagates.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.email.EmailUtils;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.publisher.Publisher;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;

public class EmailFunction extends SimpleFunction
{

	private static final Logger logger = Logger.getLogger(EmailFunction.class);
	public static String RECIPIENTS = "recipients";	
	
	public EmailFunction(List<Function>  inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public String getName()
	{
		return "email";
	}

	/**
	 * Sets the email subject from the subject template, filled with the non-null values of the
	 * evaluation context ('@' in keys replaced by '_').
	 */
	private void setEmailSubject(Map evalContext, MimeMessage message) throws MessagingException, EvaluationException
	{
		Properties p = new Properties();

		// Null values are skipped because Properties, being a Hashtable, rejects null values.
		for(Object name: evalContext.keySet())
		{
			Object value = evalContext.get(name);

			if(value!=null)
			{
				// Keys reach the template with '@' replaced by '_'; for example, a context key
				// "@user" is looked up as "_user".
				String keyname = name.toString().replaceAll("@","_");
				p.put(keyname,value);
			}
		}
	
		// Both the subject template property and its placeholders are resolved against p, not
		// against the raw evaluation context.
		message.setSubject(StringUtils.applyTemplate(getPropString("subject",p),"email function",p));
	}

	@Override
	protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry)
	{
		//no input checks
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		List<File> images = new ArrayList<>();
		Html ret = new Html("email");
		
		// This text is replaced only after a successful submit, so any caught exception leaves the
		// "not sent" message in place.
		ret.setBodySection("Message was not sent");
		
		try
		{
			// The list is split on ';', trimmed and stripped of empty entries; for example, "a;
			// b;;" becomes ["a", "b"].
			String[] recipients = Arrays.stream(getPropString(RECIPIENTS,evalContext).split(";"))
										.map(String::trim)
										.filter(s -> !s.isEmpty())
										.toArray(String[]::new);

			MimeMessage message = EmailUtils.buildMimeMessage(App.getConfig().getSmtpServer(true),Arrays.asList(recipients));
			setEmailSubject(evalContext,message);
			// The "related" multipart subtype keeps the HTML body and the image parts together as
			// one message.
			Multipart multipart = new MimeMultipart("related");
			BodyPart messageBodyPart = new MimeBodyPart();
			
			// A new report function takes all of this function's inputs, and its result is cast to
			// Html, so evaluating it must produce Html.
			Function report = FunctionUtils.getOuterFunction("<report />");
			report.getInputs().addAll(getInputs());
			Html content = (Html)report.evaluate(evalContext,getViewLogger());

			Publisher pub = App.getPublisher();
			String bodyClass = null;
			String outputText = pub.getOutputText("", bodyClass, "html",content);
			
			// If reading CSS fails, this is only logged and the message is sent with whatever
			// outputText held at that point.
			try
			{
					outputText = StringUtils.embedCSSIntoHtml(outputText);
					// replaceImages fills the images list, which must happen before attachFiles
					// reads it below.
					outputText = StringUtils.replaceImages(outputText, images);
			}
			catch (IOException e)
			{
					logger.warn("IO Error while geting CSS stylesheets. "+e.getMessage());
			}

			messageBodyPart.setContent(outputText,"text/html; charset=UTF-8");
			multipart.addBodyPart(messageBodyPart);

			try
			{
					StringUtils.attachFiles(images, "image", "image/png", multipart);
			}
			catch (FileNotFoundException e)
			{
					logger.warn("Cannot find image file. " + e.getMessage());
			}
			catch (IOException e)
			{
					logger.warn("IO Error while attaching image file to email. " + e.getMessage());
			}
			message.setContent(multipart);
			message.setSentDate(new Date());
			// The emailer receives the unsplit recipients property string together with fixed
			// "viewCat" and "viewName" arguments.
			App.getEmailer().submit(message, getPropString(RECIPIENTS,evalContext), "viewCat", "viewName");
			ret.setBodySection("Message was sent to " + getPropString(RECIPIENTS,evalContext));
		}
		catch (MessagingException me)
		{
			logger.warn("messaging exception while building email message "+me.getMessage());
		}
		catch (UnsupportedEncodingException uee)
		{
			logger.warn("Unsupported Encoding exception while building email message "+uee.getMessage());
		}
		catch (JDOMException jde)
		{
			logger.warn("JDOM exception."+jde.getMessage());
		}
			
		return ret;
	}


}
