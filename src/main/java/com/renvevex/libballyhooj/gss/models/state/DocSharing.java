/*
 * Holds the state of one document-sharing session: its id, mode, presenter, current and total page
 * counts, per-page info keyed by page index, and the page each participant is showing.
 * GssSessionStateDeserializer.parseDocSharing builds it from raw state, and the setters and
 * update/remove methods then change it in place. The constructor and setters keep the page array
 * and showing map by reference. An edit through updatePage or updateShowing is therefore seen by
 * every holder of those same objects.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;

import java.util.Map;

public class DocSharing {
    private String uuid;
    private DocSharingModes mode;
    private String presenterParticipantId;
    private int currentPage;
    private int totalPages;
    /**
     * Keyed by page index; parseDocSharing fills it from decimal string keys, so page "3" lands at
     * key 3.
     */
    private SparseArray<DocSharingPageInfo> pages;
    private Map<String, Integer> participantPageShowing;

    public DocSharing(String uuid, DocSharingModes mode, String presenter, int currentPage, int totalPages, SparseArray<DocSharingPageInfo> pages, Map<String, Integer> participantPageShowing) {
        this.uuid = uuid;
        this.mode = mode;
        this.presenterParticipantId = presenter;
        this.currentPage = currentPage;
        this.totalPages = totalPages;
        this.pages = pages;
        this.participantPageShowing = participantPageShowing;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public DocSharingModes getMode() {
        return mode;
    }

    public SparseArray<DocSharingPageInfo> getPages() {
        return pages;
    }

    public Map<String, Integer> getParticipantPageShowing() {
        return participantPageShowing;
    }

    public String getPresenterParticipantId() {
        return presenterParticipantId;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Map.remove on an id with no entry changes nothing.
     */
    public void removeShowing(String participantId) {
        participantPageShowing.remove(participantId);
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setMode(DocSharingModes mode) {
        this.mode = mode;
    }

    public void setPages(SparseArray<DocSharingPageInfo> pages) {
        this.pages = pages;
    }

    public void setParticipantPageShowing(Map<String, Integer> participantPageShowing) {
        this.participantPageShowing = participantPageShowing;
    }

    public void setPresenterParticipantId(String presenterParticipantId) {
        this.presenterParticipantId = presenterParticipantId;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * SparseArray.put replaces any entry already at index; index is not checked against
     * totalPages.
     */
    public void updatePage(int index, DocSharingPageInfo data) {
        pages.put(index, data);
    }

    /**
     * A participant has at most one entry, so a new page overwrites the old one.
     */
    public void updateShowing(String participantId, int page) {
        participantPageShowing.put(participantId, page);
    }
}
