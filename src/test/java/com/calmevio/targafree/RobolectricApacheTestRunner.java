// RobolectricTestRunner whose sandbox takes every org.apache.http class from the test class path (httpclient 4.5).
package com.calmevio.targafree;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all still carries a few org.apache.http classes (conn.ssl.SSLSocketFactory, conn.scheme.*, params.*) that the
 * sandbox would mix with httpclient 4.5: DefaultHttpClient then fails on https with IncompatibleClassChangeError (an
 * Error, which the screens' catch (Exception) lets through). On a device the legacy library is one whole. Tests of
 * screens that use the Apache client over https run with this runner.
 */
public class RobolectricApacheTestRunner extends RobolectricTestRunner {

    public RobolectricApacheTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
    }
}
