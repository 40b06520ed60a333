// Stands in for the phone's runtime as Retrofit sees it. Retrofit picks its platform by the VM's
// name: on the phone (Dalvik/ART) it delivers enqueued calls' callbacks on the main thread; on the
// test JVM it would run them on OkHttp's threads.
package com.brivodor.klik.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;

/** Retrofit's platform is its Android one, as on the phone. */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected static Object findPlatform() throws ReflectiveOperationException {
        Constructor<?> android =
                Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        return android.newInstance();
    }
}
