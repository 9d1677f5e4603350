/*
 * Shows a calendar icon that opens a popup holding an interval editor. Cancelling the editor just
 * closes the popup. Confirming it closes the popup and posts an onChange event to this component,
 * carrying the chosen interval as data.
 */
package com.sl.surveyor.ui.preview;

import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.ui.IntervalWidget;

import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Popup;

public class CalendarSelector extends Hbox
{

    private static final long serialVersionUID = 1L;

    private IntervalWidget intervalWidget;
    
    public CalendarSelector()
    {
        Image img = new Image( "/images/Appointment 16 n p8.png" );
        img.setParent(this);
        
        Popup popup = new Popup();
        popup.setParent(this);
        
        intervalWidget = new IntervalWidget( popup, null )
        {
            @Override
            public void cancel()
            {
                popup.close();
            }

            @Override
            public void success()
            {
                popup.close();
                // Listeners on the selector receive the interval as the event data, not as a
                // property of this component.
                Events.postEvent( "onChange", CalendarSelector.this, getInterval() );
            }
        };
        img.setPopup( popup );
        
    }
    
    /**
     * Pre-fills the popup editor; no onChange event is posted.
     */
    public void setInterval( IntervalDefinition ivlDef )
    {
        this.intervalWidget.setInterval( ivlDef );
    }
}
