/*
 * Adds a mutable name to an id-based entity; the name plays no part in equality or hashing.
 */
package com.renvevex.libballyhooj.model;

public abstract class NamedEntity<T> extends IdentifiedEntity<T>
		implements HasName {

	private String name;

	public NamedEntity() { }

	public NamedEntity(T id, String name) {
		super(id);
		this.name = name;
	}

	@Override
	public String getName() { return name; }

	public void setName(String name) { this.name = name; }
}
