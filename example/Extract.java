import java.io.File;

import com.security.shell.ZipFileUtils;

/**
 * Extracts an entry of a zip into a cache directory and prints the cached file's path. Run it twice
 * with the same arguments: the second run reuses the cached file and does not process it again.
 */
public class Extract {
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: java -cp target/classes example/Extract.java <zip> <entry> <cacheDir> <key> <suffix>");
            System.exit(2);
        }
        File file = ZipFileUtils.extractFromZip(new File(args[0]), args[1], new File(args[2]), args[3], args[4],
                f -> System.out.println("processing " + f.getName() + ", " + f.length() + " bytes"));
        if (file == null) {
            System.out.println("no entry " + args[1] + " in " + args[0]);
            System.exit(1);
        }
        System.out.println(file.getPath());
    }
}
