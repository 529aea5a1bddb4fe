/*
 * Holds a user's id, name, terminal id, an optional open id and a map of extra serializable
 * properties. All five fields are transient, so Java serialization goes only through writeObject
 * and readObject. Those two methods write and read the fields as a single HashMap under fixed
 * keys, so the key names in both methods must stay identical. On reading, the stored map replaces
 * the properties map.
 */
package com.oblavex.gamesdk;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class User implements Serializable {
	/**
	 * Changing this value makes previously serialized users unreadable.
	 */
	private static final long serialVersionUID = -6365625904963320980L;
	private transient String userId;
	private transient String name;
	private transient String terminalId;
	private transient String openId;
	/**
	 * Backed by a HashMap, so getPropertyNames returns names in no fixed order.
	 */
	private transient HashMap<String, Serializable> properties = new HashMap<String, Serializable>();

	public User(String userId, String name, String terminalId) {
		this.userId = userId;
		this.name = name;
		this.terminalId = terminalId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setProperty(String name, Serializable value) {
		properties.put(name, value);
	}

	public String getOpenId() {
		return openId;
	}

	/**
	 * Returns null for an unknown name, and also for a name stored with a null value.
	 */
	public Object getProperty(String name) {
		return properties.get(name);
	}

	public String[] getPropertyNames() {
		Set<String> propNameSet = properties.keySet();
		String[] propertyNames = new String[propNameSet.size()];
		int c = 0;
		for (String propName : propNameSet) {
			propertyNames[c++] = propName;
		}
		return propertyNames;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getTerminalId() {
		return terminalId;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		// Packing the fields into a map lets readObject pick them out by key, and any key missing
		// from a stored map comes back as null.
		HashMap<String, Serializable> props = new HashMap<String, Serializable>();
		props.put("userId", userId);
		props.put("name", name);
		props.put("terminalId", terminalId);
		props.put("openId", openId);
		props.put("properties", properties);
		stream.writeObject(props);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		// Called to match the defaultWriteObject call in writeObject, which the stream format
		// requires, even though there are no non-transient fields to read.
		stream.defaultReadObject();
		HashMap<String, Serializable> props = (HashMap<String, Serializable>) stream
				.readObject();
		userId = (String) props.get("userId");
		name = (String) props.get("name");
		terminalId = (String) props.get("terminalId");
		openId = (String) props.get("openId");
		properties = (HashMap<String, Serializable>) props.get("properties");
	}
}
