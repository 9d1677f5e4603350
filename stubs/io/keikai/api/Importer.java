// Stand-in for io.keikai.api.Importer (Keikai spreadsheet, served by no registry): reads .xls or .xlsx through POI.
package io.keikai.api;

import io.keikai.api.model.Book;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.WorkbookFactory;

public class Importer {

    /** Reads a workbook (either format) from the stream, which is left open. */
    public Book imports(InputStream in, String bookName) throws IOException {
        if (in == null)
            throw new IOException("No workbook to read: " + bookName);
        try {
            return new Book(WorkbookFactory.create(in), bookName);
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("Not a readable workbook: " + bookName + ": " + e.getMessage(), e);
        }
    }

    /** Reads a workbook (either format) from the file; the whole file is read and the file closed. */
    public Book imports(File file, String bookName) throws IOException {
        try (InputStream in = new java.io.FileInputStream(file)) {
            return imports(in, bookName);
        }
    }
}
