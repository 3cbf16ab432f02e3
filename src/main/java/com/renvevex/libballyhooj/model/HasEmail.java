/*
 * Exposes an entity's email address as a plain string.
 */
package com.renvevex.libballyhooj.model;

public interface HasEmail {
	String getEmail();
}
