package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.email.EmailUtils;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ReportTarget.Format;
import com.sl.surveyor.publisher.ReportTarget.ReportOption;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;

/**
 * Creates the event instances for a schedule's targets and runs the matching
 * report generator for each of them.
 *
 */
public class SurveyorInstanceReportGenerator implements ReportGenerator {
	/**
	 * Per-target working state: applyInstanceTemplate and the location helpers read this instance
	 * and the schedule field, so both must be set before they are called.
	 */
	private static final Logger logger = Logger.getLogger(SurveyorInstanceReportGenerator.class);
	private ReportEventInstance eventInstance;	//current event/target/report
	private ReportSchedule schedule;

    /**
     * @param sched
     * @param messages
     * @return always null
     * @throws Exception
     */
    @Override
    public ReportEvent generateReport(ReportSchedule sched, List<EventMessage> messages) throws Exception {
        return null;
    }

	 /**
     * @param sched
     * @param event
	 * @param messages
     * @return always null
     * @throws Exception
     */
    @Override
    public ReportEvent generateReport(ReportSchedule sched, ReportEvent event, List<EventMessage> messages) throws Exception {

		ScheduleStore ss = App.getScheduleStore();
		this.schedule = sched;
		for(ReportEventInstance rei: event.getInstances()){
			// Re-reads the instance from the store, so a disable or abort saved since the
			// instances were created is seen here.
			rei = ss.getEventInstance(rei.getId());	//refresh quick
			if (rei.getStatus() == ReportEventInstanceStatus.disabled || rei.getStatus() == ReportEventInstanceStatus.aborted){
				continue;
			}

			//now get the correct report generator
	        SurveyorReportGenerator rg = null;
	        if(rei.getReportOption() == ReportOption.file){
	        	if(rei.getFormat() == Format.pdf){
	        		rg = new PdfReportGenerator(rei);
	        	} else if(rei.getFormat() == Format.word){
	        		rg = new WordReportGenerator(rei);
	        	}else if(rei.getFormat() == Format.csv){
	        		rg = new CsvReportGenerator(rei);
	        	} else {
	        		rg = new HtmlReportGenerator(rei);
	        	}
	        }else if(rei.getReportOption() == ReportOption.email){
	        	if(rei.getFormat() == Format.pdf){
	        		rg = new SurveyorEmailPdfReportGenerator(rei, App.getConfig().getSmtpServer());
	        	} else if(rei.getFormat() == Format.word){
	        		rg = new SurveyorEmailWordReportGenerator(rei, App.getConfig().getSmtpServer());
	        	}else if(rei.getFormat() == Format.csv){
	        		rg = new SurveyorEmailCsvReportGenerator(rei, App.getConfig().getSmtpServer());
	        	} else {
		            rg = new SurveyorEmailReportGenerator(rei,  App.getConfig().getSmtpServer());
	        	}
	        } else if(rei.getReportOption() == ReportOption.file_and_email){
	        	if(rei.getFormat() == Format.pdf){
	        		rg = new SurveyorWeblinkPdfReportGenerator(rei,  App.getConfig().getSmtpServer(), true);
	        	} else if(rei.getFormat() == Format.word){
	        		rg = new SurveyorWeblinkWordReportGenerator(rei,  App.getConfig().getSmtpServer(), true);
	        	} else if(rei.getFormat() == Format.csv){
	        		rg = new SurveyorWeblinkCsvReportGenerator(rei,  App.getConfig().getSmtpServer(), true);
	        	} else {
	        		rg = new SurveyorWeblinkHtmlReportGenerator(rei,  App.getConfig().getSmtpServer(), true);
	        	}
	        } else if(rei.getReportOption() == ReportOption.web_link_only){
	        	if(rei.getFormat() == Format.pdf){
	        		rg = new SurveyorWeblinkPdfReportGenerator(rei,  App.getConfig().getSmtpServer(), false);
	        	} else if(rei.getFormat() == Format.word){
	        		rg = new SurveyorWeblinkWordReportGenerator(rei,  App.getConfig().getSmtpServer(), false);
	        	} else if(rei.getFormat() == Format.csv){
	        		rg = new SurveyorWeblinkCsvReportGenerator(rei,  App.getConfig().getSmtpServer(), false);
	        	} else {
	        		rg = new SurveyorWeblinkHtmlReportGenerator(rei,  App.getConfig().getSmtpServer(), false);
	        	}
	        	
	        } else {
	            throw new Exception("Invalid report Option");
	        }
	        try{
				// Templates in the target generator resolve against the instance's creation date,
				// not the run time, so names and paths match those computed in
				// generateReportInstances.
				rg.setBaseDate(rei.getCreationDate());
				rei.setExecutionStart(new Date());
				// The running status is saved before generation starts, so the stored instance
				// shows it as in progress while the report is built.
				rei.setStatus(ReportEventInstanceStatus.running);
				ss.update(rei);
		        rg.generateReport(sched, messages);
		        ss.replaceEventMessages(rei, new ArrayList<EventMessage>(rei.getMessages()));
		        ss.update(rei);
	        }catch (Exception ex) {//catch here otherwise it will skip them all
				logger.warn(ex.getMessage());
	        	logger.debug("", ex);
				rei.setStatus(ReportEventInstanceStatus.error);
				rei.addMessage(EventMessage.Type.ERROR, ex.getMessage());
				try {
					ss.replaceEventMessages(rei, new ArrayList<EventMessage>(rei.getMessages()));
					ss.update(rei);
				} catch (Exception updateEx) {
					logger.warn(updateEx.getMessage());
					logger.debug("", updateEx);
				}
			}
		}

	     //send summary email if requested by the schedule
		if(sched.emailSummary()){
			sendSummaryEmail(ss, event);
		}


        return null;
    }


