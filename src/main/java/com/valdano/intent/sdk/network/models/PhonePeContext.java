/*
 * Carries one campaign id in a JSON-style object, handing it to the inherited put under the fixed
 * key PhonePeCampaignId.
 */
package com.valdano.intent.sdk.network.models;

import com.valdano.intent.sdk.models.DefaultJsonImpl;

public class PhonePeContext extends DefaultJsonImpl {

    public static final String TAG = "PhonePeContext";

    private static final String KEY_CAMPAIGN_ID = "PhonePeCampaignId";

    public void setPhonePeCampaignId(String phonePeCampaignId) {
        put(KEY_CAMPAIGN_ID,phonePeCampaignId);
    }

}
