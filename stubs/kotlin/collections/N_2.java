// Stand-in for a Kotlin stdlib collections helper (kotlin.collections.N_2.d()); only the call ClassNameRestorer makes.
package kotlin.collections;

public final class N_2 {
    private N_2() {}

    public static void d() {}
}
