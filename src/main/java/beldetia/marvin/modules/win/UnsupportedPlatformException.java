package beldetia.marvin.modules.win;

import java.io.IOException;

/**
 * Thrown when a native Windows library is asked for on another platform.
 */
public class UnsupportedPlatformException extends IOException {

    public UnsupportedPlatformException(String message) {
        super(message);
    }
}
