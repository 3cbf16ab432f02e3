/*
 * Names three actions on a contact request, as plain constants with no data.
 */
package com.renvevex.libballyhooj.client.models;

public enum ContactRequestAction {
    ACCEPT,
    REJECT,
    CANCEL
}
