/*
 * Role state that adds photo locks, a photo transformation matrix and a photo-use mode, all held
 * in a ParamsSchema4 built only when the inherited role mode has ordinal 1. Each accessor forwards
 * to that params object when it exists. Otherwise it falls back to an empty map, a zero-length
 * array or null, and writes do nothing.
 */
package com.renvevex.libballyhooj.gss.models.state;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;

import java.util.Collections;
import java.util.Map;

public class RoleSchema4 extends RoleSchema3 implements Role {

  public RoleSchema4(String numericUid) {
    super(numericUid);
  }

  /**
   * Passes only the id to super, then reads roleData into params only in mode ordinal 1. In any
   * other mode the map is left unread here.
   */
  public RoleSchema4(String roleId, Map<String, Object> roleData) {
    super(roleId);
    if (roleMode.ordinal() == 1) {
      params = new ParamsSchema4(roleData);
    }
  }

  @Override
  public void addPhotoLock(String photoId, PhotoLockType photoLockType) {
    if (params != null) {
      params.addPhotoLock(photoId, photoLockType);
    }
  }

  @Override
  public Map<String, PhotoLockType> getPhotoLocks() {
    return (params != null) ? params.getPhotoLocks() : Collections.<String, PhotoLockType>emptyMap();
  }

  @Override
  public float[] getPhotoTransformationMatrix() {
    return (params != null) ? params.getPhotoTransformMatrix() : new float[0];
  }

  @Override
  public PhotoModes getUsePhotoMode() {
    // Any mode other than ordinal 1 reports photo mode off without touching params.
    if (roleMode.ordinal() != 1) {
      return PhotoModes.PHOTO_MODE_OFF;
    }

    return params.getUsePhotoMode();
  }

  @Override
  public PhotoLockType removePhotoLock(String photoId) {
    return (params != null) ? params.removePhotoLock(photoId) : null;
  }

  @Override
  public void setFrozen(boolean frozen) {
    // Intentionally does nothing.
  }

  @Override
  public void setPhotoTransformationMatrix(float[] matrix) {
    if (params != null) {
      params.setPhotoTransformMatrix(matrix);
    }
  }

  @Override
  public void setUsePhotoMode(PhotoModes photoMode) {
    if (params != null) {
      params.setUsePhotoMode(photoMode);
    }
  }

}