	private void sendSummaryEmail(ScheduleStore ss, ReportEvent event) throws Exception {
		// Not specified
        if (App.getConfig().getSmtpServer() == null) {
            // The summary cannot be sent without an SMTP server. The exception leaves
            // generateReport after all instances have run.
            throw new Exception("No email server has been defined.");
        }

        // process email recipients
        List<String> recipients = schedule.getEmailRecipients();
        MimeMessage message = EmailUtils.buildMimeMessage(App.getConfig().getSmtpServer(), recipients);
        message.setSubject("Summary Report for " + schedule.getName());
        //Multipart part with no attachments
        Multipart multipart = new MimeMultipart("related");	//just a body part
        // first part (the html)
        BodyPart messageBodyPart = new MimeBodyPart();
        String msgString = createEmailMessage(ss, event);
        // The HTML body is declared as windows-1252.
        messageBodyPart.setContent(msgString, "text/html; charset=windows-1252");
        multipart.addBodyPart(messageBodyPart);
        //no attachments
        message.setContent(multipart);
        // send the report
        App.getEmailer().submit(message, StringUtils.toString(recipients, ";"), schedule.getCategory().getName(), schedule.getName());

	}

	/**
	 * @param sched
	 * @param messages
	 * @return the event with one instance per target
	 */
	@Override
	public ReportEvent generateReportInstances(ReportSchedule sched, List<EventMessage> messages){
		ReportEvent ret = new ReportEvent();

		this.schedule = sched;

		List<ReportTarget> targets = App.getScheduleStore().getTargets(this.schedule);
		for(ReportTarget target: targets){
			this.eventInstance = new ReportEventInstance(messages);

			this.eventInstance.setCreationDate(new Date());	//now
				// Disabled targets still get an instance so they appear in the event. Their
				// directories are not created.
				if(!target.isEnabled()){
					this.eventInstance.setStatus(ReportEventInstanceStatus.disabled);
				} else{
					this.eventInstance.setStatus(ReportEventInstanceStatus.pending);
				}
			//target vars
			this.eventInstance.setInputs(target.getInputs());
			this.eventInstance.setEmailDestination(target.getEmailDestination());
			this.eventInstance.setFormat(target.getFormat());
			this.eventInstance.setReportOption(target.getRepOption());
			// The title is resolved with the current time, not the instance's creation date.
			this.eventInstance.setTitle(applyInstanceTemplate(schedule.getTitleTemplate()));

			String fileName = applyInstanceTemplate(target.getFileName());
			//pretty always shoud remove special chars!!
			fileName = StringUtils.replaceSpecialCharForFilename(fileName, false);
			this.eventInstance.setFileName(fileName);
			//and set the destination for reference
			if(target.getRepOption() == ReportOption.email){
				this.eventInstance.setLocation("");	//just stored in email

			} else{
				if(target.getFormat() == Format.html){
					getHtmlFileLocation(target);

				}else{
					if(target.getFormat() == Format.pdf){
						this.getFileLocation(target, Format.pdf, fileName);

					}else if(target.getFormat() == Format.word){
						this.getFileLocation(target, Format.word, fileName);

					}else if(target.getFormat() == Format.csv){
						this.getFileLocation(target, Format.csv, fileName);

					}
				}
			}

			ret.getInstances().add(this.eventInstance);
		}


		return ret;	//contains the instance
	}




