// Stand-in for the protection runtime's ShieldGuard, which a packed app carries and this library can't
// have: ZipFileUtils calls access$0() only inside guards that are never true.
package pnf.this_.object.does.not;

public class ShieldGuard {
    public static void access$0() {
    }
}
