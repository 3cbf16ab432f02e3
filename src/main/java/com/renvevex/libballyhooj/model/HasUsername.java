/*
 * Exposes the username string held by the implementing entity.
 */
package com.renvevex.libballyhooj.model;

public interface HasUsername {
	String getUsername();
}
