package com.renvevex.libballyhooj.gss.models.state;

/**
 * Enum Class exposing available Modes of Document Sharing.
 *
 */
public enum DocSharingModes {
    /**
     * Indicates that Document Sharing module is not running
     */
    DOC_SHARING_OFF,

    /**
     * Indicates that the Presenter has enabled Doc Sharing and is in Navigation Mode
     */
    NAVIGATION_MODE,

    /**
     * Indicates that the Presenter has granted Markup privileges to the Helper to overwrite
     * on the Document being Shared
     */
    MARKUP_MODE
}
