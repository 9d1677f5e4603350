package com.sl.surveyor.ui;

import com.sl.surveyor.event.Events;

import java.util.Observable;
import java.util.Observer;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Window;

/**
 * The Surveyor Window adds onshutdown event processing for a window plus handling
 * of re-centering the window once the client info is available
 */

public class SurveyorWindow extends Window
{
	private static final long serialVersionUID = 1L;
	private Observer desktopRemovedEventListener;

	public SurveyorWindow( String title, String position, boolean closable )
		throws Exception
	{
		// Always uses the "normal" border.
		super( title, "normal", closable );
		setPosition(position);
	}

	public SurveyorWindow()
	{
	}

	public void onCreate() throws Exception
	{
		// close the window on shutdown.

		addEventListener( "onShutdown", new EventListener() { public void onEvent( Event event ) throws Exception { destroy(); } });
		// This listener is registered globally and acts only on removal of this window's own
		// desktop.
		desktopRemovedEventListener = new Observer()
		{
			public void update(Observable arg0, Object arg1)
			{
				if ( ( getDesktop() != null ) &&
				     ( getDesktop().equals( ((DesktopRemovedEvent)arg1).getSource() ) ) )
				{
					// desktop removed for this window - cleanup our references to it
					cleanup();
				}
			}
		};
		Events.addEventListener( DesktopRemovedEvent.class, desktopRemovedEventListener );

		// A "center" window clears its position once client info arrives.
		if ( "center".equals(getPosition()) )
		{
			addEventListener("onClientInfo", new EventListener()
			{
				public void onEvent(Event event) throws Exception
				{
					setPosition(null);
				}
			} );
		}
	}

	public void onClose()
	{
		// The global desktop listener is unregistered before the window is closed.
		cleanup();
		super.onClose();
	}

	/**
	 * Destroy this window by sending it an onClose event.
	 */

	public void destroy()
	{
		// sendEvent runs onClose at once, which calls cleanup.
		org.zkoss.zk.ui.event.Events.sendEvent( new Event("onClose",this) );
	}

	public void cleanup()
	{
		Events.removeEventListener( DesktopRemovedEvent.class, desktopRemovedEventListener );
	}

	/**
	 * Override this method in each descendant class to determine (for
	 * example) whether the user has unsaved / unexported results.
	 */

	public boolean isUnfinishedWorkInProgress()
	{
		// The default is false, meaning there is never unfinished work.
		return( false );
	}

	/**
	 * Same effect as destroy.
	 */
	public void fileExitClicked( Event event )
	{
		org.zkoss.zk.ui.event.Events.sendEvent( new Event("onClose", this ) );
	}
}
