// Stand-in for AndroidX DataStore preferences' delegate name holder as n1.a_2 (a = name).
package n1

class a_2(@JvmField val a: String)