	private void getHtmlFileLocation(ReportTarget target) {
		String slash = File.separator;
		File reportsRoot = App.getPublisherReportsDir();

		String[] dirs = target.getFileDestinations();
		//ok we always do this, so we can have reports regenerate also be published
		String locs = "";	//start
		for(String dirTemplate: dirs){
			File reportDir;
			// A destination that already names index.html is stored unresolved. Its parent
			// directory is created, under the web root when it starts with reports.
			if(dirTemplate.endsWith("index.html")){	//give correct loc and dont resolve

				//make sure the one option and just the local location if absolute 
				locs += dirTemplate +";";

				if(dirTemplate.startsWith("reports")){
					dirTemplate = StringUtils.strReplace(dirTemplate, "/", slash);
					reportDir = new File(App.getWebRoot(), dirTemplate).getParentFile();
				}else{
					reportDir = new File(dirTemplate).getAbsoluteFile().getParentFile();
				}
			} else{	//also fixup 1 level html destinations specified by a slash
				if(dirTemplate.endsWith("/")){
					dirTemplate = dirTemplate.substring(0,dirTemplate.length()-1);
				}

				//SINGLE QUOTES
				dirTemplate = dirTemplate.replaceAll("'", "\"");
				String rdir = applyInstanceTemplate(dirTemplate);	//full pathish
				String rdirStr = StringUtils.strReplace(rdir, "/", slash);
				//pretty always shoud remove special chars!!
				rdirStr = StringUtils.replaceSpecialCharForFilename(rdirStr, true);
				logger.debug("Resolved Template = "+rdirStr);
				reportDir = new File(rdirStr);

				// So if a / is specified then it will be in the report folder, else a local path
				//which can be relative or absolute.
				if(reportDir.isAbsolute()){
					rdirStr = reportDir.getPath(); //so safe os
				}else{
					if(rdirStr.startsWith("/")){
						rdirStr = rdirStr.substring(1);
					}

					try{
						reportDir = new File(reportsRoot, rdirStr);
						rdirStr = reportDir.getCanonicalPath(); //this resolves the ../stuff so get relative to reports root!!!
						//now remove
						String reportsRootPath = reportsRoot.getCanonicalPath();
						// The path is made relative to the reports root. For example, a root of
						// /srv/reports and a resolved /srv/reports/daily/Sales give daily/Sales,
						// stored as reports/daily/Sales/index.html. A path that resolves outside
						// the root stays absolute and is stored as it is.
						if(rdirStr.startsWith(reportsRootPath)){
							rdirStr = rdirStr.substring(Math.min(reportsRootPath.length()+1, rdirStr.length())); //+1 remove slash start (we add when needed...)
						}
					}catch (IOException e) {
						logger.warn(e.getMessage());
						logger.debug("", e);
					}
				}

				//if absolute just use instead
				if(new File(rdirStr).isAbsolute()){
					locs += rdirStr + slash + "index.html;";
				} else {
					rdirStr = StringUtils.strReplace(rdirStr, "\\", "/"); //for the weblink
					locs += "reports/"+rdirStr+"/index.html;";
				}

			}

			if(target.isEnabled()){
				reportDir.mkdirs();
			}
		}


		//all of the locations in 1 field
		eventInstance.setLocation(locs.substring(0, locs.length()-1));

	}




