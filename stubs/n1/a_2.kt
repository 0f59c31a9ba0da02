// Stand-in for AndroidX DataStore preferences' delegate name holder under the obfuscated name n1.a_2 (a = name).
package n1

class a_2(@JvmField val a: String)
