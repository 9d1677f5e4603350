/*
 * Round-trips a script library nested in a folder library through libraries.xml. It then exports
 * the script as a zip stream and merges it into a second, empty libraries file. Every check reads
 * through a new LibrariesFile over the saved file, so only what reached disk counts. The
 * Shared/Helpers path lookup shows that the nesting is kept.
 */
package com.sl.surveyor.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Library entries as the library manager keeps them in libraries.xml, exports them and imports them elsewhere. */
public class LibrariesFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void entriesAreSavedExportedAndImported() throws Exception {
		File xml = new File(tmp.getRoot(), "libraries.xml");
		LibrariesFile libFile = new LibrariesFile(xml);
		SurveyorLibrary folder = new SurveyorLibrary("Shared");
		libFile.getLibraries().add(folder);
		SurveyorLibrary script = new SurveyorLibrary("Helpers", SurveyorLibrary.LibraryType.script, "1", "sa", null, null,
				"def twice(x) { 2 * x }");
		folder.add(script);
		libFile.saveToDisk();

		SurveyorLibrary read = new LibrariesFile(xml).getLibraries().getByPath("Shared/Helpers");
		assertNotNull(read);
		assertEquals(SurveyorLibrary.LibraryType.script, read.getType());
		assertEquals("def twice(x) { 2 * x }", read.getCode());

		// Only the script is exported, yet the import finds it under Shared/Helpers, so the export
		// carries its parent path with it.
		InputStream zip = libFile.makeExportStream(List.of(script));
		LibrariesFile other = new LibrariesFile(new File(tmp.newFolder("other"), "libraries.xml"));
		// The merged tree lives only in memory until saveToDisk writes it, and the reread below
		// depends on that save.
		other.getLibraries().mergeInTree(other.getRootLibraryFromZippedBytes(zip.readAllBytes()), false);
		other.saveToDisk();
		assertEquals("def twice(x) { 2 * x }",
				new LibrariesFile(new File(tmp.getRoot(), "other/libraries.xml")).getLibraries().getByPath("Shared/Helpers").getCode());
	}
}
