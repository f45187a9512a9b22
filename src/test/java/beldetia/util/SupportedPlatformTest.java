package beldetia.util;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SupportedPlatformTest {

    /** The check passes on the runtime the suite is built and run with. */
    @Test
    public void theBuildRuntimeIsSupported() {
        assertNull(SupportedPlatform.getJavaVersionErrorString());
        SupportedPlatform.checkJava();
    }
}
