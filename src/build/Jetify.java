import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.util.Set;

/**
 * Rewrites a library built on the Support Library to AndroidX, in place: {@code java Jetify.java AAR}
 * with jetifier-processor on the class path (pom.xml runs it). Entries get the current time, so the
 * unpacking that follows replaces classes left by an earlier build.
 */
public class Jetify {
    public static void main(String[] args) {
        File aar = new File(args[0]);
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null, TimestampsPolicy.Companion.getNOW());
        processor.transform2(Set.of(new FileMapping(aar, aar)), true, false);
    }
}
