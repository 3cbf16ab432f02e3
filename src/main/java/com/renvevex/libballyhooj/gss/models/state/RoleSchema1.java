/*
 * Schema-1 role: builds ParamsSchema1 from the map only in cooperation mode and leaves params null
 * for face-to-face. Photo-sharing calls return fixed defaults (state 0, null uri, mode OFF), and
 * their setters do nothing. Id getters and the frozen and pen-only setters delegate to params when
 * it exists.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import java.util.Map;

public class RoleSchema1 extends RoleBase implements Role {

    public RoleSchema1(String roleType) {
        super(roleType);
    }

    public RoleSchema1(String roleType, Map<String, Object> params) {
        super(roleType);
        // Only cooperation gets params. Face-to-face falls through with params null.
        switch (getRoleMode()) {

            case COOPERATION:

                setParams(new ParamsSchema1(params));
                break;
        }
    }

    @Override
    public int getUsePhotoState() {
        return 0;
    }

    @Override
    public void setUsePhotoState(Integer state) {
    }

    @Override
    public Uri getUsePhotoUri() {

        return null;
    }

    @Override
    public void setUsePhotoUri(String uri) {

    }

    @Override
    public PhotoModes getUsePhotoMode() {
        return PhotoModes.PHOTO_MODE_OFF;
    }

    @Override
    public void setUsePhotoMode(PhotoModes mode) {

    }

    @Override
    public void setUsePhotoInitiator(String useResourceInitiator) {
    }

    @Override
    public String getHelperId() {
        return getParams() != null ? getParams().getHelperId() : null;
    }

    @Override
    public String getReceiverId() {
        return getParams() != null ? getParams().getReceiverId() : null;
    }

    @Override
    public String getObserverId() {
        // Falls back to an empty string rather than null, matching RoleBase.
        return getParams() != null ? getParams().getObserverId() : "";
    }

    @Override
    public void setFrozen(boolean frozen) {
        // Silently ignored when there are no params.
        if (getParams() != null)
            getParams().setFrozen(frozen);
    }

    @Override
    public void setPenOnly(boolean penOnly) {
        if (getParams() != null)
            getParams().setPenOnly(penOnly);
    }
}
