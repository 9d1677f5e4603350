/*
 * Wraps another Observer and ties it to a ZK Desktop: updates are passed straight to the wrapped
 * observer, while Events uses the desktop to group such listeners per desktop.
 */
package com.sl.surveyor.event;

import java.util.Observable;
import java.util.Observer;

import org.zkoss.zk.ui.Desktop;

public class DesktopObserver implements Observer
{
	private Desktop desktop;
	private Observer obs;

	public DesktopObserver(Desktop desktop, Observer obs)
	{
		this.desktop = desktop;
		this.obs = obs;
	}

	public void update(Observable o, Object arg)
	{
		obs.update(o, arg);
	}

	public Desktop getDesktop()
	{
		return desktop;
	}
}
