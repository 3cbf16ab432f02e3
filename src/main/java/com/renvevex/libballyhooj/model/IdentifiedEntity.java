/*
 * Base for entities whose equality and hash code come from their id, which is set at construction
 * or later through setId.
 */
package com.renvevex.libballyhooj.model;

public abstract class IdentifiedEntity<T extends Object> implements HasId<T> {

	private T id;

	public IdentifiedEntity() {
		super();
	}

	public IdentifiedEntity(T id) {
		super();
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		// An entity without an id equals only itself, so two id-less entities never match.
		if (!(other instanceof IdentifiedEntity<?>) || getId() == null)
			return false;

		IdentifiedEntity<?> that = (IdentifiedEntity<?>) other;

		if (!getId().equals(that.getId()))
			return false;

		// Equal ids only count when one class derives from the other
		return (this.getClass().isAssignableFrom(that.getClass())
				|| that.getClass().isAssignableFrom(this.getClass()));
	}

	@Override
	public T getId() {
		return id;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which agrees with equals.
		T currentId = getId();
		return currentId == null ? 0 : currentId.hashCode();
	}

	public void setId(T id) {
		this.id = id;
	}

}
