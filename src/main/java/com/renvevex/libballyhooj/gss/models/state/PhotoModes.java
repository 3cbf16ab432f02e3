/*
 * Photo-sharing modes, indexed by the numeric "use_mode" in declaration order.
 */
package com.renvevex.libballyhooj.gss.models.state;

public enum PhotoModes {

    PHOTO_MODE_OFF,
    PHOTO_MODE_FREEZE,
    PHOTO_MODE_GHOP
}
