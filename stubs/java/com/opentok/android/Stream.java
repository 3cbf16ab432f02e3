/*
 * Stand-in of the video service's stream: one per published PublisherKit, named after it.
 */
package com.opentok.android;

import java.util.Date;
import java.util.UUID;

public class Stream {
    /**
     * Stream ids here are random UUIDs made locally, and the creation time is when this object is
     * built; in OpenTok the session's server assigns both.
     */
    private final String streamId = UUID.randomUUID().toString();
    private final String name;
    private final Connection connection;
    private final Date creationTime = new Date();

    Stream(String name, Connection connection) {
        this.name = name;
        this.connection = connection;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getName() {
        return name;
    }

    public Connection getConnection() {
        return connection;
    }

    public Date getCreationTime() {
        return creationTime;
    }
}
