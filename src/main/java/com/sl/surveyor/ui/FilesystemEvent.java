/*
 * Describes one change to a file (created, deleted, updated or moved) with the window that caused
 * it as the source. Instances come only from the four static factories, because the constructor is
 * private. Each factory sets one flag, and a move also records the previous file. The public
 * setters can still change the flags afterward.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.event.Event;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;

import java.io.File;

import org.zkoss.zul.Window;

/**
 * An event to communicate some change to a file
 * (e.g. created, deleted, updated or moved).
 *
 */
public class FilesystemEvent extends com.sl.surveyor.event.Event<Window>{

    private File file;
    private boolean isDelete;
    private boolean isCreate;
    private boolean isUpdate;
    private boolean isMove;

    /**
     * Previous location for a move event. It stays null for the other kinds.
     */
    private File oldSheet;

    /**
     * Reports only the first set flag, in the order update, delete, create, move, so an event with
     * several flags shows just one. With no flag set, the result is the bare prefix.
     */
    @Override
    public String toString() {
        String fname = SpreadsheetUtils.toPath(file);

        String ret = "SpreadsheetEvent: ";
        if (isUpdate) ret += "updated " + fname;
        else if (isDelete) ret += "deleted " + fname;
        else if (isCreate) ret += "created " + fname;
        else if (isMove) ret += "moved to " + fname + " from " + SpreadsheetUtils.toPath(oldSheet);
        return ret;
    }

    private FilesystemEvent(Window source, File f) {
        super(source);
        file = f;
    }

    public static FilesystemEvent newDeleteEvent(Window source, File file) {
        FilesystemEvent ret = new FilesystemEvent(source, file);
        ret.setDelete(true);
        return ret;
    }

    public static FilesystemEvent newCreateEvent(Window source, File file) {
        FilesystemEvent ret = new FilesystemEvent(source, file);
        ret.setCreate(true);
        return ret;
    }

    public static FilesystemEvent newUpdateEvent(Window source, File file) {
        FilesystemEvent ret = new FilesystemEvent(source, file);
        ret.setUpdate(true);
        return ret;
    }

    /**
     * The new location becomes file and the old one becomes oldSheet. Here newFile comes before
     * source in the argument order, unlike the other factories.
     */
    public static FilesystemEvent newMoveEvent(File newFile, Window source, File oldFile) {
        FilesystemEvent ret = new FilesystemEvent(source, newFile);
        ret.setMove(true);
        ret.setOldFile(oldFile);
        return ret;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public boolean isCreate() {
        return isCreate;
    }

    public void setCreate(boolean isCreate) {
        this.isCreate = isCreate;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public File getFile() {
        return file;
    }

    public File getOldFile() {
        return oldSheet;
    }

    public void setOldFile(File oldsheet) {
        this.oldSheet = oldsheet;
    }

    public boolean isMove() {
        return isMove;
    }

    public void setMove(boolean isMove) {
        this.isMove = isMove;
    }
}
