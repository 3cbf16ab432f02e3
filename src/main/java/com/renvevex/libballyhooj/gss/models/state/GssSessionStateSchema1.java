/*
 * Holds the version-1 session state: participants, role and telestration, as inherited from
 * GssSessionStateBase, and applies incoming GSS state commands to it. applyGssStateCommand splits
 * the command path on "/" and routes it by prefix. Telestration, whole-role, frozen, pen-only and
 * participant commands each update the held state, then notify the GssSessionStateChangedListener.
 * It returns 0 when it handled the path and -1 when it did not, so a later schema can extend it by
 * calling this first and handling only the paths it rejects. Outgoing commands are built by the
 * buildUpdate* methods. In this schema only role, freeze and pen-only commands are built; the
 * others return null, and the feature checks report false.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;
import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Objects;

/**
 * In Schema 1 we added Telestration
 */

public class GssSessionStateSchema1 extends GssSessionStateBase implements GssSessionState {

  /**
   * Fixes the schema number at 1; the second constructor lets subclasses pass their own number.
   */
  public GssSessionStateSchema1(
      Map<String,StateParticipant> stateParticipants,
      Role role,
      Telestration telestration,
      List<String> f1,
      List<String> f2
  ){
    super(1, stateParticipants, role, telestration, f1, f2);
  }

  public GssSessionStateSchema1(
      int version,
      Map<String,StateParticipant> stateParticipants,
      Role role,
      Telestration telestration,
      List<String> f1,
      List<String> f2){
    super(version, stateParticipants, role, telestration, f1, f2);
  }

  /**
   * Returns the removed participant, or null when the id was not present.
   */
  public StateParticipant removeParticipant(String id){
    return stateParticipants.remove(id);
  }


  public void updatePenOnly(boolean v){
    role.setPenOnly(v);
  }

  /**
   * Returns 0 when the command was consumed and -1 when this schema does not know the path;
   * subclasses rely on that -1 to try their own paths.
   */
  @Override
  public int applyGssStateCommand(
      GssSessionStateChangedListener listener, String apiKey, String sessionId, String localIdentifier, GssStateCommand command, int schemaVersionFromGss){

    // For example "participants/abc/status" splits into ["participants", "abc", "status"];
    // paths[0] is the first segment.
    final String[] paths = command.getPath().split("/");
    if(paths[0].equals("telestration")){
      applyStateCommand(listener, paths, localIdentifier, command);
      return 0;
    }
    else{
      if(TextUtils.equals(command.getPath(), "role")){
        // The mode is captured before the role is replaced so the listener can be told whether it
        // stayed the same; the argument is true when the mode did not change.
        final RoleBase.RoleMode previousMode = this.role.getRoleMode();
        setRole(GssSessionStateDeserializer.createRole(this.version, (Map)command.getParameters()));
        listener.onRoleModeChanged(previousMode == this.role.getRoleMode());
        return 0;
      }
      else{
        if(TextUtils.equals(command.getPath(), "role/params/frozen")){
          final boolean isFrozenFromCommand = (Boolean)command.getParameters();
          // The listener is notified only on a real change, so a repeated frozen value with the
          // same setting stays silent.
          if(this.isFrozen() != isFrozenFromCommand) {
            updateFrozen((Boolean) command.getParameters());
            listener.onFreezeChanged();
          }
          return 0;
        }
        else if(TextUtils.equals(command.getPath(), "role/params/pen_only")) {
          final boolean isPenOnlyFromCommand = (Boolean)command.getParameters();
          updatePenOnly(isPenOnlyFromCommand);
          // pen only is cleverly implemented with disabling agent camera when set
          //  so call this to set the agent's camera correctly
          updateParticipantCameraOn(role.getHelperId(), isPenOnlyFromCommand == false);
          listener.onParticipantCameraOnOffChanged(role.getHelperId(), isPenOnlyFromCommand == false);
          return 0;
        }
        else {
          if (TextUtils.equals(paths[0], "participants")) {
            // The value returned by handleParticipantCommand is not passed on, so any path
            // starting with "participants" reports 0 here.
            handleParticipantCommand(listener, paths, command);
            return 0;
          }
          return -1;
        }
      }
    }
  }

