/*
 * Lets a user upload a backup zip, pick schedules from it, and hand the picks back to whoever
 * opened the window through attributes on the window component. onUpload$fileUL validates and
 * unpacks the zip, reads the export version and schedules.xml, and parses the schedules into
 * schedObjects through ScheduleExportImport. It then builds a two-level tree of category
 * checkboxes over schedule checkboxes, recorded in checkboxes and catCheckboxMap. onClick$importB
 * reads the schedule checkboxes back and stores the chosen schedules, together with the disabled,
 * overwrite and version values, under the RET_ keys before detaching. The dontClose flag links the
 * upload and close events of fileUL so that an upload keeps the window open.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.EventMessageWindow;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.utils.FileValidationService;
import com.sl.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class ManageSchedulesImportWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ManageSchedulesImportWindow.class);
	/**
	 * Attribute names under which onClick$importB leaves its results on the window for the caller
	 * to read after detach.
	 */
	public static final String RET_VERSION = "version";
	public static final String RET_DISABLED = "disabled"; 
	public static final String RET_SCHEDULES = "schedules"; 
	public static final String RET_OVERWRITE = "overwrite";

	private Radio overwriteR;
	private Vbox box1, box2;
	private Treechildren rootTreeChildren;
	private Button importB;
	private Checkbox importDisabledCB;
	private Checkbox selectAllCB;
	/**
	 * Set by onUpload$fileUL and cleared by onClose$fileUL; while it is true, the close event of
	 * the upload component does not detach the window.
	 */
	private boolean dontClose = false;
	/**
	 * Schedule checkboxes grouped by category, filled while the tree is built; the category
	 * listener, the select-all listener and onClick$importB all iterate it.
	 */
	Map<ScheduleCategory, Set<Checkbox>> checkboxes = new HashMap<>();
	Map<ReportSchedule, Element> scheduleToElem = new HashMap<>();
	GroupResults groupResults = null;
	SurveyorLibrary libraries = null;
	/**
	 * Version string read from version.properties in the upload; it is returned to the caller as
	 * RET_VERSION.
	 */
	private String exportVersion = null;
	/**
	 * This is the data structure that the Import calls for.
	 */
	Map<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> schedObjects = null;

	/**
	 * One category-level checkbox per category, so that select-all can set the category boxes as
	 * well as the schedule boxes.
	 */
	Map<ScheduleCategory, Checkbox> catCheckboxMap;

	public void onClick$cancelB () {
		self.detach();
	}

	/**
	 * Validate the uploaded backup zip and build the schedule selection tree
	 * 
	 * @param event
	 */
	public void onUpload$fileUL(UploadEvent event) {
		// Set first so that onClose$fileUL, which otherwise detaches, leaves the window open after
		// this upload.
		dontClose = true;
		Media media = event.getMedia();
		if (media != null) {
			catCheckboxMap = new HashMap<>();
			// Validate uploaded zip file type
			try {
				FileValidationService validator = FileValidationService.getInstance();
				// A SecurityException raised here lands in the first catch below, which reports a
				// file type error and closes the window.
				validator.validateFileUploadForZip(media);

				// For in-memory files, use the existing byte array to avoid
				// extra copying
				Map<String, byte[]> files;
				// In-memory media is extracted straight from its byte array; streamed media is
				// copied once into a buffer, and try-with-resources closes the stream.
				if (media.inMemory()) {
					files = validator.safelyExtractZipToMap(media.getByteData());
				} else {
					// For streaming files, we'll still need to copy to memory
					// but only once
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try (InputStream in = media.getStreamData()) {
						IOUtils.copy(in, baos);
						files = validator.safelyExtractZipToMap(baos.toByteArray());
					}
				}

				exportVersion = CurrentVersion.getVersion(files.get("version.properties"));
				// Backups whose version starts with "11.1" are refused and the window closes; any
				// other version, for example "11.2.0" or "12.0", continues.
				if (exportVersion.startsWith("11.1")) {
					Messagebox.show("Only 11.2 or higher backups can be used for importing schedules",
							"Import Schedules", Messagebox.OK, Messagebox.ERROR);
					self.detach();
					return;
				}
				// A backup without schedules.xml skips parsing, so schedObjects stays null on a
				// first upload and the null check below reports the problem.
				byte[] scheduleBytes = files.get("schedules.xml");
				if (scheduleBytes != null) {
					try {
						InputStream is = new ByteArrayInputStream(scheduleBytes);
						Reader in = new InputStreamReader(is);

						// Maps each view's [category name, view name] pair to its id so the parser
						// can resolve view references by name; lists from Arrays.asList compare by
						// content, so they work as keys.
						Map<List<String>, Integer> views = new HashMap<>();
						for (ViewInfo vi : App.getViews().getViews(App.getViews().getCategories())) {
							views.put(Arrays.asList(new String[] { vi.getCategory().getName(), vi.getName() }),
									vi.getId());
						}
						Collection<EventMessage> msgs = new ArrayList<>();
						// Problems that do not stop parsing collect in msgs and are shown together
						// in an overlapped EventMessageWindow, and the tree is still built.
						schedObjects = new ScheduleExportImport().inToObjects(exportVersion, views, in, msgs);
						if (!msgs.isEmpty()) {
							Window emw = new EventMessageWindow("Import Schedules", "Import Issues", msgs);
							emw.setPage(getPage());
							emw.doOverlapped();
						}
					} catch (JDOMException e) {
						String msg = "XML Problem restoring schedules from backup.";
						logger.warn(msg, e);
					}
				}
			} catch (SecurityException se) {
				logger.error("Invalid file type during schedule import", se);
				Messagebox.show("Invalid file format detected. Please select a valid file for upload.",
						"File Type Error", Messagebox.OK, Messagebox.ERROR);
				self.detach();
				return;
			} catch (Exception e) {
				logger.warn(e.getMessage());
				logger.debug("Import Schedules:", e);
				Messagebox.show("Error processing uploaded file: " + e.getMessage(), "Import Schedules", Messagebox.OK,
						Messagebox.ERROR);
				self.detach();
				return;
			}

			if (schedObjects == null) {
				Messagebox.show("No schedules could be read from the uploaded backup.", "Import Schedules",
						Messagebox.OK, Messagebox.ERROR);
				self.detach();
				return;
			}

			// TreeMap and TreeSet sort categories and schedules by their natural ordering, so the
			// tree lists them in that order; two schedules of one category that compare as equal
			// keep only one entry.
			final Map<ScheduleCategory, Collection<ReportSchedule>> catMap = new TreeMap<>();
			for (ReportSchedule rs : schedObjects.keySet()) {
				if (!catMap.containsKey(rs.getCategory()))
					catMap.put(rs.getCategory(), new TreeSet<ReportSchedule>());
				catMap.get(rs.getCategory()).add(rs);
			}
			// Each category becomes a closed Treeitem whose value is the category. It holds a
			// checkbox labelled with the category name and a Treechildren with one Treeitem and
			// checkbox per schedule.
			for (ScheduleCategory cat : catMap.keySet()) {
				Treeitem catTI = new Treeitem();
				catTI.setValue(cat);
				catTI.setOpen(false);
				catTI.setParent(rootTreeChildren);

				Treerow catTR = new Treerow();
				catTR.setParent(catTI);

				Treecell catTCell = new Treecell();
				catTCell.setParent(catTR);
				catTCell.setImage("/images/Folder Open Flat 16 n g.gif");

				Checkbox catCB = new Checkbox(cat.getName());
				catCB.setParent(catTCell);
				catCheckboxMap.put(cat, catCB);
				// Checking a category checks or unchecks all of its schedules
				catCB.addEventListener ("onCheck", new EventListener () {

					@Override
					public void onEvent(Event event) {
						CheckEvent ce = (CheckEvent) event;
						// Walks up from the checkbox through Treecell and Treerow to the category
						// Treeitem, whose value keys checkboxes; changing the nesting built below
						// breaks this cast.
						Treeitem tt = (Treeitem) event.getTarget().getParent().getParent().getParent();
						for (Checkbox cb : checkboxes.get(tt.getValue())) {
							cb.setChecked(ce.isChecked());
						}
					}				
				});

				checkboxes.put(cat, new HashSet<Checkbox>());

				Treechildren catTC = new Treechildren();
				catTC.setParent(catTI);
				for (ReportSchedule sched : catMap.get(cat)) {
					Treeitem schedTI = new Treeitem();
					schedTI.setValue(sched);
					schedTI.setParent(catTC);

					Treerow schedTR = new Treerow();
					schedTR.setParent(schedTI);

					Treecell schedTCell = new Treecell();
					schedTCell.setParent(schedTR);
					schedTCell.setImage("/images/Stacked Documents 16 n p.png");

					Checkbox schedCB = new Checkbox(sched.getName());
					schedCB.setParent(schedTCell);
					// The schedule is stored on its checkbox so onClick$importB can recover it
					// without walking the tree.
					schedCB.setAttribute("schedule", sched);

					checkboxes.get(cat).add(schedCB);
				}
			}
			// The upload box is swapped for the selection box, and import is enabled only after
			// the tree is built.
			box1.setVisible(false);
			box2.setVisible(true);
			importB.setDisabled(false);	

			// Select-all copies its own state onto every category checkbox and every schedule
			// checkbox.
			selectAllCB.addEventListener ("onCheck", new EventListener () {

				@Override
				public void onEvent(Event event) {
					CheckEvent ce = (CheckEvent) event;
					for (ScheduleCategory cat : catCheckboxMap.keySet()) {
						Checkbox cb = catCheckboxMap.get(cat);
						cb.setChecked(ce.isChecked());
						for (Checkbox schedCB : checkboxes.get(cat)) {
							schedCB.setChecked(ce.isChecked());
						}
					}
				}				
			});
		}
	}

	/**
	 * If dontClose is false, close Schedule Import window
	 */
	public void onClose$fileUL() {
		// Resetting the flag afterwards means only the first close after an upload is ignored.
		if (!dontClose) self.detach();
		dontClose = false;
	}

	/**
	 * Clicking on importB of Schedule Import window
	 * Validate selecting schedules
	 * 
	 * @throws InterruptedException
	 */
	public void onClick$importB () throws InterruptedException {
		final Map<String, ScheduleCategory> cats = new HashMap<String, ScheduleCategory>();
		final Map<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> schedulesToAdd = 
				new HashMap<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>>(); 
				// Only the schedule checkboxes decide the selection; each checked schedule is
				// paired with its targets and events from schedObjects.
				for (ScheduleCategory cat : checkboxes.keySet ()) {
					for (Checkbox schedCB : checkboxes.get(cat)) {
						if (schedCB.isChecked()) {
							// this is a group we need, make sure there's a category for it
							final String cname = cat.getName();
							ScheduleCategory sc = cats.get(cname);
							if (sc == null) {
								sc = new ScheduleCategory();
								sc.setName(cat.getName());
								cats.put (cat.getName(), sc);
							}

							// now get the schedule
							ReportSchedule scheduleToAdd = (ReportSchedule) schedCB.getAttributes().get("schedule");
							schedulesToAdd.put(scheduleToAdd, schedObjects.get(scheduleToAdd));
						}
					}
				}
				// With nothing checked, the error is shown and the window stays open for another
				// try.
				if (schedulesToAdd.isEmpty()) {
					Messagebox.show("Select at least one schedule for import.", "Import Schedules", Messagebox.OK, Messagebox.ERROR);
					return;
				}

				// Hands back the disabled flag, the chosen schedules, the overwrite radio state
				// and the export version; detach then ends the dialog.
				self.setAttribute(RET_DISABLED, importDisabledCB.isChecked());
				self.setAttribute(RET_SCHEDULES, schedulesToAdd);
				self.setAttribute(RET_OVERWRITE, overwriteR.isChecked());
				self.setAttribute(RET_VERSION, exportVersion);
				self.detach();
	}
}
