// Stand-in for Google datatransport's LogEventDropped.Reason, under the name and spelling app.events.ActionTask uses.
package metrics

enum class DropReason { INVALID_PAYLOD }
