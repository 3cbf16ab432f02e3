/*
 * Turns a decoded session-state map into a versioned GssSessionState object, and a participant map
 * into a StateParticipant. getStateFromMap reads the shared parts first: participants, features,
 * disabled features, telestration and a role built for the map's version. It then uses "version"
 * to choose which GssSessionStateSchemaN constructor receives them. Versions 6 to 9 also parse
 * "doc_sharing", and version 9 also reads a participant limit. getStateParticipantFromMap is also
 * called by the schema classes when a participant is added at run time, so both the initial load
 * and later updates go through the same defaults.
 */
package com.renvevex.libballyhooj.gss.models.state;

import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.List;
import java.util.Map;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;

public final class GssSessionStateFactory{

  /**
   * The single shared instance, created eagerly; the class holds no mutable state, so every caller
   * gets the same stateless converter through getInstance.
   */
  private static final GssSessionStateFactory instance = new GssSessionStateFactory();

  private GssSessionStateFactory(){
  }

  /**
   * Used inside stream lambdas for "supported_schemas"; an element that is not an Integer fails
   * here with ClassCastException.
   */
  private static Integer asInteger(Object o) {
    return (Integer)o;
  }

  /**
   * Used inside stream lambdas for "ar_channel"; an element that is not a String fails here with
   * ClassCastException.
   */
  private static String asString(Object o) {
    return ((String)o);
  }  

  public static GssSessionStateFactory getInstance(){
    return instance;
  }

  /**
   * Delegates parsing of a raw participant array to GssSessionStateDeserializer and returns its
   * map, keyed by participant id.
   */
  public Map<String,StateParticipant> getParticipantMap(Object[] paramObj){
    return GssSessionStateDeserializer.parseParticipantArray(paramObj);
  }

  public GssSessionState getStateFromMap(Map<String,Object> paramAsMap){
    // A missing "version" key unboxes null and throws NullPointerException before any parsing
    // starts.
    final int version = (Integer)paramAsMap.get("version");
    final Map<String,StateParticipant> stateParticipants =
        GssSessionStateDeserializer.parseParticipantMap((Map)paramAsMap.get("participants"));
    // An absent "features" array becomes an empty list instead of null, and each element is turned
    // into text with toString, so non-string entries are accepted.
    final List<String> features = Optional.ofNullable((Object[])paramAsMap.get("features"))
        .map(RefStreams::of).orElse(RefStreams.empty())
        .map((Object o) -> o.toString()).collect(Collectors.toList());
    // "disabled_features" is handled the same way as "features": absent gives an empty list.
    final List<String> disabledFeatures =
        Optional.ofNullable((Object[])paramAsMap.get("disabled_features"))
        .map(RefStreams::of).orElse(RefStreams.empty())
            .map((Object o) -> o.toString()).collect(Collectors.toList());
    final Telestration telestration = GssSessionStateDeserializer.parseTelestration((Map)paramAsMap.get("telestration"));
    // The role is built with the version because its layout depends on the schema.
    final Role role = GssSessionStateDeserializer.createRole(version, (Map)paramAsMap.get("role"));
    // Each case passes the same five shared parts; only the concrete class changes, so a version-1
    // map yields GssSessionStateSchema1 and a version-5 map yields GssSessionStateSchema5.
    switch (version){
      case 1:
        return new GssSessionStateSchema1(stateParticipants, role, telestration, features, disabledFeatures);
      case 2:
        return new GssSessionStateSchema2(stateParticipants, role, telestration, features, disabledFeatures);
      case 3:
        return new GssSessionStateSchema3(stateParticipants, role, telestration, features, disabledFeatures);
      case 4:
        return new GssSessionStateSchema4(stateParticipants, role, telestration, features, disabledFeatures);
      case 5:
        return new GssSessionStateSchema5(stateParticipants, role, telestration, features, disabledFeatures);
      case 6:
        // From version 6 onward the doc-sharing section is parsed first and passed as the leading
        // constructor argument.
        return new GssSessionStateSchema6(GssSessionStateDeserializer.parseDocSharing(version, (Map)paramAsMap.get("doc_sharing")),
                                          stateParticipants,
                                          role,
                                          telestration,
                                          features,
                                          disabledFeatures);
      case 7:
        return new GssSessionStateSchema7(GssSessionStateDeserializer.parseDocSharing(version, (Map)paramAsMap.get("doc_sharing")),
                                          stateParticipants,
                                          role,
                                          telestration,
                                          features,
                                          disabledFeatures);
      case 8:
        return new GssSessionStateSchema8(GssSessionStateDeserializer.parseDocSharing(version, (Map)paramAsMap.get("doc_sharing")),
                                          stateParticipants,
                                          role,
                                          telestration,
                                          features,
                                          disabledFeatures);
      case 9:
        // Version 9 adds a participant limit; when "max_participant_number" is absent it defaults
        // to 3, and a present value must be an Integer.
        return new GssSessionStateSchema9(GssSessionStateDeserializer.parseDocSharing(version, (Map)paramAsMap.get("doc_sharing")),
                                          stateParticipants,
                                          role,
                                          telestration,
                                          features,
                                          disabledFeatures,
                                          (Integer)Optional.ofNullable(paramAsMap.get("max_participant_number")).orElse(3));
    }
    // Reached for any version outside 1 to 9, such as 0 or 10, so unsupported schemas fail loudly
    // instead of getting a default object.
    throw new IllegalStateException("Unknown GSS schema version: " + version);
  }

