/*
 * Extends the schema-5 role with AR photo metadata, an AR tracking status and a telestration mode,
 * stored in a ParamsSchema8 built only when the role mode has ordinal 1. Without params, getters
 * return null, or TWO_D for the telestration mode, and setters do nothing.
 */
package com.renvevex.libballyhooj.gss.models.state;

import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Map;

public class RoleSchema8 extends RoleSchema5 implements Role {

    /**
     * This is the only constructor, so building a schema-8 role always takes a role data map, even
     * when the mode leaves it unread.
     */
    public RoleSchema8(String roleId, Map<String, Object> roleData) {
        super(roleId);
        if (roleMode.ordinal() == 1) {
            params = new ParamsSchema8(roleData);
        }
    }

    @Override
    public PhotoArMetaData getPhotoArMetaData() {
        return (params != null) ? params.getPhotoArMetaData() : null;
    }

    @Override
    public SessionArTrackingStatus getSessionArTrackingStatus() {
        return (params != null) ? params.getSessionArTrackingStatus() : null;
    }

    @Override
    public SessionTelestrationMode getSessionTelestrationMode() {
        return (params != null) ? params.getSessionTelestrationMode() : SessionTelestrationMode.TWO_D;
    }

    @Override
    public void setPhotoArMetaData(PhotoArMetaData metaData) {
        if (params != null) {
            params.setPhotoArMetaData(metaData);
        }
    }

    @Override
    public void setSessionArTrackingStatus(SessionArTrackingStatus status) {
        if (params != null) {
            params.setSessionArTrackingStatus(status);
        }
    }

    @Override
    public void setSessionTelestrationMode(SessionTelestrationMode startingTelestrationMode) {
        if (params != null) {
            params.setSessionTelestrationMode(startingTelestrationMode);
        }
    }
}
