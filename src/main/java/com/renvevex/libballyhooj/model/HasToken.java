/*
 * Exposes a token string held by the implementing entity.
 */
package com.renvevex.libballyhooj.model;

public interface HasToken {
	String getToken();
}
