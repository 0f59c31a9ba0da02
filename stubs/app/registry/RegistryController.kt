// Stand-in for AndroidX savedstate's SavedStateRegistryImpl (owner + attach callback); only the constructor R.SavedStateOwner calls.
package app.registry

class RegistryController(@JvmField val owner: Any, @JvmField val onAttach: Any)
