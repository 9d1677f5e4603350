/*
 * Renders the page once, then builds a separate copy of it for each directory prepared by
 * startReport. For each directory, references to stylesheets, then images, then scripts are
 * rewritten in that order, and the files they point to are copied into that directory. Each
 * rewrite works the same way, with Matcher appendReplacement and appendTail. A reference whose
 * file cannot be found is left unchanged and a warning is logged. The first directory's text is
 * kept and returned by getOutputText.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Writes the page into each report directory under the file name of its recorded location
 * (index.html unless a full file path was given). Referenced CSS, images and scripts are copied
 * beside it and references are rewritten to bare file names, so the folder stands on its own.
 */
public class HtmlReportGenerator extends FileSystemReportGenerator {
	private static final Logger logger = Logger.getLogger(HtmlReportGenerator.class);
	private String outText;
	/**
	 * These lists build up copied files across every directory in the run, so one stylesheet
	 * appears once for each directory.
	 */
	protected List<File> stylesheets = new ArrayList<File>();
	protected List<File> images = new ArrayList<File>();

	protected HtmlReportGenerator(ReportEventInstance rei) {
		super(rei);
	}

	@Override
	protected String getFileNameStr() {
	    return "index" + getFileNameSuffix();
	}
	@Override
	protected String getFileNameSuffix() {
		return ".html";
	}
	@Override
	public void getHtml(ReportSchedule rs, String inputs) 
			throws Exception 
	{
		String outputText = buildOutputText(rs, inputs, getBaseDate());

		int count = 0;
        for (File out : getReportDirs()) {
			count++;
			//Copying CSS and image files
			String tmpOutputText = extractReplaceCSS(outputText, out);
			tmpOutputText = extractReplaceImages(tmpOutputText, out);
			tmpOutputText = extractReplaceJavascript(tmpOutputText, out);
			// The directory and the location at the same position are paired, so getReportDirs and
			// getLocations must match in order and length.
			FileUtils.saveToFile(tmpOutputText, new File(out, new File(rei.getLocations()[count - 1]).getName()), Charset.defaultCharset().name());
			String msg = MessageFormat.format(bundle
					.getString("log.report_has_been_saved_to"), out.getPath());
			rei.addMessage(EventMessage.Type.INFO, msg);
			if (count == 1) {
				outText = tmpOutputText;
			}
		}
	}



	/**
	 * A leading "/surveyor" is removed and the rest is resolved under the web root. A missing file
	 * skips appendReplacement, so the original href is carried over by the next append or by
	 * appendTail.
	 */
	private String extractReplaceCSS(String origText, File out) throws IOException {
		//Looking for the css file
		Matcher m = CSS_PATTERN.matcher(origText);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String webRoot = SURVEYOR_DIRECTORY;
			String cssReference = m.group(1);
			if (cssReference.startsWith(webRoot)) {
				cssReference = cssReference.substring(webRoot.length());
			}
			File input = new File(App.getWebRoot(), cssReference);
			if (input.isFile()) {
				String shortName = input.getName();
				File output = new File(out, shortName);
				FileUtils.copyFile(input, output);
				stylesheets.add(output);
				m.appendReplacement(sb, "href=\"" + shortName + "\"");
			} else {
				logger.warn("Unable to find CSS file " + input.getAbsolutePath());
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}



	/**
	 * Chart images are read from the temp directory and renamed image_0, image_1 and so on, and
	 * the counter restarts for each directory. A missing chart still uses up a number. A path
	 * already handled reuses its replacement, so the same chart is copied only once. Replacements
	 * always use single quotes.
	 */
	private String extractReplaceImages(String origText, File out) throws IOException {
		//Looking for the image file
		Matcher m = IMAGE_PATTERN_WITH_SPACES.matcher(origText);
		StringBuffer sb = new StringBuffer();
		File input;
		File output;
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		String shortName;
		int imageCount = 0;
		Map<String, String> imgMap = new HashMap<String, String>();
		while (m.find()) {
			String imagePath = m.group(2);
			if( imgMap.containsKey(imagePath) )
			{
				m.appendReplacement(sb, imgMap.get(imagePath));
			}
			else
			{
				if (imagePath.startsWith(CHART_PATH_PREFIX)) {
					input = new File(tmpDir, imagePath.substring(CHART_PATH_PREFIX.length()));
					shortName = "image_" + (imageCount++) + "." +m.group(3);
				} else {
					input = new File(App.getWebRoot(), normalizeWebRootAssetPath(imagePath));
					shortName = input.getName();
				}
				if (input.isFile()) {
					output = new File(out, shortName);
					FileUtils.copyFile(input, output);
					images.add(output);

					String replacement = "src='" + shortName + "'";
					m.appendReplacement(sb, replacement);
					imgMap.put(imagePath,replacement);
				} else {
					logger.warn("IMAGE FILE " + input.getAbsolutePath() + " NOT FOUND!");
				}
			}

        }
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Every leading slash and one "surveyor/" prefix are removed, so "//surveyor/img/a.png"
	 * becomes "img/a.png". Null is returned unchanged.
	 */
	static String normalizeWebRootAssetPath(String assetPath) {
		if (assetPath == null) {
			return null;
		}
		String normalizedPath = assetPath;
		while (normalizedPath.startsWith("/")) {
			normalizedPath = normalizedPath.substring(1);
		}
		if (normalizedPath.startsWith("surveyor/")) {
			normalizedPath = normalizedPath.substring("surveyor/".length());
		}
		return normalizedPath;
	}

	/**
	 * Only "/surveyor" is removed, so "/surveyor/js/x.js" resolves to webRoot/js/x.js. Missing
	 * files are not cached, so each later occurrence is checked again.
	 */
	private String extractReplaceJavascript(String origText, File out) throws IOException {
		//Looking for the javascript file
		Matcher m = JAVASCRIPT_PATTERN.matcher(origText);
		StringBuffer sb = new StringBuffer();
		File input;
		File output;
		String shortName;
		Map<String, String> javascriptMap = new HashMap<String, String>();
		while (m.find()) {
			String javascriptPath = m.group(2);
            if (javascriptPath.startsWith(SURVEYOR_DIRECTORY)) {
                javascriptPath = javascriptPath.substring(SURVEYOR_DIRECTORY.length());
            }
			if( !javascriptMap.containsKey(javascriptPath) ) {
                input = new File(App.getWebRoot(), javascriptPath);
				shortName = input.getName();
				if (input.isFile()) {
					output = new File(out, shortName);
					FileUtils.copyFile(input, output);
					String replacement = "src='" + shortName + "'";
					m.appendReplacement(sb, replacement);
					javascriptMap.put(javascriptPath, replacement);
				} else {
					logger.warn("JAVASCRIPT FILE " + input.getAbsolutePath() + " NOT FOUND!");
				}
			}
			else{
				m.appendReplacement(sb, javascriptMap.get(javascriptPath));
			}

		}
		m.appendTail(sb);
		return sb.toString();
	}
	/**
	 * Returns null until getHtml has written at least one directory.
	 */
	protected String getOutputText() {
		return outText;
	}
}
