/*
 * Three freeze states; by ordinal FREEZING lies between the other two.
 */
package com.torvator.camera;

public enum FrozenState {
    NOT_FROZEN,
    FREEZING,
    FROZEN
}
