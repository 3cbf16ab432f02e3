/*
 * Exposes an entity's display or lookup name as a string.
 */
package com.renvevex.libballyhooj.model;

public interface HasName {
	String getName();
}
