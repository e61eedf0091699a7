package com.valrelia.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all ships 13 old org.apache.http.* classes (conn.ssl.*, params.*) and Robolectric's
 * sandbox prefers android-all's copy of any class it finds there. Mixed with httpclient 4.5 this
 * breaks (NoSuchFieldError: INSTANCE in SSLConnectionSocketFactory.<clinit>). Loading
 * org.apache.http.* from the normal classpath instead fixes it (android-all must then come
 * after httpclient on the classpath: it is the last dependency in the pom).
 */
public class ValreLiaTestRunner extends RobolectricTestRunner {
    public ValreLiaTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // This keeps super's settings and adds only the exclusions. SdkServer must come from a
        // single loader: a second copy would have its own null running and would bind port 18923
        // again, which fails.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // packagesToNotAcquire is not part of the sandbox cache key (equals()), classesToNotAcquire
                // is: without this line a sandbox made earlier by the plain RobolectricTestRunner is reused.
                .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier")
                // one server replacement per JVM, whatever the sandbox
                .doNotAcquireClass("com.valrelia.stubs.SdkServer")
                .build();
    }
}
