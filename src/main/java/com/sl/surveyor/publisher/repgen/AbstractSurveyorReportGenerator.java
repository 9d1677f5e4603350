/*
 * Runs one scheduled report instance through a fixed sequence and supplies the output fetching,
 * URL building, email body and name templating that the concrete generators share. generateReport
 * calls startReport, then the subclass's getHtml, then endReport. Failures in getHtml or endReport
 * are caught and recorded on the ReportEventInstance rather than rethrown, and the end time and
 * expanded title are set in either case. buildOutputText and buildOutputHtml ask the application
 * Publisher for the rendered page and keep the Html in a field that getOutputHTML later returns.
 * The static URL helpers strip leading slashes and a "surveyor/" prefix from a file location
 * before joining it to a host or a publishing base.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.Publisher;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.servlets.ExportToFormat;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public abstract class AbstractSurveyorReportGenerator implements SurveyorReportGenerator {
	private static final Logger logger = Logger.getLogger(AbstractSurveyorReportGenerator.class);
	public static final Pattern CSS_PATTERN = Pattern.compile("href=\"(.+\\.css)\"");
	public static final Pattern FULLCSS_PATTERN = Pattern.compile("<link rel=\"stylesheet\" href=\"(.+\\.css)\" type=\"text/css\"></link>");
	public static final Pattern IMAGE_PATTERN = Pattern.compile("src=(\\\"|\\')(\\S+\\.(png|gif|jpg|jpeg))(\\\"|\\')");
	/**
	 * Group 2 is the path and group 3 the extension. Unlike IMAGE_PATTERN, the path may contain
	 * spaces, but it may not contain a dot before the extension.
	 */
	public static final Pattern IMAGE_PATTERN_WITH_SPACES = Pattern.compile("src=(\\\"|\\')([^.]+\\.(png|gif|jpg|jpeg))(\\\"|\\')");
	public static final Pattern IMAGE_FILE_PATTERN = Pattern.compile("src=(\\\"|\\')([^\\/]*\\.(png|gif|jpg|jpeg))(\\\"|\\')");
	public static final Pattern JAVASCRIPT_PATTERN = Pattern.compile("src=(\\\"|\\')(\\S+\\.(js))(\\\"|\\')");
	/**
	 * Chart images are referenced through this servlet prefix, and HtmlReportGenerator looks up
	 * the remaining file name in the system temp directory.
	 */
	public static final String CHART_PATH_PREFIX = "servlet/DisplayChart?filename=";
	public static final String SURVEYOR_DIRECTORY = "/surveyor";
	protected ReportEventInstance rei;
	private Date baseDate;
	protected ReportSchedule schedule;
	protected ResourceBundle bundle = ResourceBundle.getBundle("messages");
	private Html outputHTML;

	protected AbstractSurveyorReportGenerator(ReportEventInstance rei) {
		this.rei = rei;
	}

	/**
	 * The schedule must be stored before startReport runs, because startReport and
	 * applyInstanceTemplate read it. An exception thrown by startReport is not caught here and
	 * propagates to the caller.
	 */
	public ReportEventInstance generateReport(ReportSchedule sched, List<EventMessage> messages) throws IOException {
		this.schedule = sched;

		startReport();
		try {
			getHtml(schedule, rei.getInputs());

			// The elapsed run time is computed in whole hours, truncated by integer division, so
			// 5,400,000 ms counts as 1. A warning is logged once that figure reaches the
			// configured chart lifetime.
			long duration = ( (new Date()).getTime() - rei.getExecutionStart().getTime() ) / 3600000L;
			int chartLife = App.getConfig().getChartFileLifetime();

			if( duration >= chartLife )
			{
				logger.warn("The Publisher job ran longer than the value in the chart.file.lifetime.hours property which may result in missing charts within the document - please review this setting.");
			}
			endReport();
			rei.setStatus(ReportEventInstanceStatus.completed);
			rei.addMessage(EventMessage.Type.INFO, bundle.getString("log.report_complete"));
		} catch (Exception e) {
			String msg = e.getMessage();
			logger.warn(msg);
			logger.debug("", e);
			rei.setStatus(ReportEventInstanceStatus.error);
			rei.addMessage(EventMessage.Type.ERROR, msg);
		}
		// The end time is set before the title is built so that the title template can use both
		// the start and the end of the run.
		rei.setExecutionEnd(new Date());

		String title = schedule.getTitleInstance(rei.getExecutionStart(), rei.getExecutionEnd());
		rei.setTitle(applyInstanceTemplate(title));

		return rei;
	}

	public String getBaseUrl() {
		return "http://localhost:" + App.getConfig().getPort() + SURVEYOR_DIRECTORY;
	}

	/**
	 * The query string is parsed into a map, and viewId, format and report option then overwrite
	 * any keys of the same name. The "class" input is passed through when the Html is converted to
	 * text.
	 */
	protected String buildOutputText(ReportSchedule rs, String inputs, Date baseDate)  {
		Map<String, Object> params = ServletUtils.convertQueryStringToMap(inputs);
		params.put("viewId", rs.getViewId());
		params.put("output-type-format", rei.getFormat().name());
        params.put("output-report-option", rei.getReportOption().name());
		Publisher pub = App.getPublisher();
		outputHTML = pub.getOutputHTML(params, baseDate);

        return pub.getOutputText(getBaseUrl()+ "/", (String) params.get("class"), rei.getFormat().toString(), outputHTML);
	}

	protected Html buildOutputHtml(ReportSchedule rs, String inputs, Date baseDate)  {
		Map<String, Object> params = ServletUtils.convertQueryStringToMap(inputs);
		params.put("viewId", rs.getViewId());
		params.put("output-type-format", rei.getFormat().name());
        params.put("output-report-option", rei.getReportOption().name());
		Publisher pub = App.getPublisher();
		outputHTML = pub.getOutputHTML(params, baseDate);
        return outputHTML;
	}
	/**
	 * startReport and endReport are empty hooks that subclasses override; they run before and
	 * after getHtml.
	 */
	protected void startReport() throws IOException {}
	abstract void getHtml(ReportSchedule rs, String inputs) throws Exception;
	protected void endReport() throws Exception {}

    protected String applyInstanceTemplate(String template) {
		return applyInstanceTemplate(template, new Date());
	}
	/**
	 * Spaces and '#' in the schedule name become underscores, so "Weekly #3" becomes "Weekly__3".
	 * The month, day, year and time values all come from baseDate. The inputs map is added only
	 * when the input string is non-empty. Backslashes become '/' and '@' becomes '_' before the
	 * template is applied under the name "report_dir".
	 */
	protected String applyInstanceTemplate(String template, Date baseDate) {
		Map<String, Object> params = new HashMap<String, Object>();
		String name = schedule.getName().replace(' ', '_');
		name = name.replace('#', '_');
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		params.put("name", name);
		params.put("category", schedule.getCategory().getName());
		params.put("title", rei.getTitle());
		params.put("date",new ReportDate(baseDate));
		params.put("time", new SimpleDateFormat("HHmmss").format(baseDate));
		params.put("month", monthFormat.format(baseDate));
		params.put("day", dayFormat.format(baseDate));
		params.put("year", yearFormat.format(baseDate));

		String inputStr = rei.getInputs();
		if( inputStr.length() > 0 ) {
		  Map<String,String> inputParam = StringUtils.getURLInputParam(inputStr,true);
		  params.put("inputs", inputParam);
		}

		template=StringUtils.strReplace(template,"\\","/");
		template=template.replace("@","_");
		return StringUtils.applyTemplate(template, "report_dir", params);
	}

	protected void sendAndLog(MimeMessage message) throws Exception {
		App.getEmailer().submit(message, StringUtils.toString(rei.getEmailRecipients(), ";"), schedule.getCategory().getName(), schedule.getName());
	}

	/**
	 * For a web directory, every available link is listed. Otherwise only the direct link is
	 * shown, with a note that it may not be reachable. The name, start time and next run are
	 * always appended.
	 */
	protected String buildWeblinkEmailBodyHtml(String directReportUrl, String publicReportUrl, boolean isWebDir) {
		StringBuilder sb = new StringBuilder("<html><body>");
		if (isWebDir) {
			sb.append(buildReportLinksHtml(directReportUrl, publicReportUrl));
		} else if (!StringUtils.isEmpty(directReportUrl)) {
			sb.append("Report Link: <a href=\"").append(directReportUrl)
					.append("\">Link to Published Report</a> (might not be accessible. not web link)<br>");
		}
		sb.append("View Name: ").append(schedule.getName()).append(".<br>");
		sb.append("Generated on: ").append(rei.getExecutionStart()).append(".<br>");
		sb.append("Next Scheduled Time: ").append(schedule.getNextScheduledTime()).append(".");
		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * Returns an empty string when neither URL is present. Otherwise it returns "Report Links: "
	 * followed by the present links, separated by a comma, and ending in <br>.
	 */
	static String buildReportLinksHtml(String directReportUrl, String publicReportUrl) {
		if (StringUtils.isEmpty(directReportUrl) && StringUtils.isEmpty(publicReportUrl)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Report Links: ");
		boolean hasLink = false;
		if (!StringUtils.isEmpty(directReportUrl)) {
			appendHtmlLink(sb, "Local Login", directReportUrl);
			hasLink = true;
		}
		if (!StringUtils.isEmpty(publicReportUrl)) {
			if (hasLink) {
				sb.append(", ");
			}
			appendHtmlLink(sb, "Organization Login", publicReportUrl);
		}
		sb.append("<br>");
		return sb.toString();
	}

	static String buildDirectReportUrl(String protocol, String hostName, int port, String fileLoc) {
		String normalizedFileLoc = normalizePublishedFileLocation(fileLoc);
		if (StringUtils.isEmpty(protocol)
				|| StringUtils.isEmpty(hostName)
				|| StringUtils.isEmpty(normalizedFileLoc)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(protocol).append("://").append(hostName);
		if (port > 0) {
			sb.append(":").append(port);
		}
		sb.append(SURVEYOR_DIRECTORY).append("/").append(normalizedFileLoc);
		return sb.toString();
	}

	static String buildLocalLoginReportUrl(String hostName, String fileLoc) {
		return buildDirectReportUrl("https", hostName, App.getConfig().getSecurePort(), fileLoc);
	}

	static String buildPublicReportUrl(String publishingUrl, String protocol, String hostName, String fileLoc) {
		String normalizedFileLoc = normalizePublishedFileLocation(fileLoc);
		if (StringUtils.isEmpty(normalizedFileLoc)) {
			return "";
		}
		String baseUrl = StringUtils.strReplace(publishingUrl == null ? "" : publishingUrl.trim(), "\\", "/");
		while (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		if (!StringUtils.isEmpty(baseUrl)) {
			if (baseUrl.endsWith(SURVEYOR_DIRECTORY + "/reports")) {
				return baseUrl + normalizedFileLoc.substring("reports".length());
			}
			if (baseUrl.endsWith("/reports")) {
				return baseUrl + normalizedFileLoc.substring("reports".length());
			}
			if (baseUrl.endsWith(SURVEYOR_DIRECTORY)) {
				return baseUrl + "/" + normalizedFileLoc;
			}
			return baseUrl + SURVEYOR_DIRECTORY + "/" + normalizedFileLoc;
		}
		if (!StringUtils.isEmpty(protocol) && !StringUtils.isEmpty(hostName)) {
			return protocol + "://" + hostName + SURVEYOR_DIRECTORY + "/" + normalizedFileLoc;
		}
		return "";
	}

	/**
	 * The block goes right after the opening body tag, which is found case-insensitively. Failing
	 * that, it goes before the last closing body tag. Failing that, it is appended to the end.
	 * Empty html is wrapped in a new html and body pair.
	 */
	static String insertHtmlBlock(String html, String blockHtml) {
		if (StringUtils.isEmpty(blockHtml)) {
			return html;
		}
		if (StringUtils.isEmpty(html)) {
			return "<html><body>" + blockHtml + "</body></html>";
		}
		String lowerHtml = html.toLowerCase();
		int bodyStart = lowerHtml.indexOf("<body");
		if (bodyStart >= 0) {
			int bodyTagEnd = lowerHtml.indexOf(">", bodyStart);
			if (bodyTagEnd >= 0) {
				return html.substring(0, bodyTagEnd + 1) + blockHtml + html.substring(bodyTagEnd + 1);
			}
		}
		int bodyClose = lowerHtml.lastIndexOf("</body>");
		if (bodyClose >= 0) {
			return html.substring(0, bodyClose) + blockHtml + html.substring(bodyClose);
		}
		return html + blockHtml;
	}

	/**
	 * Backslashes become '/', every leading slash is removed, and one "surveyor/" prefix is
	 * dropped, so "\\surveyor\\reports\\x" becomes "reports/x".
	 */
	private static String normalizePublishedFileLocation(String fileLoc) {
		if (StringUtils.isEmpty(fileLoc)) {
			return "";
		}
		String normalizedFileLoc = StringUtils.strReplace(fileLoc, "\\", "/");
		while (normalizedFileLoc.startsWith("/")) {
			normalizedFileLoc = normalizedFileLoc.substring(1);
		}
		if (normalizedFileLoc.startsWith("surveyor/")) {
			normalizedFileLoc = normalizedFileLoc.substring("surveyor/".length());
		}
		return normalizedFileLoc;
	}

	private static void appendHtmlLink(StringBuilder sb, String label, String url) {
		if (!StringUtils.isEmpty(url)) {
			sb.append("<a href=\"").append(url).append("\">").append(label).append("</a>");
		}
	}

	public Html getOutputHTML() { return outputHTML; }

	public String getFileName() { return rei.getFileName(); }

    /**
     * Image maps are removed before the export: everything from the first <map to the last </map>
     * in the head, plus every usemap attribute in the body.
     */
    protected Text getOfficeContent(ReportSchedule rs, String inputs) throws IOException {
        Html output = buildOutputHtml(rs, inputs, getBaseDate());
        String head = output.getHeadSection();
        output.setHeadSection(head == null ? "" : head.replaceAll("(?s)<map.*</map>", ""));
        output.setBodySection(output.getBodySection().replaceAll("usemap='.*?'", "") );
        return ExportToFormat.getOfficeOutput(output,getBaseUrl() + "/");
    }

    public Date getBaseDate() {return baseDate; }
    public void setBaseDate(Date baseDate) { this.baseDate = baseDate; }

	/**
	 * True only for locations that begin with "reports", which are the ones placed under the web
	 * root.
	 */
	public boolean isWebReportDir(String fileLoc) {
		boolean ret = true;
		if( !fileLoc.startsWith("reports") ) ret=false;
		return ret;
	}
}
