// Build check, run by the pom after aapt: every resource that aapt numbers must keep the number that the
// committed R.java gives it (res/values/public.xml pins them). Usage: java CheckResourceIds.java committed/R.java aapt/R.java
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckResourceIds {
    /**
     * Picks up the name of the R inner class that the following fields belong to, such as string
     * or id.
     */
    private static final Pattern CLASS = Pattern.compile("class (\\w+)");
    /**
     * A constant whose value is written in hex or decimal; Long.decode reads both forms.
     */
    private static final Pattern FIELD = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");

    static Map<String, Long> read(String file) throws Exception {
        Map<String, Long> ids = new HashMap<>();
        String type = "";
        for (String line : Files.readAllLines(Path.of(file))) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = FIELD.matcher(line);
            // Keys are "type.name", e.g. "string.app_name". Styleable entries are skipped because
            // their ints are indexes into attribute arrays, not resource ids. A repeated key keeps
            // its last value.
            if (f.find() && !type.equals("styleable")) ids.put(type + "." + f.group(1), Long.decode(f.group(2)));
        }
        return ids;
    }

    public static void main(String[] args) throws Exception {
        Map<String, Long> committed = read(args[0]);
        int bad = 0;
        // Only what aapt generated is checked; a resource that only the committed file has is not
        // reported.
        for (Map.Entry<String, Long> e : read(args[1]).entrySet()) {
            Long want = committed.get(e.getKey());
            // A resource missing from the committed file gives want null, which equals never
            // matches, so a new resource counts as a mismatch.
            if (!e.getValue().equals(want)) {
                System.err.println("R." + e.getKey() + ": aapt gives 0x" + Long.toHexString(e.getValue())
                        + ", R.java " + (want == null ? "has none" : "0x" + Long.toHexString(want)));
                bad++;
            }
        }
        // The nonzero exit fails the build, but only after every mismatch has been printed.
        if (bad > 0) System.exit(1);
    }
}
