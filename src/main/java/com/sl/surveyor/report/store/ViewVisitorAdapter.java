/*
 * Collects problems as timestamped EventMessages in a list. For each visited view, it adds the
 * view to its category and then loads it from its JDOM element through ViewExportImport, passing
 * itself so load problems land in the same list. Category visits do nothing.
 */
package com.sl.surveyor.report.store;

import com.sl.surveyor.log.EventMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.jdom.Element;

public class ViewVisitorAdapter implements ViewVisitor {

    private Collection<EventMessage> messages = new ArrayList<EventMessage>();
    
    private ViewExportImport importer = new ViewExportImport();
    
    
    @Override
    public void visit(ViewCategory vc) {
    }

    @Override
    public void visit(ViewInfo vi, ViewCategory vc, Element viewElem) {
        
        // add the view to its category before loading
        vc.add(vi);
        importer.loadView(vi, viewElem, this);
    }

    @Override
    public void addMessage(EventMessage.Type type, String msg) {
        messages.add(new EventMessage(type, new Date(), msg));
    }

    @Override
    public void addMessage(EventMessage.Type type, String msg, Throwable cause) {
        messages.add(new EventMessage(type, new Date(), msg, cause));
    }

    @Override
    public Collection<EventMessage> getMessages() {
        // Returns the live list, not a copy; ViewStore treats any entry as a failure.
        return messages;
    }

}
