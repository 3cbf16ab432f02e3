/*
 * Holds a single environment string, which the constructor sets once.
 */
package com.renvevex.libballyhooj.client.models;

public class LinkDataCenter {
    private final String environment;

    public LinkDataCenter(String environment) {
        this.environment = environment;
    }
}
