/*
 * Shows a dialog that accepts an uploaded zip of group property data, reads its version,
 * definition and property entries into fields, and shows how many definition lines it found before
 * asking for confirmation. Confirming copies those bytes and the version onto the window's
 * attributes under the RET_ keys and then detaches, so the opener reads them once the window is
 * gone. Cancelling detaches without setting any attribute.
 */
package com.sl.surveyor.ui.group;

import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Label;
import org.zkoss.zul.Vbox;

public class GroupPropsImportWindow extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = Logger.getLogger(GroupPropsImportWindow.class);

	public static final String RET_VERSION = "version";
	public static final String RET_DEF_IN = "def-in";
	public static final String RET_PROPS_IN = "props-in";
	
	private Vbox box1, box2;
	private Label label1, label2;
	private Button importB;
	
	/**
	 * Set by an upload so that the close event following it does not detach the window;
	 * onClose$fileUL clears it again.
	 */
	private boolean dontClose = false;
	private String exportVersion = null;
	private byte[] defBytes = null;
	private byte[] propsBytes = null;
	

	public void onClick$cancelB() {
		self.detach();
	}
	
	@SuppressWarnings("unchecked")
	public void onUpload$fileUL(UploadEvent event) {
		dontClose = true;
		
		int linecount = 0;
		
		Media media = event.getMedia();
		if (media != null) {
			try {
				// Zip entries are looked up by name, and any entry that is absent leaves its field
				// null.
				Map<String,byte[]> files = FileUtils.unzipToMap(new ZipInputStream(media.getStreamData()));
				exportVersion = CurrentVersion.getVersion(files.get("version.properties"));
				defBytes = files.get("group-property-defs.txt");
				propsBytes = files.get("group-properties.txt");
				
				if (defBytes != null) {
					InputStream defIS = new ByteArrayInputStream(defBytes);
					linecount = IOUtils.readLines(defIS).size();
				}
			}
			catch (Exception e) {
				logger.warn(e.getMessage());
				logger.debug("", e);
			}

			box1.setVisible(false);
			label1.setValue("There are " + linecount + "  group property definitions");					
			label2.setValue("Do you want to proceed with this import?");
			box2.setVisible(true);
			
			importB.setDisabled(false);
		}
	}
	
	public void onClose$fileUL() {
		if (!dontClose)
			self.detach();
		dontClose = false;
	}

	public void onClick$importB() throws InterruptedException {
		// Without a definitions entry no attribute is set, so the opener gets nothing back; the
		// properties entry is optional.
		if (defBytes != null) {
			self.setAttribute(RET_DEF_IN, defBytes);
			if (propsBytes != null) 
				self.setAttribute(RET_PROPS_IN, propsBytes);
			self.setAttribute(RET_VERSION, exportVersion);
		}
		self.detach();
	}
	
	

}
