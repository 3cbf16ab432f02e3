/*
 * Lock kinds identified by wire name.
 */
package com.renvevex.libballyhooj.gss.models;

import android.text.TextUtils;

public enum PhotoLockType {
    PAN_ZOOM("pan_zoom_lock"),
    TELESTRATION("telestration_lock");

    private final String lockName;
    PhotoLockType(String lockName) {
        this.lockName = lockName;
    }

    public String getLockName() {
        return lockName;
    }

    /**
     * TextUtils.equals is case-sensitive and handles null. Unlike the other model enums, this
     * method returns null, not a default, when nothing matches.
     */
    public static PhotoLockType fromLockName(String lockName) {
        for(PhotoLockType lock: values()) {
            if(TextUtils.equals(lockName, lock.getLockName())) {
                return lock;
            }
        }
        return null;
    }
}
