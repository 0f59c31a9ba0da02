// Stand-in for Google datatransport runtime's Uploader internals (its event store and client-health store), as app.events.ActionTask reads them.
package uploader

class Uploader(@JvmField val eventStore: Any?, @JvmField val clientStore: Any?)
