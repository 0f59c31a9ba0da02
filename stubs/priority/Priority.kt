// Stand-in for Google datatransport's Priority enum, as app.events.ActionTask iterates it.
package priority

enum class Priority { DEFAULT, VERY_LOW, HIGHEST }
