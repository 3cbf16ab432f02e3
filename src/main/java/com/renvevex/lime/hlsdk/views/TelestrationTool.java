package com.renvevex.lime.hlsdk.views;

/**
 * Enum representing a telestration tool.
 */
public enum TelestrationTool {
  /**
   * Reordering these constants changes their ordinal() values.
   */
  PIN,
  PEN,
  ARROW,
  POINTER
}
