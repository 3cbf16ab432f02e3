package com.renvevex.libballyhooj.gss.models.state;

import java.util.Map;

/**
 * Schema-2 role: parses ParamsSchema2 in cooperation mode and forwards the photo state, initiator
 * and uri setters to params. The photo mode is derived from the state rather than stored.
 */
public class RoleSchema2 extends RoleSchema1 implements Role {

    public RoleSchema2(String roleType) {
        super(roleType);
    }

    public RoleSchema2(String roleType, Map<String, Object> params) {
        // Calls the one-argument parent constructor, so no ParamsSchema1 is built before
        // ParamsSchema2.
        super(roleType);
        switch (getRoleMode()) {

            case COOPERATION:

                setParams(new ParamsSchema2(params));
                break;
        }
    }

    @Override
    public int getUsePhotoState() {
        // In cooperation mode params must be set. The one-argument constructor leaves it null
        // until setParams is called.
        return getRoleMode() == RoleMode.COOPERATION ? getParams().getUsePhotoState() : 0;
    }

    @Override
    public PhotoModes getUsePhotoMode() {
        // For example, state 2 gives GHOP and state 0 gives OFF. FREEZE is never returned here.
        return getUsePhotoState() > 0 ? PhotoModes.PHOTO_MODE_GHOP : PhotoModes.PHOTO_MODE_OFF;
    }

    @Override
    public void setUsePhotoInitiator(String useResourceInitiator) {
        if (getParams() != null)
            getParams().setUsePhotoInitiator(useResourceInitiator);
    }

    @Override
    public void setUsePhotoState(Integer state) {
        if (getParams() != null)
            getParams().setUsePhotoState(state);
    }

    @Override
    public void setUsePhotoUri(String uri) {
        if (getParams() != null)
            getParams().setUsePhotoUri(uri);
    }
}
