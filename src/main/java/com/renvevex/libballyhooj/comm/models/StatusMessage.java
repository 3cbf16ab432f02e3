/*
 * Message carrying a status code and its text, both fixed at construction and only read back
 * through the getters.
 */
package com.renvevex.libballyhooj.comm.models;

public class StatusMessage extends Message {
  private final Integer code;
  private final String message;

  public StatusMessage(Integer code, String message) {
    this.code = code;
    this.message = message;
  }

  public Integer getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
