// Stand-in for an obfuscated Kotlin stdlib text helper (kotlin.text.o_2.k(a, b, ignoreCase): string comparison); only the call ConfiguredLambda makes.
package kotlin.text;

public final class o_2 {
    private o_2() {}

    public static boolean k(String a, String b, boolean ignoreCase) {
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }
}
