/*
 * Exposes an entity's identifier, whose type the implementer chooses.
 */
package com.renvevex.libballyhooj.model;

public interface HasId<T> {
	T getId();
}
