/*
 * Parses an organizer ID string passed down a deferred chain, asks the HL client for that user's
 * branding, and once it arrives sets the theme's in-call color to the branding's accent color; if
 * setup throws, the error is logged and a block returning true runs on the manager's GSS client
 * instead.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;

import timber.log.Timber;

public class BrandingCallback implements Callback<String> {

    public final HLGssVideoManager  manager;



    public BrandingCallback(HLGssVideoManager manager) {
        this.manager = manager;
    }

    @Override
    public Object cb(String res) throws Exception {
        try {
            String organizerId =  res;
            // Integer.parseInt throws on null or non-numeric input, which skips the branding
            // request and falls through to the fallback block.
            Deferred organizerBranding = HLClient.getInstance().getHLGaldrClient().getUserBranding(Integer.parseInt(organizerId));
            organizerBranding.addCallback(new Callback() {
                @Override
                public Object cb(Object object) throws Exception {
                    BrandingV421 branding = (BrandingV421) object;
                    ThemeManager.getInstance().setInCallColor(branding.getAccentColor());
                    // Returning the branding keeps it as the result for any later callbacks.
                    return object;
                }
            });
            return organizerBranding;
        } catch (Exception e) {
            Timber.e(e, "error getting organizer ID or branding");

        }

        return manager.gssClient.runBlock(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                return true;
            }
        });
    }
}
