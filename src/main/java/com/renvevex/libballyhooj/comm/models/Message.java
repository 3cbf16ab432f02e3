package com.renvevex.libballyhooj.comm.models;

import java.io.InputStream;
import java.util.HashMap;

/**
 * This base class is used for sending and receiving messages. It carries the requisite
 * information and serves as a common place to get items from.
 */
public abstract class Message {
  public static final String STREAM_ID = "stream-id";
  public static final String RELAY = "relay";

  public long timestamp;
  public HashMap<String, Object> values = new HashMap<>();
  public InputStream[] streams = new InputStream[0];
  /**
   * The default lies inside the 0 to 15 range that setPriority enforces.
   */
  public Integer priority = 5;

  /**
   * Gets a value stored in the message.
   *
   * @param key The identifier for the value
   * @return The value associated with the given identifier, if any
   */
  public Object getValue(String key) {
    // Keys are lowercased here to match the form that putValue stores.
    return this.values.get(key == null ? null : key.toLowerCase());
  }

  /**
   * Gets a copy of the values in the message. Modifying the map has no effect on the values
   * in the message.
   *
   * @return A copy of the values in the message.
   */
  public HashMap<String, Object> getValues() {
    // The copy is shallow: mutable values are still shared with the message.
    return new HashMap<>(values);
  }

  /**
   * Sets the timestamp of the message.
   *
   * @param timestamp The timestamp to set for the message
   */
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Adds or modifies a value in the map.
   *
   * @param key The key to identify the value
   * @param value The value to put in the map
   */
  public void putValue(String key, Object value) {
    // Keys are stored lowercased, so "Relay" and "relay" are the same entry; a null key throws.
    this.values.put(key.toLowerCase(), value);
  }

  /**
   * Sets the streams being attached to the message.
   *
   * @param streams The streams being forwarded
   */
  public void setStreams(InputStream[] streams) {
    this.streams = streams;
  }

  /**
   * Sets the priority the item is to be treated with.
   *
   * @param priority The priority level of the message, from 0 to 15
   * @return True if the priority was set, or false if not
   */
  public boolean setPriority(Integer priority) {
    // Both bounds are inclusive; an out-of-range value keeps the old priority, and null throws on
    // unboxing.
    if (priority >= 0 && priority <= 15) {
      this.priority = priority;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Gets the streams attached to the message.
   *
   * @return The streams attached to the message.
   */
  public InputStream[] getStreams() {
    return streams;
  }

  /**
   * Gets the priority of the message, from 0 to 15.
   *
   * @return The priority level of the message
   */
  public Integer getPriority() {
    return priority;
  }

  /**
   * Gets the timestamp associated with the message
   *
   * @return The timestamp associated with the message.
   */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Returns whether or not the message has any streams attached.
   *
   * @return True if the message has streams attached, or false if not.
   */
  public boolean hasStreams() {
    // Null is checked because setStreams and the subclass constructors can store null.
    return (this.streams != null) && (this.streams.length > 0);
  }

  /**
   * Determines whether the message is streaming, that is, whether it has streams attached.
   *
   * @return True if streams are found in the message, or false otherwise.
   */
  public boolean isStreaming() {
    return this.hasStreams();
  }

  public boolean hasStreamId() {
    // STREAM_ID is already lowercase, so it matches keys written through putValue.
    return this.getValue(STREAM_ID) != null;
  }

}
