/*
 * Pairs a KeyBase with an integer seed as a value key whose equality and hash depend on both
 * fields; the superclass always receives 0.
 */
package app.pair

import app.keys.KeyBase

class KeyedPair(base: KeyBase, seed: Int) : KeyBase(0) {
  @JvmField val base: KeyBase
  @JvmField val seed: Int
  override fun equals(other: Any?): Boolean {
    if (other is KeyedPair) {
      return other.base == base && other.seed == seed
    }
    return false
  }

  override fun hashCode(): Int {
    // Example: a base hashing to 10 with seed 2 gives 10 + 62 = 72.
    return base.hashCode() + seed * 31
  }

  init {
    this.base = base
    this.seed = seed
  }
}
