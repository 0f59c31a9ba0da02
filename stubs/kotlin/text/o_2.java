// Stand-in for a Kotlin stdlib text helper (string comparison: k(a, b, ignoreCase), f(a, b) ignoring case); only the calls ConfiguredLambda and EventWrapper make.
package kotlin.text;

public final class o_2 {
    private o_2() {}

    public static boolean k(String a, String b, boolean ignoreCase) {
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static boolean f(String a, String b) {
        return a.equalsIgnoreCase(b);
    }
}
