/*
 * A version-6 session state that adds document sharing, held in the docSharing field. Commands
 * whose path starts with "doc_sharing" are applied only after every earlier schema declines, and
 * each one updates docSharing and then calls the matching listener method. The getters forward to
 * docSharing. The photo-lock rule is widened so that active document sharing also requires a lock.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;
import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

public class GssSessionStateSchema6 extends GssSessionStateSchema5
        implements GssSessionState
{

    /**
     * May be null, since the constructor stores whatever it is given; the getters below
     * dereference it directly. A full doc_sharing command replaces it wholesale.
     */
    public DocSharing docSharing;

    /**
     * Takes an explicit version so that subclasses can pass their own schema number up through
     * this chain.
     */
    public GssSessionStateSchema6(int version,
                                  DocSharing docSharing,
                                  Map<String, StateParticipant> stateParticipants,
                                  Role role,
                                  Telestration telestration,
                                  List<String> enabledFeatures,
                                  List<String> disabledFeatures)
    {
        super(version,
                stateParticipants,
                role,
                telestration,
                enabledFeatures,
                disabledFeatures);
        this.docSharing = docSharing;
    }

    /**
     * Fixes the schema version at 6.
     */
    public GssSessionStateSchema6(DocSharing docSharing,
                                  Map<String, StateParticipant> stateParticipants,
                                  Role role,
                                  Telestration telestration,
                                  List<String> enabledFeatures,
                                  List<String> disabledFeatures)
    {
        super(6,
                stateParticipants,
                role,
                telestration,
                enabledFeatures,
                disabledFeatures);
        this.docSharing = docSharing;
    }

    private void handleDocSharingCommand(GssSessionStateChangedListener listener, String sender, GssStateCommand command) {
        // Splits the command path on "/": "doc_sharing/pages/3" gives ["doc_sharing", "pages",
        // "3"]. The sender is the path argument passed in by applyGssStateCommand.
        List<String> commandArgs = Arrays.asList(command.getPath().split("/"));

        //doc_sharing
        if (commandArgs.size() == 1) {
            // Replaces the whole object. The old mode is captured first and defaults to OFF when
            // nothing existed, so the listener can compare the old and new modes.
            HashMap doc_sharing_params = (HashMap) command.getParameters();
            DocSharingModes oldDocSharingMode = DocSharingModes.DOC_SHARING_OFF;
            if (docSharing != null) {
                oldDocSharingMode = docSharing.getMode();
            }
            docSharing = GssSessionStateDeserializer.parseDocSharing(6, doc_sharing_params);
            listener.onDocSharingChanged(sender, oldDocSharingMode);

            //doc_sharing/mode
        } else if (TextUtils.equals(commandArgs.get(1), "mode")) {
            // Maps 0, 1 and 2 to modes, and any other value leaves OFF. The operation is not
            // checked, and docSharing must already exist.
            DocSharingModes newDocSharingMode = DocSharingModes.DOC_SHARING_OFF;
            switch((int)command.getParameters()) {
                case 0:
                    newDocSharingMode = DocSharingModes.DOC_SHARING_OFF;
                    break;
                case 1:
                    newDocSharingMode = DocSharingModes.NAVIGATION_MODE;
                    break;
                case 2:
                    newDocSharingMode = DocSharingModes.MARKUP_MODE;
                    break;
            }
            DocSharingModes oldDocSharingMode = docSharing.getMode();
            docSharing.setMode(newDocSharingMode);
            listener.onDocSharingModeChanged(sender, oldDocSharingMode);

            //doc_sharing/pages/[number]
        } else if (TextUtils.equals(commandArgs.get(1), "pages")) {
            // The third segment must be a decimal page number; a non-numeric segment throws
            // NumberFormatException.
            int pageNumber = Integer.parseInt(commandArgs.get(2));
            DocSharingPageInfo pageInfo = GssSessionStateDeserializer.parsePageInfo
                    ((Map<String,String>) command.getParameters());
            docSharing.updatePage(pageNumber, pageInfo);
            listener.onDocSharingPageChanged(sender, pageNumber);

            //doc_sharing/showing/[participant_id]
        } else if (TextUtils.equals(commandArgs.get(1), "showing")) {
            String showParticipantId = commandArgs.get(2);
            // UPDATE records the page a participant is showing and DELETE removes the entry. Any
            // other operation changes nothing, but the listener is still notified.
            switch(command.getStateOperation()) {
                case UPDATE:
                    int showPageNumber = (int)command.getParameters();
                    docSharing.updateShowing(showParticipantId, showPageNumber);
                    break;
                case DELETE:
                    docSharing.removeShowing(showParticipantId);
                    break;
            }
            listener.onDocSharingParticipantPageShowingUpdated(sender, showParticipantId);

            //doc_sharing/current_page
        } else if (TextUtils.equals(commandArgs.get(1), "current_page")) {
            // The old page is read before it is overwritten, so the listener receives the previous
            // value.
            int oldCurrentPage = docSharing.getCurrentPage();
            int newCurrentPage = (int)command.getParameters();
            docSharing.setCurrentPage(newCurrentPage);
            listener.onDocSharingCurrentPageChanged(sender, oldCurrentPage);
        }
    }
    
    private static boolean isDocSharingFeature(Feature feature)
    {
        return Objects.equals(feature, Feature.DOC_SHARING);
    }

    @Override
    public int applyGssStateCommand(GssSessionStateChangedListener listener, String localParticipantId, String localStreamId, String path, GssStateCommand command, int gssClientVersionMax)
    {
        if (super.applyGssStateCommand(listener, localParticipantId, localStreamId, path, command, gssClientVersionMax) < 0) {

            // Any path starting with doc_sharing counts as handled and returns 0, even when no
            // sub-branch matches.
            if (command.getPath().startsWith("doc_sharing")) {
                handleDocSharingCommand(listener, path, command);
            } else {
                return -1;
            }
        }

        return 0;
    }

    @Override
    public boolean isDocSharingEnabled()
    {
        return StreamSupport.stream(enabledFeatures)
                .anyMatch(GssSessionStateSchema6::isDocSharingFeature);
    }

    @Override
    public boolean isPhotoLockRequired()
    {
        // Short-circuit order means docSharing is checked for null before getMode is called. When
        // doc sharing is off or absent, the schema-4 pan/zoom rule decides.
        return
                (enabledFeatures.contains(Feature.DOC_SHARING) && docSharing != null &&
                        docSharing.getMode() != DocSharingModes.DOC_SHARING_OFF) ||
                super.isPhotoLockRequired();
    }

    @Override
    public String getDocSharingPresenterParticipantId()
    {
        // This getter and those below dereference docSharing directly, so they need it to be
        // non-null.
        return docSharing.getPresenterParticipantId();
    }

    @Override
    public DocSharingModes getDocSharingMode()
    {
        return docSharing.getMode();
    }

    @Override
    public int getDocSharingCurrentPage()
    {
        return docSharing.getCurrentPage();
    }

    @Override
    public String getDocSharingUuid()
    {
        return docSharing.getUuid();
    }

    @Override
    public int getDocSharingTotalPages()
    {
        return docSharing.getTotalPages();
    }

    @Override
    public SparseArray<DocSharingPageInfo> getDocSharingPages()
    {
        return docSharing.getPages();
    }

    @Override
    public Map<String, Integer> getDocSharingParticipantPageShowing()
    {
        return docSharing.getParticipantPageShowing();
    }
}
