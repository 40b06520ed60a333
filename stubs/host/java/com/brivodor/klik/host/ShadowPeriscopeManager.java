// Robolectric stand-in for the native part of com.brivodor.livestreaming.PeriscopeManager in
// libview360. The library hides the Periscope client secret; the stand-in has none to give.
package com.brivodor.klik.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** No client secret: requests go out without one. */
@Implements(className = "com.brivodor.livestreaming.PeriscopeManager", isInAndroidSdk = false)
public class ShadowPeriscopeManager {

    @Implementation
    protected String clientSecretFromJNI() {
        return null;
    }
}
