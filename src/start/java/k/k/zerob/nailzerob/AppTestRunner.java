package k.k.zerob.nailzerob;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner for the app: Apache HttpClient comes whole from its own jar (pom.xml), as a
 * device's legacy library gives it whole; android-all holds a few older org.apache.http classes
 * (https's SSLSocketFactory among them) that don't fit HttpClient 4.5.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Robolectric then leaves org.apache.http to the test classpath, so HttpClient's own classes
     * are used instead of the older ones in android-all.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // the class is named too: Robolectric tells its sandboxes apart by classes, not packages
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
    }
}
