package com.sl.surveyor.report.store;

import com.sl.surveyor.log.EventMessage;

import java.util.Collection;

import org.jdom.Element;

/**
 * This visitor walks a structure of ViewCategory elements and their
 * corresponding ViewInfo instances and the corresponding Jdom Element instances that have
 * originated from an XML representation.
 * 
 */
public interface ViewVisitor {

    /**
     * Visit the view category.
     * @param vc
     */
    public void visit(ViewCategory vc);
    /**
     * Visit the view instance and the corresponding JDOM view element that has
     * originated from an XML representation.
     * @param vi
     * @param viewElem the Jdom representation of the view
     */
    public void visit(ViewInfo vi, ViewCategory vc, Element viewElem);
    
    /**
     * Callback for issues during the export/import (I/O) process.
     * @param type
     * @param msg
     */
    public void addMessage(EventMessage.Type type, String msg);
    /**
     * Callback for issues during the export/import (I/O) process.
     * @param type
     * @param msg
     * @param cause
     */
    public void addMessage(EventMessage.Type type, String msg, Throwable cause);
    /**
     * Messages gathered so far; ViewStore treats any message at all as a failed load.
     */
    public Collection<EventMessage> getMessages();
}
