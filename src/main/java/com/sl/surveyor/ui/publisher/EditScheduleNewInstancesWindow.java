/*
 * Preview window for creating additional schedule instances, each with its own inputs. Update
 * renders the current parameters into a publisher input string and checks it against the length
 * limit. It then compares that string with the inputs of every existing target, rendered the same
 * way. A unique string is stored as "newInputs" and announced with an onCreateNew event. The
 * window stays open after that, so several instances can be created in one session; Cancel exits.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.publisher.Publisher;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.ui.UIUtils;

import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Messagebox;

public class EditScheduleNewInstancesWindow extends PreviewWindow
{

    private static final long serialVersionUID = 1L;
    
    // Extra action event posted by this window over and above the standard ones to signal creating a new instance
    // (rather than just editing this one!)
    public static final String ON_CREATE_NEW = "onCreateNew";

    @Override
    public void onCreate() throws Exception
    {
        super.onCreate();
        
        // The caller must supply the existing report targets as the "targets" attribute; they are
        // used for the uniqueness check.
        final List<ReportTarget> targets = (List<ReportTarget>) getAttribute( "targets" );
        
        Button updateB = (Button) getFellow( "updateB" );
        updateB.addEventListener( "onClick", new EventListener() 
        {
            @Override
            public void onEvent(Event event) throws Exception 
            {
                okClicked( getView(), targets );
            }
        });
        
        Button cancelB = (Button) getFellow( "cancelB" );
        cancelB.addEventListener( "onClick", new EventListener() 
        {
            @Override
            public void onEvent(Event event) throws Exception 
            {
                fileExitClicked( event );
            }
        });
    }
    
    private void okClicked( ViewInfo view, List<ReportTarget> targets ) throws InterruptedException
    {
        // evalContext is the inherited evaluation context holding the user's current choices.
        String inputStr = UIUtils.getPublisherExportParams( view, evalContext );
        if ( inputStr.length() > Publisher.MAX_INPUT_LENGTH )
        {
            Messagebox.show( "The combined input string is too long.", "Create Schedule Instance", Messagebox.OK, Messagebox.ERROR );
        }
        else
        {
            // The inputs must be unique.  Check this 
            for ( ReportTarget t : targets  )
            {
                // Each target's stored inputs are rebuilt into a context over the view's required
                // properties and rendered through the same formatter, so equal inputs give equal
                // strings.
                Map<String, Object> inputContext = ServletUtils.buildEvalContext( view.getRequiredProperties(), t.getInputs() );
                String targetInputs = UIUtils.getPublisherExportParams( view, inputContext );
                if ( inputStr.equals( targetInputs ) )
                {
                    Messagebox.show( "Those inputs already exist for another destination and they should be unique. Ensure the inputs are unique or update the other instance.", "Error Creating New Instance", Messagebox.OK, Messagebox.ERROR );
                    return;
                }
            }
            
            setAttribute( "newInputs", inputStr );
            // The attribute is set before the event is posted so that a listener on onCreateNew
            // can read the new inputs from this window.
            Events.postEvent( ON_CREATE_NEW, EditScheduleNewInstancesWindow.this, null );
            // Unlike the edit-inputs window, this one does not exit after success.
            Messagebox.show( "Instance Created", "Create New Instances", Messagebox.OK, Messagebox.INFORMATION );
        }
    }
    
    @Override
    protected void setValidForGenerate( boolean validForGenerate )
    {
        Button updateB = (Button) getFellow( "updateB" );
        updateB.setDisabled( !validForGenerate );
    }

    @Override
    protected void setPreviewWindowTitle()
    {
        // Do nothing
    }
    
    @Override
    protected String addHtmlWrapper( String content )
    {
        final String htmlWrapper = "<html><head>" + App.getStyleCSSLink() + "</head><body>%s</body></html>";
        return String.format( htmlWrapper, content );
    }
 

}
