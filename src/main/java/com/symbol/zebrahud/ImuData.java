package com.symbol.zebrahud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ImuData represents a single sample of data from the Inertial Measurement Unit (IMU)
 */
public class ImuData {

  /**
   * 3d vector representation of linear acceleration
   */
  @Expose
  @SerializedName("A")
  private List<Double> accelerometer = null;

  /**
   * 3d vector representation of rotational motion
   */
  @Expose
  @SerializedName("G")
  private List<Double> gyroscope = null;

  /**
   * 3d vector representation of magnetic field
   */
  @Expose
  @SerializedName("M")
  private List<Double> magnetometer = null;

  /**
   * Quaternion representing orientation in 3D space
   */
  @Expose
  @SerializedName("Q")
  private List<Double> quaternion = null;

  /**
   * Temperature
   */
  @Expose
  @SerializedName("T")
  private Double temperature = 0.0;

  /**
   * Return accelerometer data vector [x, y, z].
   */
  public List<Double> getA() {
    // Returns null, not an empty list, when the sample carried no "A" key; the same holds for the
    // other vector getters.
    return accelerometer;
  }

  /**
   * Return gyroscope data vector [x, y, z].
   */
  public List<Double> getG() {
    return gyroscope;
  }

  /**
   * Return magnetometer data vector [x, y, z].
   */
  public List<Double> getM() {
    return magnetometer;
  }

  /**
   * Return quaternion data vector.
   */
  public List<Double> getQ() {
    return quaternion;
  }

  /**
   * Return temperature.
   */
  public Double getT() {
    // Starts at 0.0 rather than null, so a sample without a "T" key reads as zero degrees and
    // cannot be told apart from a real 0.0 reading.
    return temperature;
  }

  @Override
  public String toString() {
    // Each vector starts as null, not as an empty list, so this throws NullPointerException if any
    // of "A", "G", "M" or "Q" was absent from the parsed sample.
    return "A" + getA().toString()
            + " G" + getG().toString()
            + " M" + getM().toString()
            + " Q" + getQ().toString()
            + " T[" + getT().toString() + "]";
  }

}
