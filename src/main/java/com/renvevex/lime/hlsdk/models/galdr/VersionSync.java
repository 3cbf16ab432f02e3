/*
 * Holds a target workspace id and, on syncVersion, asks the WorkspaceManager to switch to it when
 * the current workspace differs. isVersionChanged compares the manager's current and saved
 * workspace ids instead.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;

import com.renvevex.libballyhooj.deferred.Deferred;

public class VersionSync {

	private int version = -1;
	private final WorkspaceManager versionSource;

	public VersionSync(WorkspaceManager versionSource) {
		this.versionSource = versionSource;
	}

	public Deferred syncVersion() {
		Deferred deferred = new Deferred();
		deferred.resolve(true);
		// -1 means no target has been set, so the Deferred already resolved with true is returned.
		if (version == -1) return deferred;

		int currVersion = versionSource.getCurrentWorkspaceId();
		if (currVersion != version) {
			return versionSource.switchWorkspace(version, false);
		}

		return deferred;
	}

	public void setVersion(int newVersion) {
		version = newVersion;
	}

	public boolean isVersionChanged(Context ctx) {
		int currVersion = versionSource.getCurrentWorkspaceId();
		int savedVersion = versionSource.getSavedWorkspaceId(ctx);
		return currVersion != savedVersion;
	}
}
