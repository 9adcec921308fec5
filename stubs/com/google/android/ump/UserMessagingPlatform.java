// Stand-in for the User Messaging Platform: the consent update succeeds at once and no consent
// form is ever required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    OnConsentInfoUpdateSuccessListener onSuccess,
                    OnConsentInfoUpdateFailureListener onFailure) {
                onSuccess.onConsentInfoUpdateSuccess();
            }

            @Override
            public boolean canRequestAds() {
                return true;
            }
        };
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
