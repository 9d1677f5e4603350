/*
 * Implements AppProxy by forwarding each call to the static accessors on App, and keeps no state
 * of its own. The only value it computes itself is the object count, which filters the top-level
 * children of the object-type tree.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.interval.Intervals;
import com.sl.surveyor.report.ViewExecution;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class AppProxyImpl implements AppProxy {

	@Override
	public long getStartupTime() {
		return App.getStartupTime();
	}

	@Override
	public Collection<ViewExecution> getCurrentViewExecutions() {
		return App.getViewExecutionManager().getCurrentExecutions();
	}

	@Override
	public DataLayer getData() {
		return App.getData();
	}

	@Override
	public boolean isLeader() {
		return App.getDataService().isLeader();
	}

	@Override
	public String getAppMode() {
		return App.getConfig().getAppMode();
	}

	@Override
	public int getGroupsCount() {
		return App.getGroups().getGroups().size();
	}

	@Override
	public Collection<String> getDataServiceInstances() {
		return App.getDataService().getInstances();
	}

	@Override
	public int getViewsTotalViewCount() {
		return App.getViews().getTotalViewCount();
	}

	@Override
	public int getNumberOfObjects() {
		return this.getAncesterObjectCount(App.getData().getObjectTypes());
	}

	/**
	 * Counts only the direct children of rootNode whose isPersistent is true, without descending
	 * further; a null children list gives 0 and null entries are skipped. With children A
	 * (persistent), null and B (not persistent) the result is 1.
	 */
	protected int getAncesterObjectCount(ObjectType rootNode) {
		int childCount = 0;

		ObjectType childNode;
		List<ObjectType> children = rootNode.getChildren();
		if (children != null) {
			for (Iterator<ObjectType> i = children.iterator(); i.hasNext();) {
				childNode = i.next();
				if (childNode == null) {
					continue;
				}
				if (childNode.isPersistent()) {
					childCount++;
				}
			}
		}
		return childCount;
	}

	@Override
	public Intervals getIntervals() {
		return App.getIntervals();
	}

	@Override
	public String getInstallAdminUrl() {
		return App.getInstallAdminUrl();
	}

	@Override
	public String getDashboardUrl() {
		return App.getDashboardUrl();
	}
}