	//files and email and weblink store the pdf files the same way
	private void getFileLocation(ReportTarget target, Format format, String fileNameStr) {
		String slash = File.separator;
		File reportsRoot = App.getPublisherReportsDir();

		String[] dirs = target.getFileDestinations();

		//ok we always do this, so we can have reports regenerate also be published
		String locs = "";	//start
		for(String dirTemplate: dirs){
			String suffix = ".pdf";	//this is used now for the untemplated or no filename versions
			if (format == Format.word) {
				suffix = ".doc";
			} else if (format == Format.csv) {
				suffix = ".csv";
			}

			File reportDir;
			// A destination already ending in the format's suffix is stored unresolved, and only
			// its parent directory is created.
			if(dirTemplate.endsWith(suffix)){	//allow the already templated version to work
				//only HTML uses relative, PDF resolves and uses full
				//WARNING: unless on webroot reports!!!
				locs += dirTemplate +";";

				if(dirTemplate.startsWith("reports")){
					dirTemplate = StringUtils.strReplace(dirTemplate, "/", slash);
					reportDir = new File(App.getWebRoot(), dirTemplate).getParentFile();
				}else{
					reportDir = new File(dirTemplate).getAbsoluteFile().getParentFile();
				}


			} else{	//also fixup 1 level destinations specified by a slash
				if(dirTemplate.endsWith("/")){
					dirTemplate = dirTemplate.substring(0,dirTemplate.length()-1);
				}

				//SINGLE QUOTES
				dirTemplate = dirTemplate.replaceAll("'", "\"");
				String rdir = applyInstanceTemplate(dirTemplate);
				String rdirStr = StringUtils.strReplace(rdir, "/", slash);
				//pretty always shoud remove special chars!!
				rdirStr = StringUtils.replaceSpecialCharForFilename(rdirStr, true);
				logger.debug("Resolved Template = "+rdirStr);
				reportDir = new File(rdirStr);

				// So if a / is specified then it will be in the report folder, else a local path
				//which can be relative or absolute.
				if(!reportDir.isAbsolute()){
					//just go under reports(safe os)
					if(rdirStr.startsWith("/")){
						rdirStr = rdirStr.substring(1);
					}

					reportDir = new File(reportsRoot, rdirStr);
				}

				//if absolute just use instead
				if(new File(rdirStr).isAbsolute()){
					// A location can be absolute, so it stays a file path and is not turned into a
					// web link.
					locs += reportDir.getPath() + slash + fileNameStr +suffix +";";	//just the filename (and not actually a dir - just a way to get it down for web PDFs)
				} else {
					boolean addReportsPath = false;
					
					File f = new File(reportDir.getPath(), fileNameStr+suffix);
					try{
						rdirStr = f.getCanonicalPath(); //this resolves the ../stuff so get relative to reports
						
						String reportsRootPath = reportsRoot.getCanonicalPath();
						// Unlike the HTML case, the separator is kept here.
						// /srv/reports/daily/Sales.pdf becomes /daily/Sales.pdf, stored as
						// reports/daily/Sales.pdf. Outside the root, no reports prefix is added.
						if(rdirStr.startsWith(reportsRootPath)){
							addReportsPath = true;
							rdirStr = rdirStr.substring(reportsRootPath.length()); //keeps the leading separator
						}
					}catch (IOException e) {
						logger.warn(e.getMessage());
						logger.debug("", e);
					}
					
					//get relative to reports
					rdirStr = StringUtils.strReplace(rdirStr, "\\", "/"); //for the weblink
					locs += (addReportsPath?"reports":"") + rdirStr +";";
				}
			}

			if(target.isEnabled()){
				reportDir.mkdirs();
			}
		}


		//all of the locations in 1 field
		eventInstance.setLocation(locs.substring(0, locs.length()-1));

	}


