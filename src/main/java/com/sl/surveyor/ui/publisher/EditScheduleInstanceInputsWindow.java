/*
 * Preview window used to edit the inputs of an existing schedule instance. Update renders the
 * current view parameters into a single publisher input string. If the string is within the length
 * limit, it is stored as the "newInputs" attribute and the window exits; otherwise an error is
 * shown and the window stays open. Cancel exits without setting the attribute, so callers can tell
 * the two apart.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.publisher.Publisher;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.ui.UIUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;

public class EditScheduleInstanceInputsWindow extends PreviewWindow
{

    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = Logger.getLogger( EditScheduleInstanceInputsWindow.class );

    @Override
    public void onCreate() throws Exception
    {
        super.onCreate();
        
        Button updateB = (Button) getFellow( "updateB" );
        updateB.addEventListener( "onClick", new EventListener() 
        {
            @Override
            public void onEvent(Event event) throws Exception 
            {
                // The input string is built from the view and the current execution context, the
                // same format used when exporting to the publisher.
                String inputStr = UIUtils.getPublisherExportParams( getView(), prepareViewExecutionContext() );
                if ( inputStr.length() > Publisher.MAX_INPUT_LENGTH )
                {
                    Messagebox.show( "The combined input string is too long.", "Update Schedule Instance Inputs", Messagebox.OK, Messagebox.ERROR );
                }
                else
                {
                    setAttribute( "newInputs", inputStr );
                    // The attribute is set before exiting so that the caller can read it once the
                    // window closes.
                    fileExitClicked( event );
                }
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
    
    /**
     * The inherited validity check enables or disables the Update button rather than a generate
     * action.
     */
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
 
    /**
     * Adds preset values that are not already shown, comparing them with the labels present before
     * the loop; e.g. existing ["a"] and instances ["a","b"] add only "b".
     */
    @Override
    protected void putPresetScheduleValuesIntoList( String[] instances, Listbox lb )   
    {
        Set<String> lbValues = new HashSet<>();
        for ( Listitem li : lb.getItems() )
        {
            lbValues.add( li.getLabel() );
        }
        for ( String inst : instances )
        {
            if ( !lbValues.contains( inst ) )
            {
                new Listitem( inst ).setParent(lb);
            }
        }
    }



}
