package javax.microedition.enhance;

import java.io.InputStream;

/**
 * Stand-in for the vendor helper class javax.microedition.enhance.MIDPHelper: ah opens a resource
 * of the MIDlet suite as a stream, or gives null when there is none.
 */
public class MIDPHelper {
    public static InputStream ah(String path) {
        return MIDPHelper.class.getResourceAsStream(path);
    }
}
