/*
 * Wraps a Primary or Secondary role; getName returns the enum constant name, "Primary" or
 * "Secondary".
 */
package com.sl.surveyor.pdr;

public class ServiceHandlerNode {
	
	public enum Node {
		Primary,
		Secondary
	}
	
	private Node node;
	
	public ServiceHandlerNode(Node node)
	{
		this.node = node;
	}
	
	public boolean isPrimary() {
		if(this.node.equals(Node.Primary)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isSecondary() {
		if(this.node.equals(Node.Secondary)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public String getName() {
		return this.node.name();
	}
	
}