  /**
   * Handles "participants/<id>/<field>" paths per participant and the bare "participants" path as
   * a whole-map replacement. Returns -1 for unknown operations or fields.
   */
  public int handleParticipantCommand(GssSessionStateChangedListener listener, String[] paths, GssStateCommand stateCommand){
    //participants/<prt_id>/status > disconnected;active
    if(paths.length > 1) {
      final String participantId = paths[1];

      switch (stateCommand.getStateOperation()) {
        case UPDATE: {
          // An UPDATE needs a field segment; "participants/abc" alone is rejected.
          if (paths.length < 3) {
            return -1;
          }
          if (TextUtils.equals(paths[2], "video_profile")) {
            // A null video profile is ignored, so neither the participant nor the listener sees
            // the change.
            if(participantId != null) {
              if(stateCommand.getParameters() != null) {
                updateParticipantVideoProfile(participantId, (Integer) stateCommand.getParameters());
                listener.onParticipantVideoProfileChanged(participantId, (Integer) stateCommand.getParameters());
              }
            }
          }
          else if (TextUtils.equals(paths[2], "status")) {
            updateParticipantStatus(participantId, (String)stateCommand.getParameters());
            if(Objects.equals(stateCommand.getParameters().toString(), "active")) {

            }
            else if(Objects.equals(stateCommand.getParameters().toString(), "disconnected")){

            }
            listener.onParticipantStatusChanged(participantId, (String)stateCommand.getParameters());
          }
          else if(TextUtils.equals(paths[2], "camera_on")){
            updateParticipantCameraOn(participantId, (Boolean)stateCommand.getParameters());
            listener.onParticipantCameraOnOffChanged(participantId, (Boolean)stateCommand.getParameters());
          }
          else if(TextUtils.equals(paths[2], "supported_schemas")){
            // Supported schemas are stored without any listener callback.
            updateParticipantSupportedSchemas(participantId, (Object[])stateCommand.getParameters());
          }
          else {
            return -1;
          }
          break;
        }
        case DELETE:{
          // The id to remove comes from the command parameters, not from the path segment.
          StateParticipant oldParticipant = removeParticipant((String)stateCommand.getParameters());
          listener.onParticipantDeleted(oldParticipant);
          break;
        }
        case ADD:
        { HashMap participantsMap = (HashMap)stateCommand.getParameters();
          HashMap participantMap = (HashMap)participantsMap.get(participantId);
          StateParticipant theParticipant = GssSessionStateFactory.getInstance().getStateParticipantFromMap(participantMap);
          addStateParticipant(theParticipant);
          listener.onParticipantAdded(theParticipant);
          break;
        }
        default:
          return -1;
      }
    }
    else{
      // With only "participants" in the path, an UPDATE replaces the whole participant map and
      // calls no listener.
      if(stateCommand.getStateOperation() == StateOperation.UPDATE){
        setStateParticipants(GssSessionStateDeserializer.parseParticipantMap((Map)stateCommand.getParameters()));
      }
      else{
        return -1;
      }
    }
    return 0;
  }

  /**
   * The participant must already be in the map; for an unknown id, get returns null and this
   * throws NullPointerException. The other update methods below have the same precondition.
   */
  public void updateParticipantVideoProfile(String participantId, Integer videoProfile){
    stateParticipants.get(participantId).setVideoProfile(videoProfile);
  }

  public void updateParticipantStatus(String participantId, String status){
    stateParticipants.get(participantId).setStatus(status);
  }

  public void updateParticipantCameraOn(String participantId, boolean on){
    stateParticipants.get(participantId).setCameraOn(on);
  }

  public void updateParticipantSupportedSchemas(String participantId, Object[] supportedSchemas){
    // A null schema array is a no-op, so the stored list is left as it was.
    if(supportedSchemas == null) {
      return;
    }
    List<Integer> schemas = new ArrayList<>(supportedSchemas.length);
    for(Object v : supportedSchemas){
      // Each element must be an Integer, or the cast throws.
      schemas.add((Integer) v);
    }
    stateParticipants.get(participantId).setSupportedSchemas(schemas);
  }

  public void updateFrozen(boolean v){
    role.setFrozen(v);
  }

  @Override
  public GssStateCommand buildUpdateRoleCommand(RoleType nextRole, String localIdentifier){
    // Face-to-face sends the role type with an empty participant array. Other roles become
    // "cooperation" with [helperId, receiverId].
    if(nextRole == RoleType.FACE_TO_FACE) {
      return new GssStateCommand("role", StateOperation.UPDATE, Arrays.asList(nextRole.getRoleType(), new Object[0]));
    }
    else {
      // The local participant is helper when asking for HELPER and receiver otherwise. For
      // example, local "a" with other participant "b" asking for HELPER gives ["cooperation",
      // ["a", "b"]].
      final String helperId = nextRole == RoleType.HELPER ? localIdentifier : getOtherParticipantId(localIdentifier);
      final String receiverId = nextRole == RoleType.HELPER ? getOtherParticipantId(localIdentifier) : localIdentifier;
      return new GssStateCommand("role", StateOperation.UPDATE, Arrays.asList("cooperation", new Object[]{helperId, receiverId}));
    }
  }

  @Override
  public GssStateCommand buildUpdateFreezeCommand(boolean isFrozen){
    // The path matches the one applyGssStateCommand reads back, so a sent freeze command is
    // handled by the same branch on receipt.
    return new GssStateCommand("role/params/frozen", StateOperation.UPDATE, Collections.singletonList(isFrozen));
  }

  @Override
  public GssStateCommand buildUpdatePenOnlyCommand(boolean penOnlyEnabled){
    return new GssStateCommand("role/params/pen_only", StateOperation.UPDATE, Collections.singletonList(penOnlyEnabled));
  }

