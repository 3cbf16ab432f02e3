/*
 * Extends the version-1 state with shared-photo state and run-time feature updates.
 * applyGssStateCommand lets the schema-1 logic try each command first and handles only what it
 * rejects. A "role/params" command is applied to the role's photo fields, and a "features" UPDATE
 * replaces the enabled feature list. In both cases the listener is told only what changed. Photo
 * getters and builders now read and write the role instead of returning fixed values.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;
import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * In Schema 2 we added Photo
 */

public class GssSessionStateSchema2 extends GssSessionStateSchema1 implements GssSessionState{

  public GssSessionStateSchema2(
      Map<String,StateParticipant> stateParticipants,
      Role role,
      Telestration telestration,
      List<String> f1,
      List<String> f2
  ){
    super(2, stateParticipants, role, telestration, f1, f2);
  }

  public GssSessionStateSchema2(
      int myVersion,
      Map<String,StateParticipant> stateParticipants,
      Role role,
      Telestration telestration,
      List<String> f1,
      List<String> f2){
    super(myVersion, stateParticipants, role, telestration, f1, f2);
  }

  @Override
  public int applyGssStateCommand(
      GssSessionStateChangedListener listener, String apiKey, String sessionId, String localIdentifier, GssStateCommand command, int schemaVersionFromGss){

    // A negative result from the parent means the path was not handled there; any non-negative
    // result is final and returns 0.
    if(super.applyGssStateCommand(listener, apiKey, sessionId, localIdentifier, command, schemaVersionFromGss) < 0){
      if(TextUtils.equals(command.getPath(), "role/params")){
        applyPhotoStateChange(listener, command, localIdentifier);
        return 0;
      }
      else{
        if(TextUtils.equals(command.getPath(), "features")){
          // A "features" command with any operation other than UPDATE is still reported as
          // handled, but it changes nothing.
          if(command.getStateOperation() == StateOperation.UPDATE){
            // The difference must be taken before the list is replaced, since it compares the new
            // names against the current enabled features.
            List<Feature> updatedFeatures = diffFeatures((Object[])command.getParameters());
            replaceFeatures((Object[])command.getParameters());
            listener.onFeaturesChanged(updatedFeatures);
          }
          return 0;
        }
        else{
          return -1;

        }
      }
    }
    else{
      return 0;
    }
  }

  /**
   * Builds the symmetric difference: first the names that are newly present, then the ones that
   * are gone. For example, enabled [A, B] and incoming [B, C] give [C, A].
   */
  private List<Feature> diffFeatures(Object[] f){
    ArrayList<Feature> diffList = new ArrayList<>();
    ArrayList<Feature> newFeaturesList = new ArrayList<>();
    for(Object o : f){
      newFeaturesList.add(Feature.fromGssName((String)o));
    }
    for(Feature feature : newFeaturesList){
      if(!enabledFeatures.contains(feature)){
        diffList.add(feature);
      }
    }
    for(Feature feature : enabledFeatures){
      if(!newFeaturesList.contains(feature)){
        diffList.add(feature);
      }
    }
    return diffList;
  }

  private static boolean isGiveHelpOnPhotoFeature(Feature feature) {
    return Objects.equals(feature, Feature.GIVE_HELP_ON_PHOTO);
  }

  /**
   * Clears and refills the list in place, so views from getFeatures see the new contents.
   */
  private void replaceFeatures(Object[] f){
    enabledFeatures.clear();
    for(Object o : f){
      enabledFeatures.add(Feature.fromGssName((String)o));
    }
  }

  public void applyPhotoStateChange(GssSessionStateChangedListener listener, GssStateCommand command, String localIdentifier){

    // use_photo_initiator (string): Indicates the ID of the use_photo_initiator
    // use_photo (integer): Indicates the photo state
    final Map<String,Object> paramsMap = (Map<String,Object>)command.getParameters();
    Timber.d("photoModeStateChange: %s", paramsMap);
    boolean dataUpdated = false;
    // The mode is read before any field changes so the listener receives the value from before
    // this command.
    final PhotoModes previousPhotoMode = getPhotoMode();


    // Keys other than the three named ones are ignored.
    for(String k : paramsMap.keySet()){
      switch(k){
        case "use_photo":{
          // Only a change in use_photo triggers the callback; initiator and photo_uri are stored
          // without notifying anyone.
          if(role.getUsePhotoState() != (Integer)paramsMap.get(k)){
            dataUpdated = true;
            role.setUsePhotoState((Integer)paramsMap.get(k));
          }
          break;
        }
        case "use_photo_initiator":
        {
          role.setUsePhotoInitiator((String)paramsMap.get(k));
          break;
        }
        case "photo_uri":{
          role.setUsePhotoUri((String)paramsMap.get(k));
          break;
        }
      }
    }
    if(dataUpdated){
      listener.onUsePhotoStateChanged(previousPhotoMode);
    }
  }

  @Override
  public String getUsePhotoInitiator(){
    return role.getUsePhotoInitiator();
  }

  @Override
  public int getUsePhotoState(){
    return role.getUsePhotoState();
  }
  
  
  @Override
  public GssStateCommand buildUpdateUsePhotoCommand(Integer photoModeAsInt){
    return new GssStateCommand("role/params/use_photo", StateOperation.UPDATE, Collections.singletonList(photoModeAsInt));
  }
  
  @Override
  public void setUsePhotoUri(String uriAsString){
    role.setUsePhotoUri(uriAsString);
  }

  @Override
  public Uri getUsePhotoUri(){
    return role.getUsePhotoUri();
  }

  @Override
  public GssStateCommand buildUpdatePhotoUriCommand(String matrixAsString){
    // Appends the argument to the path of the current photo URI, which must be set. For example,
    // path "/p/1" with "x" sends "/p/1x".
    return new GssStateCommand("role/params/photo_uri", StateOperation.UPDATE, Collections.singletonList(getUsePhotoUri().getPath() + matrixAsString));
  }

  @Override
  public GssStateCommand buildUpdateCallProfileCommand(String localIdentifier, Integer v){
    // The path has the shape that handleParticipantCommand reads back as a video_profile UPDATE
    // for that participant.
    return new GssStateCommand("participants/" + localIdentifier + "/video_profile", StateOperation.UPDATE, Collections.singletonList(v));
  }

  @Override
  public PhotoModes getPhotoMode(){
    return role.getUsePhotoMode();
  }

  @Override
  public boolean isGiveHelpOnPhotoEnabled(){
    // True when the enabled list holds GIVE_HELP_ON_PHOTO, so a features command can switch it at
    // run time.
    return StreamSupport.stream(enabledFeatures).anyMatch((Feature f) -> isGiveHelpOnPhotoFeature(f));
  }

  @Override
  public void setUsePhotoInitiator(String v){
    role.setUsePhotoInitiator(v);
  }

  @Override
  public boolean isPhotoMode(){
    // Any positive use_photo state counts as photo mode; 0 or below means off.
    return role.getUsePhotoState() > 0;
  }

}