	/**
	 *
	 * @param template None-null.
	 * @return the template with values substituted.
	 */
	protected String applyInstanceTemplate(String template){
		//Use as the event vars
		return applyInstanceTemplate(template, new Date());
	}



	protected String applyInstanceTemplate(String template, Date baseDate){
		//Use as the event vars

		String ret = null;

		Map<String, Object> p = new HashMap<String, Object>();

		// Each call makes new format objects, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

		// For example, "Weekly Sales #2" becomes "Weekly_Sales__2".
		String name = schedule.getName().replace(' ', '_');	//ensure not spaces in the name
		name = name.replace('#', '_');

		p.put("name", name);
		p.put("category", schedule.getCategory().getName());
		p.put("title", eventInstance.getTitle());
		p.put("date", new ReportDate(baseDate));
		p.put("time", new SimpleDateFormat("HHmmss").format(baseDate));

		// the date parts are also available separately
		p.put("month", monthFormat.format(baseDate));
		p.put("day", dayFormat.format(baseDate));
		p.put("year", yearFormat.format(baseDate));

		//convert to a puttable map from non string to a string inputs
		String inputStr = eventInstance.getInputs();
		// The inputs key exists only when the instance has non-empty inputs.
		if(inputStr.length() > 0){
			Map<String,String> inputParam = StringUtils.getURLInputParam(inputStr, true);
			p.put("inputs", inputParam);	//still a map
		}

		//make sure we have valid (foward slashes)
		template = StringUtils.strReplace(template, "\\", "/");
		// '@' is replaced by '_' before the template is applied
		template = template.replace("@", "_");

		ret = StringUtils.applyTemplate(template, "report_dir", p);

		return ret;
	}


