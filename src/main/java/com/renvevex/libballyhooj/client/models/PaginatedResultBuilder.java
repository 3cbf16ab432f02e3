/*
 * Gathers the parts of one page of results and turns them into a PaginatedResult. Each setter
 * returns the builder so calls can be chained, and buildPaginatedResult passes entries, page,
 * pageSize, totalEntries and totalPages, in that order, to a new PaginatedResult.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.List;

public class PaginatedResultBuilder<T> {
    private List<T> entries;
    private int page;
    private int pageSize;
    private int totalEntries;
    private int totalPages;

    public PaginatedResultBuilder setEntries(List<T> entries) {
        this.entries = entries;
        return this;
    }

    public PaginatedResultBuilder setPage(int page) {
        this.page = page;
        return this;
    }

    public PaginatedResultBuilder setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public PaginatedResultBuilder setTotalEntries(int totalEntries) {
        this.totalEntries = totalEntries;
        return this;
    }

    public PaginatedResultBuilder setTotalPages(int totalPages) {
        this.totalPages = totalPages;
        return this;
    }

    /**
     * Unset fields pass through as null entries or zero counts. The builder can be reused, and
     * each call creates a new result.
     */
    public PaginatedResult buildPaginatedResult() {
        return new PaginatedResult<>(this.entries, this.page, this.pageSize, this.totalEntries, this.totalPages);
    }
}
