/*
 * Implemented by any model that can report an avatar URL string.
 */
package com.renvevex.libballyhooj.model;

public interface HasAvatarUrl {
	String getAvatarUrl();
}
