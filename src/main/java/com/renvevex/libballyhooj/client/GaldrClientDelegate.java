/*
 * Declares the callbacks through which a client reports to its owner. They cover connection state,
 * refreshes and changes for the account, enterprises, contacts, contact requests, groups and
 * sessions, and each step of a video request. A GaldrClientInterface receives an implementation
 * through setDelegate. The last two diagnostic methods return data, a map and a byte array, so the
 * delegate supplies those results to the caller; the other methods return void or a boolean.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.Group;

import java.io.Serializable;
import java.util.HashMap;

public interface GaldrClientDelegate {
    /**
     * Connection lifecycle notifications return nothing, and a protocol error arrives only as a
     * String.
     */
    void onGaldrClientProtocolError(String error);
    void onGaldrClientConnected();
    void onGaldrClientConnecting();

    boolean clientGlobalRefresh();
    /**
     * The user id is typed as Serializable, so the client and the delegate must agree on its
     * concrete type.
     */
    boolean clientUserRefresh(Serializable user_id);
    boolean clientAccountChanged(Account account);

    boolean clientEnterpriseRefresh(Serializable user_id);
    boolean clientEnterpriseContactRefresh(Serializable user_id, Integer enterprise_id);
    boolean clientEnterpriseChanged(Serializable user_id, Enterprise enterprise);

    boolean clientContactRefresh(Serializable user_id);
    boolean clientContactChanged(Serializable user_id, BriefContact contact);
    boolean clientContactAdded(Serializable user_id, BriefContact contact);
    boolean clientContactRemoved(Serializable user_id, Serializable contact_id);

    boolean clientContactRequestRefresh(Serializable user_id);
    boolean clientContactRequestAdded(Serializable user_id, ContactRequest request);
    boolean clientContactRequestRemoved(Serializable user_id, Serializable contact_request_id);

    boolean clientGroupChanged(Serializable user_id, Group group);

    boolean clientSessionCreated(Serializable user_id, GaldrSession session);
    boolean clientSessionUpdated(Serializable user_id, GaldrSession session);
    boolean clientSessionRemoved(Serializable user_id, String session_id);
    /**
     * A video request carries both the contact_id string and a BriefContact, plus a req_id that
     * the decline and cancel callbacks below also receive, so the three events can be matched to
     * one request.
     */
    boolean clientSessionVideoRequested(Serializable user_id, String contact_id, String session_id, String req_id, BriefContact contact);
    boolean clientSessionVideoRequestAccepted(Serializable user_id, String contact_id, String session_id);
    /**
     * A decline reports why through a numeric reason_code together with a reason_text, while
     * accept carries only the contact and session ids.
     */
    boolean clientSessionVideoRequestDeclined(Serializable user_id, String contact_id, String session_id, String req_id, int reason_code, String reason_text);
    boolean clientSessionVideoRequestCanceled(Serializable user_id, String contact_id, String session_id, String req_id);

    boolean clientDiagnosticGetLogs(String chanid);
    /**
     * The summary is a plain map of names to arbitrary values that the delegate builds for the
     * client.
     */
    HashMap<String, Object> clientDiagnosticGetSummary();
    byte[] clientDiagnosticScreenshot();
    // byte[] = screen shot
}
