package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;

import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.client.events.LogoutEvent;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.HLUser;
import com.renvevex.lime.hlsdk.models.UserInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Manages workspace switching operations for a {@link HLGaldrClient}.
 *
 * Maintains a list of {@link Workspace}s that can be switched between, either individually
 *  or sequentially ({@link #switchToNextWorkspace()}).  Stores the credentials returned by a
 *  workspace switch on the client's user.
 *
 * @see WorkspaceSwitcher
 */
public class WorkspaceManager {
    public List<Workspace> workspaces = new ArrayList<>();

    private final WorkspaceSwitcher switcher;
    /**
     * Set only after a successful switch; until then it keeps the int default of 0.
     */
    public int currentWorkspaceId;
    /**
     * Ids already tried by switchToNextWorkspace. Cleared once every workspace has been tried, or
     * by clearSwitchHistory.
     */
    public final List<Integer> switchHistory = new ArrayList<>();
    public HLGaldrClient client;

    /**
     * Initializes the WorkspaceManager for the parent {@code client}
     * @param client the client whose workspaces are managed
     */
    public WorkspaceManager(HLGaldrClient client) {
        this.client = client;
        // The switcher is built with this manager while the constructor is still running.
        switcher = new WorkspaceSwitcher(this);
    }

    /**
     * Called when the workspace switch succeeds.
     *  @param workspaceId the workspace that was switched to
     * @param isManualSwitch boolean indicating whether the user manually invoked the switch *or* it
     *                       was an automatic/system switch.
     *                       Only manual switches are saved to shared prefs.
     * @param data the response data (auth token and refresh token) from the workspace switch
     */
    private Object onWorkspaceSwitched(int workspaceId, boolean isManualSwitch, Object data) throws Exception {

        // data is read as an array: index 0 is the auth token and index 1 the refresh token.
        // Credentials are stored before the current workspace id changes.
        storeCredentials((Object[]) data);
        saveCurrentWorkspace(workspaceId);
        // Only manual switches reach shared prefs. Automatic switches change currentWorkspaceId
        // but not the saved setting.
        if (isManualSwitch)
            saveWorkspaceSetting(workspaceId);

        return Boolean.TRUE;
    }

    private static Object handleSwitchFailure(Throwable e) throws Exception {

        // A deactivated account also posts a LogoutEvent. Every failure is then rethrown, so
        // callers still see the error.
        if (BallyhooExceptionDB.isAccountDeactivatedException(e)) {
            EventBus.getDefault().post(new LogoutEvent());
        }

        throw (Exception)e;
    }

    private void storeCredentials(Object[] argData) {

        final UserInterface user = client.currentUser;
        // NULL_USER is compared by identity. A new user is created rather than writing tokens into
        // the shared sentinel.
        if (user == HLUser.NULL_USER) {
            client.setCurrentUser(new HLUser((String)argData[0], (String)argData[1]));
        }
        else {
            user.setAuthToken((String)argData[0]);
            client.currentUser.setRefreshToken((String)argData[1]);
        }
    }

    /**
     * Helper that simply issues the switch *and* sets up its success/failure handlers so they are
     *  applicable to both {@link #initWorkspaces(List, int)} and {@link #switchWorkspace(int, boolean)}
     * @param workspaceId the id of the workspace to switch to
     * @param manuallyInvoked flag specifying whether the switch was manually invoked or not
     * @return {@link Deferred} for the caller to further attach error handlers, etc.
     */
    private Deferred requestWorkspaceSwitch(int workspaceId, boolean manuallyInvoked) {
        Timber.d("ANDRSDK-388 switch to %s", workspaceId);
        // The success and failure handlers are attached before the Deferred is returned. Handlers
        // a caller adds afterwards come after them.
        Deferred d = client.switchWorkspace(workspaceId);
        d.addBlocks(
                data -> onWorkspaceSwitched(workspaceId, manuallyInvoked, data),
                WorkspaceManager::handleSwitchFailure);

        return d;
    }

    /**
     * Marks the provided workspace as the new 'current' workspace
     * @param workspaceId the workspace to mark as the 'current' one
     */
    private void saveCurrentWorkspace(int workspaceId) {
        Timber.d("ANDRSDK-388 save workspace %s", workspaceId);
        currentWorkspaceId = workspaceId;
    }

    private void saveWorkspaceSetting(int workspaceId) {
        Context context = client.getContext();
        if (context != null) {
            // With no context the setting is skipped silently; the switch itself still counts as
            // done.
            SharedPrefsUtil.Companion.saveSharedSetting(context, "workspace_id", workspaceId);
        }
    }

    /**
     * Reads the stored workspace id, which is saved by manual switches such as
     *  {@link #initWorkspaces(List, int)}
     * @return the stored workspace id (or 0 if none)
     */
    public int getSavedWorkspaceId(Context context) {
        // 0 means nothing has been saved. getSavedWorkspaceName relies on that value.
        return SharedPrefsUtil.Companion.readSharedSetting(context, "workspace_id", 0);
    }

    /**
     * Switches to the provided {@code toWorkspaceId} and then refreshes the client's current user.
     *  The switch is performed via {@link HLGaldrClient#switchWorkspace(int)}.
     * @param toWorkspaceId the workspace id to switch to
     * @param isManualSwitch whether to persist the switch as the setting
     * @return the switch {@link Deferred}
     */
    public Deferred switchWorkspace(int toWorkspaceId, boolean isManualSwitch) {
        Deferred deferred = requestWorkspaceSwitch(toWorkspaceId, isManualSwitch);
        deferred.addCallback(new Callback<Object>() {

            @Override
            public Object cb(Object data) throws Exception {
                // Uses currentUser, which the success handler from requestWorkspaceSwitch
                // (attached earlier) has just updated with the new tokens.
                return client.refreshUser(client.currentUser);
            }
        });
        return deferred;
    }

    /**
     * Initializes the {@link WorkspaceManager} with the provided {@code workspaces} and switches to
     *  the provided {@code savedWorkspaceId} if it is among them, otherwise to the first workspace.
     *  The switch is treated as a manual one and thus persisted.
     * @param workspaces the available workspaces on which to act
     * @param savedWorkspaceId the saved workspace id to switch to
     */
    public Deferred initWorkspaces(List<Workspace> workspaces, int savedWorkspaceId) {
        setWorkspaces(workspaces);

        // workspaces must not be empty, or get(0) throws. A saved id of 0 (none saved) falls back
        // to the first workspace unless some workspace has id 0.
        int toWorkspaceId = containsWorkspace(savedWorkspaceId) ? savedWorkspaceId : workspaces.get(0).getId();
        return requestWorkspaceSwitch(toWorkspaceId, true);
    }

    /**
     * Clears the switch history (if any exists)
     * @see #switchToNextWorkspace()
     */
    public void clearSwitchHistory() {
        switchHistory.clear();
    }

    /**
     * Switches to the workspace with the given {@code name}.<br>
     *  <br>
     *  <u>NOTE:</u><br>
     *  <br>
     *  This method is only well-defined as long as each workspace name is distinct.<br>
     *   <br>
     *   The method will iterate over all workspaces and issue {@link #switchWorkspace(int, boolean)} for
     *    anything that it matches by name
     * @param workspaceName the workspace name to locate and switch to
     * @param isManualSwitch if true, persists the new selection to configuration
     */
    public void switchWorkspaceByName(String workspaceName, boolean isManualSwitch) {
        // There is no break, so every workspace with a matching name gets its own switch. If
        // nothing matches, nothing happens.
        for (Workspace workspace : workspaces) {
            if (workspaceName.equals(workspace.getName())) {
                switchWorkspace(workspace.getId(), isManualSwitch);
            }
        }
    }

    /**
     * Stores a list of {@code workspaces} for this manager
     * @param workspaces the list of workspaces to support
     */
    public void setWorkspaces(List<Workspace> workspaces) {
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // up here.
        this.workspaces = workspaces;
    }

    /**
     * Tests whether or not this object knows of a {@link Workspace} whose id
     *  corresponds to {@code id}  param
     * @param id the workspace id to look for
     * @return {@code true} if one of the {@link #workspaces} has the given id; {@code false} otherwise
     */
    public boolean containsWorkspace(int id) {
        for (Workspace workspace : workspaces) {
            if (workspace.getId() == id) {
               return true;
            }
        }
        return false;
    }

    /**
     * Returns the current workspace id for this manager
     * @return the current workspace id
     */
    public int getCurrentWorkspaceId() {
        return currentWorkspaceId;
    }

    public String getSavedWorkspaceName(Context context) {
        int savedId = getSavedWorkspaceId(context);
        String name = "";
        // Returns "" both when no id is saved and when the saved id is not among the current
        // workspaces.
        if (savedId != 0) {
            for (Workspace workspace : getWorkspaces()) {
                if (workspace.getId() == savedId) {
                    name = workspace.getName();
                    break;
                }
            }
        }
        return name;
    }


    /**
     * Returns the {@link WorkspaceSwitcher} for this {@link WorkspaceManager}
     * @return the {@link WorkspaceSwitcher}
     */
    public WorkspaceSwitcher getSwitcher() {
        return switcher;
    }

    /**
     * Returns the list of {@link Workspace}s supported by this {@link WorkspaceManager}
     * @return the list of workspaces backing this 'manager'
     */
    public List<Workspace> getWorkspaces() {
        return workspaces;
    }

    /**
     * Adds the current workspace to the switch history and switches to the first workspace of the
     *  list, rotated by the current workspace's position, that is not in the switch history yet.
     *  If every workspace has already been tried, a {@link LogoutEvent} is posted and the switch
     *  history is cleared.
     */
    public void switchToNextWorkspace() {

        // The current id goes into the history first, so the loop below never picks it again.
        switchHistory.add(currentWorkspaceId);

        // Stays 0 if the current id is not in the list, and then no rotation happens.
        int currentWorkspacePosition = 0;
        for(int i = 0; i < workspaces.size(); i++){
            if(workspaces.get(i).getId() == currentWorkspaceId) {
                currentWorkspacePosition = i;
                break;
            }
        }
        List<Workspace> rotatedWorkspaces = new ArrayList<>(workspaces);
        // Collections.rotate moves the element at i to (i + distance) % size. Example: [A,B,C,D]
        // with current B at 1 becomes [D,A,B,C], so D is tried first.
        Collections.rotate(rotatedWorkspaces, currentWorkspacePosition);
        for(Workspace item : rotatedWorkspaces){
            if(!switchHistory.contains(item.getId())){
                // The switch goes through the authentication manager, not through switchWorkspace
                // here.
                client.getAuthenticationManager().switchToWorkspace(item.getId());
                return;
            }
        }

        /* every workspace has been tried: give a signal to logout and reset switchHistory */
        EventBus.getDefault().post(new LogoutEvent(false));
        // The history is cleared after the logout event, so the next round starts with nothing
        // tried.
        clearSwitchHistory();
    }
}