  /**
   * From here on the builders return null because schema 1 defines no such command; callers must
   * check for null before sending.
   */
  @Override
  public GssStateCommand buildUpdateSessionArTrackingStatusCommand(SessionArTrackingStatus arTrackingStatus){
    return null;
  }

  @Override
  public GssStateCommand buildUpdateViewWindowCommand(String participantId, float top, float bottom){
    return null;
  }

  @Override
  public GssStateCommand buildUpdateMicOnCommand(String participantId, boolean status){
    return null;
  }

  @Override
  public GssStateCommand buildUpdateMirrorXCommand(String participantId, boolean status){
    return null;
  }

  @Override
  public GssStateCommand buildUpdateMirrorYCommand(String participantId, boolean status){
    return null;
  }

  @Override
  public GssStateCommand buildUpdatePhotoUriCommand(String path){
    return null;
  }

  @Override
  public GssStateCommand buildUpdatePhotoModeCommand(PhotoModes mode){
    return null;
  }

  @Override
  public GssStateCommand buildUpdatePhotoTransformMatrixCommand(float[] matrix){
    return null;
  }

  @Override
  public GssStateCommand buildUpdatePhotoArMetaDataCommand(PhotoArMetaData photoArMetaData){
    return null;
  }

  @Override
  public GssStateCommand buildUpdateUsePhotoCommand(Integer resourceId){
    return null;
  }

  @Override
  public GssStateCommand buildUpdateCallProfileCommand(String participantId, Integer videoProfileId){
    return null;
  }

  @Override
  public GssStateCommand buildUpdateCameraStatusCommand(String participantId, boolean status){
    return null;
  }

  @Override
  public GssStateCommand buildUpdateOpenTokStreamIdCommand(String participantId, String openTokStreamId){
    return null;
  }

  @Override
  public GssStateCommand buildUpdateArCapableCommand(String participantId, boolean status){
    return null;
  }

  @Override
  public GssStateCommand buildUpdateCameraTypeCommand(String participantId, String cameraType){
    return null;
  }

  /**
   * Schema 1 reports each of these optional features as off; later schemas override the ones they
   * support.
   */
  @Override
  public boolean isDocSharingEnabled(){
    return false;
  }

  @Override
  public boolean isRecordingEnabled(){
    return false;
  }

  @Override
  public boolean isTelestrationOnFieldEnabled(){
    return false;
  }

  @Override
  public boolean isThreePartyCallEnabled(){
    return false;
  }

  @Override
  public boolean isPanZoomOnPhotoEnabled(){
    return false;
  }

  @Override
  public boolean isGiveHelpOnPhotoEnabled(){
    return false;
  }
  
  @Override
  public String getObserverId(){
    return role.getObserverId();
  }

  @Override
  public String getHelperId(){
    return role.getHelperId();
  }

  @Override
  public String getReceiverId(){
    return role.getReceiverId();
  }

  @Override
  public boolean isParticipantCameraOn(String participantId){
    // Only the helper, while pen-only is set, counts as camera off; any other participant, or any
    // time pen-only is clear, counts as on.
    return !(getLocalRoleType(participantId) == RoleType.HELPER && isPenOnly());
  }

  @Override
  public RoleType getLocalRoleType(String participantId){
    return role.getRoleTypeFromParticipantId(participantId);
  }

  @Override
  public boolean isPhotoMode(){
    return false;
  }

  @Override
  public boolean isPenOnly(){
    return role.isPenOnly();
  }

  @Override
  public PhotoModes getPhotoMode(){
    // Photo mode is not supported in this schema, so the mode is fixed to off.
    return PhotoModes.PHOTO_MODE_OFF;
  }

  @Override
  public String getUsePhotoResourceId(){
    return role.getUsePhotoResourceId();
  }

  @Override
  public List<Feature> getFeatures(){
    // A read-only view over the live enabled list, so later feature updates show through it.
    return Collections.unmodifiableList(enabledFeatures);
  }

  @Override
  public List<Feature> getDisabledFeatures(){
    // Schema 1 keeps no disabled-feature list here and returns null, not an empty list.
    return null;
  }

  @Override
  public Uri getUsePhotoUri(){
    return null;
  }

  @Override
  public void setUsePhotoUri(String uriString){}
  
  @Override
  public String getUsePhotoInitiator(){
    return null;
  }

  @Override
  public void setUsePhotoInitiator(String intiator){}

  @Override
  public int getUsePhotoState(){
    return 0;
  }
  
  @Override
  public SessionTelestrationMode getSessionTelestrationMode(){
    // Telestration is always reported as two-dimensional in this schema.
    return SessionTelestrationMode.TWO_D;
  }

  @Override
  public SessionArTrackingStatus getSessionArTrackingStatus(){
    return null;
  }

  @Override
  public void setSessionArTrackingStatus(SessionArTrackingStatus status){}
}
