// Stand-in for Firebase common's LibraryVersionComponent internals behind app.events.ActionTask: the version-extractor lambda (ValueExtractor) and LibraryVersion (NamedValue).
package app.events

class ValueExtractor(@JvmField val kind: Int)

class NamedValue(@JvmField val name: String, @JvmField val version: String)
