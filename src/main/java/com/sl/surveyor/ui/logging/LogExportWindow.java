/*
 * Lists the files in the working directory's logs folder and exports the selected ones as one zip
 * download. The export goes through a pipe: a task on App's worker service writes zip entries into
 * a PipedOutputStream while the UI thread hands the connected input stream to Filedownload.save.
 * The Export button follows the list selection, and the window detaches once a download has
 * started.
 */
package com.sl.surveyor.ui.logging;

import com.sl.surveyor.App;
import com.sl.surveyor.ui.SurveyorForwardComposer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;

public class LogExportWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(LogExportWindow.class);

	private Listbox logFileLB;
	private Button exportB;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		// kk counts hours 1 to 24, so a file changed just after midnight shows 24 rather than 00
		// as its hour.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

		File[] logFiles = new File("logs").listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Directories are excluded by isFile, and lock files are excluded by their .lck
				// suffix.
				return pathname.isFile() && !pathname.getName().endsWith(".lck");
			}
		});

		// listFiles returns null when the logs directory is missing
		if (logFiles != null) {
			for(File logFile : logFiles) {
				Listitem item = new Listitem();
				
				Listcell fileCell = new Listcell(logFile.getName());
				fileCell.setParent(item);
				// The File is kept as the first cell's value, and the export task reads it back
				// from cell 0.
				fileCell.setValue(logFile);

				new Listcell(FileUtils.byteCountToDisplaySize(logFile.length())).setParent(item);
				new Listcell(df.format(new Date(logFile.lastModified()))).setParent(item);

				item.setParent(logFileLB);
			}
		}

		logFileLB.focus();
	}
	
	public void onSelect$logFileLB(Event e) {
		ForwardEvent forwardE = (ForwardEvent)e;
		// A forwarded handler receives a ForwardEvent, so the original SelectEvent is unwrapped to
		// read the selection.
		SelectEvent selectE = (SelectEvent)forwardE.getOrigin();
		exportB.setDisabled(selectE.getSelectedItems().isEmpty());
	}

	public void onClick$closeB(Event e) {
		self.detach();
	}

	@SuppressWarnings("rawtypes")
	public void onClick$exportB(Event e) throws IOException, InterruptedException {
		// The two pipe ends are used on different threads: the task writes to source and the
		// download reads from sink. Writes block while the pipe buffer is full until the reader
		// drains it.
		PipedOutputStream source = new PipedOutputStream();
		PipedInputStream sink = new PipedInputStream(source);
		InputStream bufferedSink = new BufferedInputStream(sink);

		Future<Object> future = App.getWorkerService().submit(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				ZipOutputStream zipOut = new ZipOutputStream(source);
				byte[] b = new byte[2048];

				try {
					// The selection is read on the worker thread at the time the task runs.
					for (Listitem item : logFileLB.getSelectedItems()) {
						Listcell cell = (Listcell)item.getChildren().get(0);
						File logFile = (File)cell.getValue();

						// A selected file that is no longer a regular file is skipped and gets no
						// zip entry.
						if (logFile.isFile()) {
							zipOut.putNextEntry(new ZipEntry("logs/" + logFile.getName()));
							BufferedInputStream in = new BufferedInputStream(new FileInputStream(logFile));
							try {
								int count;
								// read returns -1 at end of file, which ends the loop; a read
								// error mid-file is logged, and the partly written entry is still
								// closed.
								while ((count = in.read(b)) > 0) {
									zipOut.write(b, 0, count);
								}
							} catch (IOException e) {
								logger.warn("Problem while exporting file: " + logFile.getPath());
								logger.debug("", e);
							} finally {
								in.close();
							}
							zipOut.closeEntry();
						}
					}
				} catch (IOException e) {
					logger.warn("Problem while building export zip.");
					logger.debug("", e);
					return null; // Abort
				} finally {
					// Closing the zip writes its final directory and closes source, which gives
					// the reader end of stream.
					zipOut.close(); // Also closes upstream (source)
				}

				return null; // Done
			}
		});

		// Filedownload.save receives the stream while the task is still producing the zip content
		// that it reads.
		Filedownload.save(bufferedSink, "application/zip", "logfiles.zip");

		// The outcome is checked only if the task has already finished. An IOException from it,
		// such as one thrown by the final close, is rethrown; any other failure is logged.
		if (future.isDone() && !future.isCancelled()) {
			try {
				future.get();
			} catch (ExecutionException ex) {
				Throwable cause = ex.getCause();
				if (cause instanceof IOException) {
					throw (IOException)cause;
				} else {
					if (logger.isInfoEnabled()) {
						logger.info("Error while reading log files or writing them to zip: " + cause.getMessage());
					}
					logger.debug("", cause);
				}
			}
		}

		self.detach();
	}
}
