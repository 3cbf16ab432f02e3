/*
 * Groups a link's creator, workflow and Galdr session as final references set once; any of them
 * may be null.
 */
package com.renvevex.libballyhooj.client.models;

public class LinkInfo {
    private final User creator;
    private final LinkWorkflow workflow;
    private final GaldrSession session;

    public LinkInfo(User creator, LinkWorkflow workflow, GaldrSession session) {
        this.creator = creator;
        this.workflow = workflow;
        this.session = session;
    }
}
