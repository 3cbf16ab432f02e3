/*
 * Four drawing colors, each pairing a hex string with a color resource id; both are public final
 * fields and are also returned by getters.
 */
package com.renvevex.lime.hlsdk.views;

import com.renvevex.lime.hlsdk.R;

public enum TelestrationColor {
  RED("#FF0000", R.color.telestration_red),
  GREEN("#00FF00", R.color.telestration_green),
  YELLOW("#FFFF00", R.color.telestration_yellow),
  BLUE("#0000FF", R.color.telestration_blue);

  TelestrationColor(String hexValue, int colorRes) {
    this.hexValue = hexValue;
    this.colorRes = colorRes;
  }

  public int getColorRes() {
    return colorRes;
  }

  public final int colorRes;

  public String getHexValue() {
    return hexValue;
  }

  public final String hexValue;
}
