// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Play services' ConnectionResult (error code).
package status

class ResultStatus(@JvmField val errorCode: Int)
