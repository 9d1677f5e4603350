package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Button;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;

public class ReportNavigatorWindow extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ReportNavigatorWindow.class);
	private static final boolean isWindows;
	
	static {
	    String operatingSystem = System.getProperty("os.name"); //Check the current operating system
	    
	    isWindows = ((operatingSystem.contains("Windows")) || (operatingSystem.contains("windows"))); 
	}
	
	private Div navButtonPanel;
	private Button navBackButton;
	
	private Label navPathLabel;
	
	private Label indexAppName;
	
	private String requestURI;
	
	private String queryStringHome;
	private String queryStringPath;
	private String reportsDirectory;
	private String currentDirectory;
	private String homeDirectory;
	private String reportsURL;
	private String file_separator = System.getProperty("file.separator");
	
	private String symLinkSubPath;
	private String linkedToDirectory;
	
	private static final int FILE_TYPE_DIR = 0;
	private static final int FILE_TYPE_PDF = 1;
	private static final int FILE_TYPE_DOC = 2;
	private static final int FILE_TYPE_HTML = 3;
	private static final int FILE_TYPE_CSV = 4;
	
	private static final String FULL_PATH_ATTR = "fullPath"; // Property of navigator buttons
		
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
	
		setPageTitle(comp);
		
		onLoad();
	}
		
	public void onLoad() {	
		try {
			// On Unix the suffix is "/webapps/surveyor/reports". It is appended to the server's
			// working directory, so "/srv" gives "/srv/webapps/surveyor/reports".
			String reportsPath = file_separator + "webapps" + file_separator + "surveyor" + file_separator + "reports";
			// getCanonicalPath returns the user.dir of the server
			String serverRootDirectory = new File(".").getCanonicalPath();
			reportsDirectory = serverRootDirectory + reportsPath;
			
			linkedToDirectory = "";
			symLinkSubPath = "";
			
			HttpServletRequest servletRequest = ((HttpServletRequest)Executions.getCurrent().getNativeRequest());
			
			// A request URI such as "/ctx/reports/index.html" gives reportsURL "/ctx/reports",
			// everything before the last slash.
			requestURI = servletRequest.getRequestURI();
			
			// Always know because this index.html is an entry point and that the first /
			// is the context. There will also be a last / before index.html.
		
			reportsURL = requestURI.substring(0, requestURI.lastIndexOf('/'));
			
			String queryString = servletRequest.getQueryString();
			
			// Report Navigator is NOT sensitive to query parameter order.
			
			// note:sample query string comes in as  "home=&path=Gizmos"
			
			queryStringHome = "";
			// Both values default to empty so the replace and isEmpty calls below never see null,
			// even when the parameter is absent.
			queryStringPath = "";
						
			// note:queryString will be NULL when home=&path= are missing!!
			if ((queryString != null) && (!"".equals(queryString))) {
			
				Map<String, Object> queryStringMap;
				
				queryStringMap = ServletUtils.convertQueryStringToMap(queryString);
				
				queryStringHome = (String)queryStringMap.get("home");
								
				if (null == queryStringHome) queryStringHome = ""; // Convenient for later processing
				
				queryStringPath = (String)queryStringMap.get("path");
				
				if (null == queryStringPath) queryStringPath = "";			
			}

			// For anything being placed in a file system path string.
			// java.nio.file.Path objects use the File.seperator.
			queryStringHome = queryStringHome.replace("/", file_separator);
			// On Unix this replace changes nothing. On Windows it turns URL slashes into the
			// platform separator before the values are joined to file system paths.
			queryStringPath = queryStringPath.replace("/", file_separator);
								
			// paths on web pages are relative, paths in Linux/Unix absolute
			if (!queryStringHome.isEmpty() && !queryStringHome.startsWith(file_separator)) {
				// A leading separator is forced, so home "Gizmos" joins as ".../reports/Gizmos"
				// rather than ".../reportsGizmos".
				queryStringHome = file_separator + queryStringHome;
			}
			
			if (!queryStringPath.isEmpty() && !queryStringPath.startsWith(file_separator)) {
				queryStringPath = file_separator + queryStringPath;
			}
			
			homeDirectory = reportsDirectory + queryStringHome;
										
			// For example, home "/s1/Reports" and path "/s1-dep" give reportsDirectory +
			// "/s1/Reports/s1-dep".
			String directoryToLoad = homeDirectory + queryStringPath;
						
			// See if path exists, even if it is home.
			
			if (!directoryToLoad.equals(reportsDirectory)) {
				boolean validDirectory = false;
									
				// Both home and the full path must stay under the reports root after normalizing,
				// and the target must exist as a directory. Any ".." that climbs out fails here.
				if (isWithinReportsDirectory(homeDirectory) && isWithinReportsDirectory(directoryToLoad)
						&& validateDirectory(directoryToLoad)) {
					// Symbolic directory links are only resolved on non-Windows systems.
					if (isWindows)
						validDirectory = true;
					else {
						try {		
							// This call may rewrite homeDirectory, queryStringHome,
							// queryStringPath and linkedToDirectory. Any exception it throws
							// leaves validDirectory false, so the page falls back to the root.
							directoryToLoad = checkForSymDirLinktoLoad(directoryToLoad);
							// Can return with linked from = related directory which is valid!
							validDirectory = true;
						} catch (Exception e) {
							logger.debug("Invalid Path: " + e);
						}
					}
				}
				
				if (!validDirectory) { 
					logger.warn("Report Navigator directory is invalid: " + directoryToLoad);
					
					// The fallback shows the reports root with empty parameters, so later URLs
					// carry no home= or path=.
					homeDirectory = reportsDirectory;
					directoryToLoad = homeDirectory;
					queryStringHome = "";
					queryStringPath = "";
				}
			}
			loadDirectory(directoryToLoad);
			
		} catch (IOException e) {
			// An IOException from getCanonicalPath skips loadDirectory, so no buttons are shown.
			logger.error("Report Navigator - Error on initial loading. home=" + homeDirectory);
		}
	}

	// dir should be a full path
	public void loadDirectory(String dir) {
		
		// Strip trailing slash to work with directory path correctly.
		if (dir.endsWith(file_separator)) 
			dir = dir.substring(0, dir.lastIndexOf(file_separator));

		// Buttons from the previously shown directory are removed first. The Div below is a 10px
		// spacer above the list.
		navButtonPanel.getChildren().clear();
		
		Div div = new Div();
		div.setStyle("width:100%;height:10px");
		navButtonPanel.appendChild(div);
		
		// The trailing separator is already stripped here, so the equals comparisons with
		// homeDirectory work.
		currentDirectory = dir;
		
		String dirName = dir.substring(dir.lastIndexOf(file_separator) + 1);
		
		if (homeDirectory.equals(currentDirectory)) {
			navPathLabel.setValue("");
			
			String backName = "Reports";
			
			// "Reports" is used only at the plain reports root with no link. Otherwise the home
			// directory's own name titles the back button.
			if (!linkedToDirectory.isEmpty() || (!reportsDirectory.equals(homeDirectory))) {
				backName = dirName;
			}
			
			navBackButton.setLabel(backName);
			navBackButton.setImage("/images/space.gif");
		} else {
			
			// get the sub path relative to the home dir
			String path = currentDirectory.substring(homeDirectory.length(), currentDirectory.lastIndexOf(file_separator) + 1);
								
			// With home "/r/H" and current "/r/H/A/B", the substring is "/A/", shown as " > A > ".
			// The last name, B, goes on the back button instead.
			path = path.replace(file_separator, " > ");
			
			navPathLabel.setValue(path);
			
			navBackButton.setLabel(dirName);
			navBackButton.setImage("/images/nav/appbar.chevron.left-white-32x44.png");
		}
		
		File directory = new File(dir);
	
		Collection<File> files = FileUtils.getFiles(directory);
				
		for (File file : files) {
			try {
				// Do dir & index.html fist so they appear at top of list.
				if (file.isDirectory()) {
					// The canonical path resolves links, so findFiles inspects the real directory
					// contents.
					String dirPath = file.getCanonicalPath();
					// A directory gets a button only if it holds a subdirectory or a pdf, doc or
					// csv file. Any index.html inside gets its own button, placed before the
					// directory's.
					if(findFiles(file.getName(), dirPath)) {
						// The canonical path (resolved link) is the actual path, and is used above
						// to determine if the directory has content.
						if (!isWindows && (Files.isSymbolicLink(file.toPath())))	
							dirPath = file.getPath();	
							// Change the full path to the link not what the link
							// resolves to as what the path we need to show the user for reference.
						createButton(file.getName(), dirPath, FILE_TYPE_DIR);
					}
				} else if (file.getName().endsWith(".pdf")) {
					// The label drops the extension, while the stored path keeps the full
					// canonical file name.
					createButton(file.getName().substring(0,file.getName().lastIndexOf(".")), file.getCanonicalPath(), FILE_TYPE_PDF);
				} else if (file.getName().endsWith(".doc")) {
					createButton(file.getName().substring(0,file.getName().lastIndexOf(".")), file.getCanonicalPath(), FILE_TYPE_DOC);
				} else if (file.getName().endsWith(".csv")) {
					createButton(file.getName().substring(0,file.getName().lastIndexOf(".")), file.getCanonicalPath(), FILE_TYPE_CSV);
				}
			} catch (IOException e) {
				// A failure on one entry is logged, and the loop continues with the rest.
				logger.error("Report Navigator - Error getting files in: " + directory);
			} 
		}
		
	}
	
	/**
	 * Returns false for a missing path, a non-directory, or a string that is not a valid path.
	 */
	private boolean validateDirectory(String fullDirectoryPath) {
		boolean validDirectory = false;
		
		try {
			Path path = Paths.get(fullDirectoryPath);
			validDirectory = Files.isDirectory(path);
			
		} catch(InvalidPathException e) {
		
		}
		
		return validDirectory;
		
	}

	// Requested paths must stay below the reports directory once normalized.
	private boolean isWithinReportsDirectory(String fullPath) {
		// Path.startsWith compares whole name elements, so ".../reports2" is not inside
		// ".../reports". normalize removes "." and ".." but does not follow symbolic links.
		try {
			Path base = Paths.get(reportsDirectory).normalize();
			return Paths.get(fullPath).normalize().startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Subpath (0,2) of "/s1/Reports/x" is "s1/Reports", returned as "/s1/Reports".
	 */
	private String getSubPathString(Path path, int beginIndex, int endIndex) {
		Path subPath = path.subpath(beginIndex, endIndex);
		
		String subPathString = subPath.toString();
		
		// subPath.toString returns the path without the leading forward slash
		if (!subPathString.startsWith("/")) subPathString = "/" + subPathString;
		
		return subPathString;
	}
	
	/**
	 * Tests prefixes of home+path from shortest to longest. Only the first prefix that is a
	 * symbolic link is acted on. With no link, the input is returned unchanged.
	 */
	private String checkForSymDirLinktoLoad(String directoryToLoad) throws Exception {

		// queryStringHome is the home= parm with the include Reports
		Path fullQueryPath = Paths.get(queryStringHome + queryStringPath);
				
		// number of name elements in the query path
		int fullQueryPathCount = fullQueryPath.getNameCount();
		
		// The index starts at 1, so the prefixes are "/s1", "/s1/Reports", and so on, and never
		// the empty path.
		for (int index = 1; index <= fullQueryPathCount; index++) {
						
			String subPathString = getSubPathString(fullQueryPath, 0, index);

			Path path = Paths.get(reportsDirectory + subPathString);

			if (Files.isSymbolicLink(path)) {
						
				// Always resolve the linked to directory from the request
				// as this is what we must use to load a related directory
				String pathString = path.toString();
				
				File directory = new File(pathString);
				// getCanonicalPath yields the directory the link points to.
				linkedToDirectory = directory.getCanonicalPath(); 
				homeDirectory = linkedToDirectory; // may be extended further below
				directoryToLoad = linkedToDirectory;
												
				// With a link, there is two locations for reports
				// which will play an important role in formulating
				// the index.html file path in the front half of the
				// page with the content.
								
				// The directory where the link points to.
				// Both start with / and do not end with /
				symLinkSubPath = pathString.substring(reportsDirectory.length());
								
				// !!!!!! NOTE: queryStringHome is still just the value of the home parameter.
				// All internal path processing data structures call homeDirectory
				// will include the queryStringHome when appropriate.
								
				// How many path entries are in the queryStringHome string
				int queryHomePathCount = Paths.get(queryStringHome).getNameCount();
							
				// Here the link lies in the path= part. Home becomes the link's location, and path
				// becomes what follows it. For example, home "/s1", path "/a/b" and a link at
				// "/s1/a" give home "/s1/a", path "/b", and loading target + "/b".
				if (index > queryHomePathCount) {
					// All remaining path directories db reside below linked directory
					// regardless of where it starts or ends or is somewhere in the middle.
					// Examples:
					//	Within Link to a home= Reports directory that is off the root
					//  		This is the current directoryToLoad link without queryString= changes
					//  Within a subsequent expanded directory from home
					//  	If the remainder of queryStringPath starts out smaller relative index
					//  	then there are missing intermediate directories but still valid
					
					queryStringHome = symLinkSubPath;
					
					// The remaining path entries from start of linked directory
					queryStringPath = "";
		
					if (index < fullQueryPathCount) {
												
						subPathString = getSubPathString(fullQueryPath, index, fullQueryPathCount);
						
						queryStringPath = subPathString; // always with forwards slash
						directoryToLoad = directoryToLoad + subPathString;
					}
				} else {
					// Find any additional directories needed from where the link starts.
					if (index < queryHomePathCount) {
						
						// Here the link lies inside home=. With home "/s1/Reports" and a link at
						// "/s1", homeDirectory becomes target + "/Reports". queryStringHome keeps
						// its original value.
						subPathString = getSubPathString(fullQueryPath, index, queryHomePathCount);
						
						homeDirectory = homeDirectory + subPathString;
					}
					
					// Find any additional directories needed outside of the linked directory.
					if (index < fullQueryPathCount) {
						
						// Everything after the link element, home and path alike, is appended
						// under the link target.
						subPathString = getSubPathString(fullQueryPath, index, fullQueryPathCount);
						
						directoryToLoad = directoryToLoad + subPathString;
					}
				}

				// Done all path calculations and linking do not process further
				break;
			}
		}

		return directoryToLoad;
	}

	// Creates a button for an index.html in the directory and returns true
	// if the directory holds a subdirectory or a pdf, doc or csv file.
	private boolean findFiles(String name, String path) {

		File directory = new File(path);
	
		Collection<File> files = FileUtils.getFiles(directory);
		
		boolean moreFound = false;
		
		for (File file : files) {

			if (file.getName().equals("index.html")) {
				String filePath = path + "/" + file.getName();
				createButton(name, filePath, FILE_TYPE_HTML);
			} else {
				if (file.isDirectory() || file.getName().endsWith(".pdf") || file.getName().endsWith(".doc") || file.getName().endsWith(".csv")) {
					moreFound = true;
					// NO not do break here, in case files is empty
					// or index.html is not found last.
				}
			}
		}
		
		return moreFound;
	}
	
	// name: dir or file name
	// fileType: dir, pdf, doc, html or csv
	private void createButton(String name, String path, int fileType) {
		String shortName = name;
				
		Popup buttonPopup = new Popup();
		Label tooltipLabel = new Label(name);
		tooltipLabel.setParent(buttonPopup);
		
		// Both attributes come from the ZUL page. If either is missing, both defaults (340px, 30
		// chars) apply.
		String buttonWidth = (String)navButtonPanel.getAttribute("buttonWidth");
		String buttonCharLimit = (String)navButtonPanel.getAttribute("buttonCharLimit");
		
		if(buttonWidth == null || buttonCharLimit == null) {
			buttonWidth = "340px";
			buttonCharLimit = "30";
		}
		
		// A non-numeric buttonCharLimit throws NumberFormatException here.
		int buttonCharLimitInt = Integer.valueOf(buttonCharLimit);
		
		// Truncate the file name with ...
		if(name.length() > buttonCharLimitInt) {
			// With a limit of 30, a 35-character name shows its first 30 characters plus "...".
			// The tooltip popup keeps the full name.
			shortName = name.substring(0, buttonCharLimitInt) + "...";
		}
		
		Button button = new Button();
		// The click handlers read the target path back from this attribute.
		button.setAttribute(FULL_PATH_ATTR, path);
		button.setStyle("margin:10px;text-align:left;font-family:'Trebuchet MS',Helvetica,serif;");
		
		if(fileType == FILE_TYPE_DIR) {
			button.setLabel(shortName);
			button.setImage("/images/nav/appbar.chevron.right-dark.grey-55x50.png");
			button.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws UiException {
					onDirButtonClick(event);
				}
			});
			button.setZclass("dirButton");
		} else {
			button.setLabel(shortName);
			button.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws UiException {
					onFileButtonClick(event);
				}
			});
			
			if(fileType == FILE_TYPE_PDF) {
				button.setZclass("pdfButton");
				button.setImage("/images/nav/appbar.page.pdf-red-55x50.png");
			} else if(fileType == FILE_TYPE_DOC) {
				button.setZclass("docButton");
				button.setImage("/images/nav/appbar.page.word-blue-55x50.png");
			} else if(fileType == FILE_TYPE_CSV) {
				button.setZclass("csvButton");
				button.setImage("/images/nav/appbar.page.csv-green-55x50.png");
			} else if(fileType == FILE_TYPE_HTML) {
				button.setZclass("htmlButton");
				button.setImage("/images/nav/appbar.page.text-dark.grey-55x50.png");
			}
		}
		
		button.setWidth(buttonWidth);
		
		navButtonPanel.appendChild(button);
		navButtonPanel.appendChild(buttonPopup);
		button.setTooltip(buttonPopup);
	}
	
	//	?home=/s1/Reports&path=/s1-dep
	//
	//  HomeDirectory will always have the + '/' + queryStringHome
	//  Because just by being here it is a valid directory to load.
	
	private String buildBrowserURL() {	
		// With home "/s1/Reports" and path "/s1-dep", the result is
		// "?home=%2Fs1%2FReports&path=%2Fs1-dep". URLEncoder encodes "/" as %2F.
		String queryParms = ""; // Start out with no query string
		
		// builds query string
		if (!queryStringHome.isEmpty()) {
			
			String dirPath = queryStringHome;
			
			// Encode the values in the query string. index.html decodes
			try {
				dirPath = URLEncoder.encode(dirPath, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				logger.warn("Unsupported encoding exception: " + uee);
			}
			
			queryParms = "?home=" + dirPath;
		}
		
		if (!queryStringPath.isEmpty()) {
			String dirPath = queryStringPath;
			
			try {
				dirPath = URLEncoder.encode(dirPath, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				logger.warn("Unsupported encoding exception: " + uee);
			}
			
			// If no ? yet then this is the first parameter.
			String appendChar = queryParms.isEmpty() ? "?" : "&";
			
			queryParms += (appendChar + "path=" + dirPath);
		}
		
		// The requestURI 'should' be the web address of the rptnav page.
		return requestURI + queryParms;
	}
	
	// Escapes a value for use inside a single-quoted JavaScript string.
	private static String escapeJavaScript(String value) {
		// Backslashes are doubled first so the ones added for quotes and newlines are not doubled
		// again. For example, a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}
	
	private void updateQueryString(String url) {
		String jsScript = "updateQueryString('" + escapeJavaScript(url) + "');";
		
		Clients.evalJavaScript(jsScript);
	}
	
	public void onDirButtonClick(Event e) {
		
		Button button = (Button)e.getTarget();
		
		// Directories are stored in the button attribute
		String directoryPath = (String)button.getAttribute(FULL_PATH_ATTR);
		
		// For a link directory, the stored path is the link itself, as set in loadDirectory, so
		// the isSymbolicLink test below can see it.
		Path path = Paths.get(directoryPath);
		
		// A browser will follow a symbolic directory link, so we need to check
		// for an follow the logic established when it is first loaded.
		// Max Complexity: Landing in one Linked directory with an
		// link to another linked directory inside it.
		if (!isWindows && Files.isSymbolicLink(path)) {
		
			// Do not support another link inside the linked directory;
			// BLOCK the action here and inform user what is happening.
			if (!linkedToDirectory.isEmpty()) {
				Messagebox.show("Report Navigator - Does not support symbolic directory links inside a linked to directory");
				return;
			}
			
			try {
				File directory = new File(directoryPath);
				
				linkedToDirectory = directory.getCanonicalPath(); 
			
			} catch (IOException ioe) {
	            Messagebox.show("Report Navigator - Unable to resolve canonical directory path for: "  + directoryPath);
	            return;
			}
			
			// Relative to the reports root, such as "/s1/link". This is the same form
			// checkForSymDirLinktoLoad produces.
			symLinkSubPath = directoryPath.substring(reportsDirectory.length()); // see format in function above
			
			// Set the home and query string info for the linked directory.
			homeDirectory = linkedToDirectory;
			queryStringHome = symLinkSubPath;
			queryStringPath = "";
			directoryPath = linkedToDirectory;
			
			loadDirectory(directoryPath);
		} else {
			loadDirectory(directoryPath);
			
			String directoryName = directoryPath.substring(directoryPath.lastIndexOf(file_separator) + 1);
			// The clicked directory's name is appended as one more path= element, so path "/A"
			// becomes "/A/B".
			queryStringPath += file_separator + directoryName;
			
			updateQueryString(buildBrowserURL());
		}
	}
	
	public void onFileButtonClick(Event e) {
		
		Button button = (Button)e.getTarget();
		
		// The full file path is stored in the button attribute
		String fullPathAttr = button.getAttribute(FULL_PATH_ATTR).toString();
		
		// Files under a link target are addressed through the link's location. For example, a link
		// "/s1/lnk" pointing at "/data/x" turns "/data/x/r.pdf" into "/s1/lnk/r.pdf". Other files
		// are addressed relative to the reports root.
		String path = "";
		
		// Detect if the report being opened is from a linked to directory
		if (!linkedToDirectory.isEmpty() && (fullPathAttr.startsWith(linkedToDirectory))) {
			// If so the path to pass to index.html for processing is relative to
			// where the link points to.
			path = symLinkSubPath + fullPathAttr.substring(linkedToDirectory.length());
		} else {
			path = fullPathAttr.substring(reportsDirectory.length());
		}
				
		// URLs always use "/", whatever the platform separator is.
		path = path.replace(file_separator, "/");
		
		// reportsURL is the web address of any entry point index.html file.
		String reportsURLPath = reportsURL + path;
		
		// Escape any % characters in the file name before building a query string.
		reportsURLPath = reportsURLPath.replace("%", "%25");
		
		// The result looks like reportsURL + "/s1/r.pdf". Any "%" was already turned into "%25" so
		// a later decode restores it.
		String jsScript = "loadReportPage('" + escapeJavaScript(reportsURLPath) + "');";
		
		Clients.evalJavaScript(jsScript);
		
	}
	
	public void onClick$navBackButton() {
		// newDir keeps its trailing separator, which loadDirectory strips.
		String newDir = currentDirectory.substring(0, currentDirectory.lastIndexOf(file_separator) + 1);
		
		// Don't let this event work at Reports if is is home.
		// The home button requires the event.
		
		if (!homeDirectory.equals(currentDirectory)) {
			loadDirectory(newDir);
			
			// One path level is dropped, so "/A/B" becomes "/A". A lastIndex of 0 or -1 means at
			// most one element was left, so path becomes empty.
			int lastIndex = queryStringPath.lastIndexOf(file_separator);
			
			if (lastIndex <=0 ) {
				queryStringPath = "";
			} else {
				queryStringPath = queryStringPath.substring(0, lastIndex);
			}
			
			updateQueryString(buildBrowserURL());
		}
	}
	
	public void onClick$navHomeButton() {
		loadDirectory(homeDirectory);
		// Going home clears path=, leaving only home= in the browser URL.
		queryStringPath = "";
		updateQueryString(buildBrowserURL());
	}
	
	public void onClick$navLogoutButton() {
		
		int response = Messagebox.NO;
		
		response = Messagebox.show("Log out of " + App.getConfig().getAppName(), "Log Out", Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-question");
		
		if (response == Messagebox.YES) {
			ZKUtils.logout(self);
		}
	}
	
	private void setPageTitle(Component comp) {
		String hostname = "";
		
		// If the host name lookup fails, the title is still set with an empty host name.
		try {
			hostname = App.getHostName();
		} catch (Exception e) {
			logger.error("Report Navigator - Error finding Host Name");
		}
		
		String title = App.getConfig().getAppName() + " " + CurrentVersion.getBuildTag()
			       + " on " + hostname;
		
		// This is a label control on the ZUL page
		indexAppName.setValue(App.getConfig().getAppName());
		
		comp.getPage().setTitle(title);
	}
}
