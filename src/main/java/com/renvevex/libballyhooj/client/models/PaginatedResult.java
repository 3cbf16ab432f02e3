/*
 * One page of results: the entries, the page number and page size, and the totals, all final. Only
 * the entries and the total entry count have getters, and the list is returned as stored, not
 * copied.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.List;

public class PaginatedResult<T> {
    private final List<T> entries;
    private final int page;
    private final int pageSize;
    private final int totalEntries;
    private final int totalPages;

    public PaginatedResult(List<T> entries, int page, int pageSize, int totalEntries, int totalPages) {
        this.entries = entries;
        this.page = page;
        this.pageSize = pageSize;
        this.totalEntries = totalEntries;
        this.totalPages = totalPages;
    }

    public List<T> getEntries() {
        return entries;
    }

    public int getTotalEntries() {
        return totalEntries;
    }
}