  public StateParticipant getStateParticipantFromMap(Map<String,Object> paramAsMap){
    final StateParticipant.Builder builder = new StateParticipant.Builder();

    // A missing "supported_schemas" gives an empty list; each element present must be an Integer.
    builder.setSupportedSchemas(Optional.ofNullable((Object[])paramAsMap.get("supported_schemas")).map(RefStreams::of).orElse(RefStreams.empty())
                                .map(o -> asInteger(o)).collect(Collectors.toList()));
    final Object[] viewWindowsAsObj = (Object[])paramAsMap.get("view_window");
    final float[] viewWindows;
    // Without "view_window" the window defaults to two zeros; otherwise the float array matches
    // the incoming length, whatever that is.
    if(viewWindowsAsObj == null) {
      viewWindows = new float[]{0.0f, 0.0f};
    }
    else {
      viewWindows = new float[viewWindowsAsObj.length];
    }
    if(viewWindowsAsObj != null) {
      for (int i = 0; i < viewWindowsAsObj.length; i++) {
        // Going through Number lets both Integer and Double elements work; for example [0, 0.5]
        // becomes {0.0f, 0.5f}.
        viewWindows[i] = ((Number) viewWindowsAsObj[i]).floatValue();
      }
    }
    builder.setViewWindow(viewWindows);
    // The raw "camera_type" string, possibly null, is passed straight to CameraType.fromString.
    builder.setCameraType(CameraType.fromString((String)paramAsMap.get("camera_type")));
    // Every optional key gets a default when it is absent: flags default to false except
    // camera_on, which defaults to true, strings to "", join_at to 0.0 and video_profile to null.
    // A present join_at must already be a Double, so an integer timestamp would throw
    // ClassCastException.
    builder.setSupportedArChannels(Optional.ofNullable((Object[])paramAsMap.get("ar_channel")).map(RefStreams::of).orElse(RefStreams.empty())
                                .map(o -> asString(o)).collect(Collectors.toList()))
        .setArCapable((Boolean)Optional.ofNullable(paramAsMap.get("ar_capable")).orElse(false))
        .setMicOn((Boolean)Optional.ofNullable(paramAsMap.get("mic_on")).orElse(false))
        .setCoHost((Boolean)Optional.ofNullable(paramAsMap.get("co_host")).orElse(false))
        .setJoinedAt((Double)Optional.ofNullable(paramAsMap.get("join_at")).orElse(0.0))
        .setAvatarUrl((String)Optional.ofNullable(paramAsMap.get("avatar_url")).orElse(""))
        .setTitle((String)Optional.ofNullable(paramAsMap.get("title")).orElse(""))
        .setLocation((String)Optional.ofNullable(paramAsMap.get("location")).orElse(""))
        .setUserInitials((String)Optional.ofNullable(paramAsMap.get("user_initials")).orElse(""))
        .setAvatarColor((String)Optional.ofNullable(paramAsMap.get("avatar_color")).orElse(""))
        .setParticipantId((String)Optional.ofNullable(paramAsMap.get("id")).orElse(""))
        .setUserId((String)Optional.ofNullable(paramAsMap.get("user_id")).orElse(""))
        .setName((String)Optional.ofNullable(paramAsMap.get("name")).orElse(""))
        .setDeviceId((String)Optional.ofNullable(paramAsMap.get("device_id")).orElse(""))
        .setStatus((String)Optional.ofNullable(paramAsMap.get("status")).orElse(""))
        .setVideoProfile((Integer)Optional.ofNullable(paramAsMap.get("video_profile")).orElse(null))
        .setCameraOn((Boolean)Optional.ofNullable(paramAsMap.get("camera_on")).orElse(true))
        .setOpenTokStreamId((String)Optional.ofNullable(paramAsMap.get("stream_id")).orElse(""))
        .setMirrorX((Boolean)Optional.ofNullable(paramAsMap.get("mirror_x")).orElse(false))
        .setMirrorY((Boolean)Optional.ofNullable(paramAsMap.get("mirror_y")).orElse(false));
    return builder.build();
  }

}
