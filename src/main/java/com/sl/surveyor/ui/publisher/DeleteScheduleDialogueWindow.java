/*
 * Backs a modal yes/no dialogue for deleting a schedule. The caller passes a message, a title and
 * the initial on-disk deletion flag as arguments. The answer is returned as attributes on the
 * dialogue component before it detaches itself.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.ui.SurveyorForwardComposer;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Label;

public class DeleteScheduleDialogueWindow extends SurveyorForwardComposer
{

    private static final long serialVersionUID = 1L;
    
    private Label warningL;
    private Checkbox deleteCB;

    
    @Override
    public void doAfterCompose( Component comp ) throws Exception
    {
        super.doAfterCompose( comp );
        String message = (String) arg.get( "message" );
        Boolean deleteOnDisk = (Boolean) arg.get( "deleteOnDisk" );
        String title = (String) arg.get( "title" );
        window.setTitle( title );
        // Closing is disabled so the dialogue can end only through the yes or no buttons.
        window.setClosable( false );
        warningL.setValue( message );
        // The deleteOnDisk argument must be present, since unboxing a null Boolean throws.
        deleteCB.setChecked( deleteOnDisk );
    }
    
    public void onClick$yesB ( Event ev ) throws Exception
    {
        /* Communicate that the user chose yes via self attributes
         */
        self.setAttribute( "resp","yes" );
        self.setAttribute( "deleteOnDisk", deleteCB.isChecked() );
        self.detach();
    }

    public void onClick$noB ( Event ev ) throws Exception
    {
        // No attributes are set here, so a missing "resp" attribute means the user chose no.
        self.detach();
    }
}
