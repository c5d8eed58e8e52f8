// Stand-in for the protection runtime's Exist, which a packed app carries and this library can't have:
// only the members ZipFileUtils calls, with no protection behind them.
package pnf.this_.object.does.not;

public class Exist {
    public static int started;
    public static boolean enabled;

    public static void started() {
    }
}
