package com.sl.surveyor.ui;

import com.sl.surveyor.event.Events;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Window;

public class SurveyorForwardComposer extends GenericForwardComposer
{
	private static final long serialVersionUID = 1L;
	private static final Logger		logger = Logger.getLogger( SurveyorForwardComposer.class );

	protected Window window;
	private Observer desktopRemovedEventListener;

	public SurveyorForwardComposer()
	{
	}

	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);

		// Shutdown, close and desktop-removed handling are wired up only when the composed
		// component is a Window.
		if ( comp instanceof Window )
		{
			window = (Window)comp;

			// onShutdown closes the window; onClose removes the event
			// listeners registered here

			window.addEventListener( "onShutdown", new EventListener() { public void onEvent( Event event ) throws Exception { destroy(); } });

			window.addEventListener( "onClose", new EventListener() { public void onEvent( Event event ) throws Exception { cleanup(); } } );
			// This listener is registered globally, so it acts only when the removed desktop is
			// this window's desktop. cleanup unregisters it on onClose or on desktop removal.
			desktopRemovedEventListener = new Observer()
			{
				public void update(Observable arg0, Object arg1)
				{
					if ( ( desktop != null ) &&
					     ( desktop.equals( ((DesktopRemovedEvent)arg1).getSource() ) ) )
					{
						// desktop removed for this window - cleanup our references to it
						logger.debug("DesktopRemovedEvent received - cleaning up.");
						cleanup();
					}
				}
			};
			Events.addEventListener( DesktopRemovedEvent.class, desktopRemovedEventListener );

			// A window marked "center" clears its position once client info arrives.
			if ( "center".equals(window.getPosition()) )
			{
				// position the dialog in center on first loading (since the
				// client info is only available after page load we need to do reposition
				// here)

				comp.addEventListener("onClientInfo", new EventListener()
				{
					public void onEvent(Event event) throws Exception
					{
						window.setPosition(null);
					}} );
			}
		}
	}

	public void onClick$exitMI( Event ev )
	{
		// close the window

		org.zkoss.zk.ui.event.Events.sendEvent(
			new Event("onClose",self) );
	}

	/**
	 * Destroy this window by sending it an onClose event.
	 */

	public void destroy()
	{
		// sendEvent delivers onClose immediately, which also runs cleanup through the onClose
		// listener.
		org.zkoss.zk.ui.event.Events.sendEvent(
			new Event("onClose",window) );
	}

	public void cleanup()
	{
		Events.removeEventListener( DesktopRemovedEvent.class, desktopRemovedEventListener );
	}
}
