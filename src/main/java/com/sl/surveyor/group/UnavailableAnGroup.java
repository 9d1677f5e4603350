/*
 * Placeholder group with id -1 that carries only a name; its externalized form holds just that
 * name, and reading it back restores id -1.
 */
package com.sl.surveyor.group;

import com.sl.surveyor.functions.Unavailable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An {@link AnGroup}-implementation that represents a group that is not
 * currently available.
 */
public class UnavailableAnGroup extends AnGroupImpl implements Externalizable, Unavailable {
	private static final long serialVersionUID = 1L;

	/**
	 * Externalizable deserialization needs a public no-argument constructor; the name is filled in
	 * by readExternal.
	 */
	public UnavailableAnGroup() {
		super(-1, null);
	}

	public UnavailableAnGroup(String name) {
		super(-1, name);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		setId(-1);
		setName(in.readUTF());
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(getName());
	}
}
