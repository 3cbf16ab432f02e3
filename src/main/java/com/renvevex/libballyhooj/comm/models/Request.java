/*
 * Request message naming a target URL and its call arguments; the three-argument constructor also
 * attaches input streams in place of Message's empty default array.
 */
package com.renvevex.libballyhooj.comm.models;

import java.io.InputStream;

public class Request extends Message {
  private final String url;
  private final Object[] args;

  public Request(String url, Object... args) {
    this.url = url;
    this.args = args;
  }

  public Request(String url, Object[] args, InputStream[] streams) {
    this.url = url;
    this.args = args;
    this.streams = streams;
  }

  public String getUrl() {
    return url;
  }

  public Object[] getArgs() {
    return args;
  }
}
