package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import java.util.Map;

/**
 * Schema-3 role: parses ParamsSchema3 in cooperation mode, returns the params' photo uri, and
 * ignores pen-only changes.
 */
public class RoleSchema3 extends RoleSchema2 implements Role {

    public RoleSchema3(String roleType) {
        super(roleType);
    }

    public RoleSchema3(String roleType, Map<String, Object> params) {
        super(roleType);
        switch (getRoleMode()) {

            case COOPERATION:

                setParams(new ParamsSchema3(params));
                break;
        }
    }

    @Override
    public Uri getUsePhotoUri() {

        // Face-to-face returns Uri.EMPTY. Cooperation requires params to be set.
        return getRoleMode() == RoleMode.COOPERATION ? getParams().getUsePhotoUri() : Uri.EMPTY;
    }

    @Override
    public void setUsePhotoUri(String uri) {
        if (getParams() != null)
            getParams().setUsePhotoUri(uri);
    }

    /**
     * Pen-only requests are ignored from this schema on.
     */
    @Override
    public void setPenOnly(boolean penOnly) {
    }
}
