/*
 * Response message carrying a typed body, optionally with attached input streams that replace
 * Message's empty default array.
 */
package com.renvevex.libballyhooj.comm.models;

import java.io.InputStream;

public class Response<T> extends Message {
  private final T body;

  public Response(T body) {
    this.body = body;
  }

  public Response(T body, InputStream[] streams) {
    this.body = body;
    this.streams = streams;
  }

  public T getBody() {
    return body;
  }
}
