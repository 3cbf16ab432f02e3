/*
 * Gives roles a shared base: the role type string picks face-to-face or cooperation mode, and a
 * Params object is set later by a schema subclass. Most Role methods here are defaults. Getters
 * either delegate to params when it is set or return null, empty values or fixed constants.
 * Setters do nothing. Each schema subclass replaces the defaults for the features its params
 * carry, so a caller sees silent no-ops under older schemas.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Collections;
import java.util.Map;

public abstract class RoleBase implements Role {

    /**
     * Each mode carries a lowercase label, returned by getName().
     */
    public enum RoleMode {
        FACE_TO_FACE("face_to_face"),
        COOPERATION("cooperation");

        private final String label;

        RoleMode(String label) {

            this.label = label;
        }

        public String getName() {
            return label;
        }
    }

    public RoleMode roleMode;

    /**
     * May stay null: schema roles build params only in cooperation mode, so face-to-face roles
     * keep null, and delegating getters check for that.
     */
    public Params params;

    public RoleBase(String roleType) {
        // Only an exact match with the face-to-face role type selects FACE_TO_FACE. Any other
        // string, including null, selects COOPERATION.
        roleMode = TextUtils.equals(roleType, RoleType.FACE_TO_FACE.getRoleType()) ? RoleMode.FACE_TO_FACE : RoleMode.COOPERATION;
    }

    @Override
    public RoleMode getRoleMode() {
        return roleMode;
    }

    @Override
    public boolean isFrozen() {
        // With no params the role is never frozen or pen-only.
        return getParams() != null && getParams().isFrozen();
    }

    @Override
    public boolean isPenOnly() {

        return getParams() != null && getParams().isPenOnly();
    }

    @Override
    public String getUsePhotoResourceId() {

        // Returns null when params is unset.
        return getParams() != null ? getParams().getUsePhotoResourceId() : null;
    }

    @Override
    public String getUsePhotoInitiator() {

        return getParams() != null ? getParams().getUsePhotoInitiator() : null;
    }

    @Override
    public void addPhotoLock(String elementId, PhotoLockType lockType) {}

    @Override
    public PhotoLockType removePhotoLock(String elementId) { return null; }

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    @Override
    public float[] getPhotoTransformationMatrix() { return new float[0]; }

    @Override
    public void setPhotoTransformationMatrix(float[] photoTransformation) { }

    @Override
    public PhotoArMetaData getPhotoArMetaData() {
        // By default no AR metadata is kept: the getter returns null and the setter ignores its
        // argument.
        return null;
    }

    @Override
    public void setPhotoArMetaData(PhotoArMetaData photoArMetaData) {

    }

    @Override
    public RoleType getRoleTypeFromParticipantId(String participantId) {
        RoleType roleType;
        // In cooperation mode params must be set, because getHelperId is called on it without a
        // null check. Any id other than the helper's, including an unknown one, is treated as
        // RECEIVER.
        if (getRoleMode() == RoleMode.FACE_TO_FACE)
            roleType = RoleType.FACE_TO_FACE;
        else if (TextUtils.equals(participantId, getParams().getHelperId()))
            roleType = RoleType.HELPER;
        else
            roleType = RoleType.RECEIVER;

        return roleType;
    }

    @Override
    public String getHelperId() {
        return null;
    }

    @Override
    public String getReceiverId() {
        return null;
    }

    @Override
    public String getObserverId() {
        return "";
    }

    @Override
    public Map<String, PhotoLockType> getPhotoLocks() {
        // The default is an empty immutable map.
        return Collections.emptyMap();
    }

    @Override
    public SessionArTrackingStatus getSessionArTrackingStatus() {

        return null;
    }

    @Override
    public void setSessionArTrackingStatus(SessionArTrackingStatus status) {

    }

    @Override
    public SessionTelestrationMode getSessionTelestrationMode() {

        // The default telestration mode is TWO_D, and the setter below ignores changes.
        return SessionTelestrationMode.TWO_D;
    }

    @Override
    public void setSessionTelestrationMode(SessionTelestrationMode sessionTelestrationMode) {

    }

    public void setRoleMode(RoleMode roleMode) {

        this.roleMode = roleMode;
    }
}