	private String createEmailMessage(ScheduleStore ss, ReportEvent event) throws UnknownHostException {
		//what http protocol...
		Pair <String, Integer> protocolAndPort = App.getConfig().getProtocolAndPort();
		String hostName = App.getConfig().getHostName();
		String publishingUrl = App.getConfig().getPublisherPublishingUrl();

		final String newLine = StringUtils.lineSeparator();
		String text = null;

		ViewInfo vi = App.getViews().getViewWithCategory(schedule.getViewId());
		String msgString = "Category Name: " + vi.getCategory().getName()
				+ "<br>View Name: " + vi.getName()
				+ "<br>Next Scheduled Time: " + schedule.getNextScheduledTime()
				+ "<br>";

		StringBuilder sb = new StringBuilder("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
		sb.append(newLine);
		sb.append("<html>");
		sb.append("<body>");

		sb.append(newLine);
		sb.append(msgString);
		sb.append(newLine);

		if(event.getInstances().size() > 0) {
			String executionStart = "";
			String executionEnd = "";
			String tableStr = "<table border=\"1\"><tr><th>Title</th><th>Run At</th><th>Duration</th><th>Link</th></tr>";
			//ok
			for(ReportEventInstance rei: event.getInstances()) {
				// Re-read from the store to pick up the execution times and status saved by the
				// generators.
				rei = ss.getEventInstance(rei.getId());

				executionStart = "";
				executionEnd = "";
				if(rei.getExecutionStart() != null) {
					executionStart = SimpleDateFormat.getTimeInstance().format(rei.getExecutionStart());

					if(rei.getExecutionEnd() != null) {
						executionEnd = SimpleDateFormat.getTimeInstance().format(rei.getExecutionEnd());
						long elapsedTime = rei.getExecutionEnd().getTime() - rei.getExecutionStart().getTime();
						// The end time is replaced by the elapsed time in words. For example,
						// 90000 ms gives "1 minute 30 seconds", with zero leading and trailing
						// units dropped. The cell stays empty when either time is missing.
						executionEnd = DurationFormatUtils.formatDurationWords(elapsedTime, true, true);
					}

				}

				// Only completed or successful instances get a link. Every other status, including
				// pending and disabled, is listed as FAILED.
				if(rei.getStatus() == ReportEventInstanceStatus.completed || rei.getStatus() == ReportEventInstanceStatus.success) {
					//if email then give no link (but still give title and elasped
					if(rei.getReportOption() == ReportOption.email) {
						tableStr += buildSummaryTableRow(rei.getTitle(), executionStart, executionEnd,  "Unavailable - email only");

					} else {
						File reportDir = new File(rei.getLocations()[0]);

						// Only a relative first location is under the published web directory and
						// can be linked.
						if(!reportDir.isAbsolute()) {
							String directReportUrl = AbstractSurveyorReportGenerator.buildLocalLoginReportUrl(hostName, rei.getLocations()[0]);
							String publicReportUrl = AbstractSurveyorReportGenerator.buildPublicReportUrl(publishingUrl, protocolAndPort.getFirst(), hostName, rei.getLocations()[0]);
							tableStr += buildSummaryLinkRows(rei.getTitle(), executionStart, executionEnd, directReportUrl, publicReportUrl);
						} else {
							tableStr += buildSummaryTableRow(rei.getTitle(), executionStart, executionEnd, "Unavailable - not published to web directory");
						}
					}

				}
				else
				{
					tableStr += buildSummaryTableRow(rei.getTitle(), executionStart, executionEnd, "Unavailable - FAILED");
				}

			}

			tableStr += "</table>";
			sb.append(tableStr);
			sb.append(newLine);
		}


		sb.append("</body>");
		sb.append(newLine);
		sb.append("</html>");
		sb.append(newLine);

		text = sb.toString();

		return text;
	}


	static String buildSummaryLinkRows(String title, String executionStart, String executionEnd, String directReportUrl, String publicReportUrl) {
		StringBuilder sb = new StringBuilder();
		String safeTitle = (title == null) ? "" : title;
		String safeExecutionStart = (executionStart == null) ? "" : executionStart;
		String safeExecutionEnd = (executionEnd == null) ? "" : executionEnd;

		// With a public URL, the title and time cells span two rows: one for the local link and
		// one for the organization link.
		if(!StringUtils.isEmpty(publicReportUrl)) {
			sb.append("<tr>");
			sb.append("<td rowspan=\"2\">").append(safeTitle).append("</td>");
			sb.append("<td rowspan=\"2\">").append(safeExecutionStart).append("</td>");
			sb.append("<td rowspan=\"2\">").append(safeExecutionEnd).append("</td>");
			sb.append("<td><a href=\"").append(directReportUrl).append("\">Local Login</a></td>");
			sb.append("</tr>");
			sb.append("<tr><td><a href=\"").append(publicReportUrl).append("\">Organization Login</a></td></tr>");
			return sb.toString();
		}

		// Without a public URL there is a single row. An empty direct URL leaves the link cell
		// empty.
		return buildSummaryTableRow(safeTitle, safeExecutionStart, safeExecutionEnd, buildAnchor(directReportUrl, "Local Login"));
	}


	static String buildSummaryTableRow(String title, String executionStart, String executionEnd, String linkHtml) {
		StringBuilder sb = new StringBuilder("<tr>");
		// Null values render as empty cells.
		sb.append("<td>").append((title == null) ? "" : title).append("</td>");
		sb.append("<td>").append((executionStart == null) ? "" : executionStart).append("</td>");
		sb.append("<td>").append((executionEnd == null) ? "" : executionEnd).append("</td>");
		sb.append("<td>").append((linkHtml == null) ? "" : linkHtml).append("</td>");
		sb.append("</tr>");
		return sb.toString();
	}


	private static String buildAnchor(String url, String label) {
		if(StringUtils.isEmpty(url)) {
			return "";
		}
		return "<a href=\"" + url + "\">" + label + "</a>";
	}
}
