/*
 * Packs many small deferred actions into one function object: the constructor stores a kind code
 * and two untyped arguments, and invoke casts them by kind and runs the matching branch. A wrong
 * argument type for a kind fails with a ClassCastException when invoked. Branches walk a packed
 * map into a holder, search a slot table for a target, apply connection settings, report stream
 * failures, time back presses and build preference or file handles. Kind 4 schedules a kind 5
 * dispatcher that shares its Ref holder, so the listener sees the settings already stored.
 */
package app.callbacks

import G4.SliderHost
import R3.StreamEvent
import R3.StreamSink
import android.app.Activity
import android.content.Context
import android.widget.Toast
import app.backhandler.PendingAction
import app.startup.WebScreenModel
import app.recovery.WebFileChooser
import webclient.ExitInterceptor
import f4.PreferenceBridge
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref

class ActionDispatcher(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : () -> Any? {

 override fun invoke(): Any? {
 when (kind) {
 0 -> {
 val exit = first as ExitInterceptor
 val thunk = second as Thunk
 // The thunk runs only while the counter reads zero; otherwise the call does nothing.
 if (exit.counter.get() == 0) {
 thunk.invoke()
 }
 return Unit
 }
 1 -> {
 val map = first as j.F_2
 val holder = second as ComposeNodeHolder
 val values = map.b
 val metadata = map.a
 val last = metadata.size - 2
 // Walk the metadata groups and hand every occupied slot to the holder
 if (last >= 0) {
 var i3 = 0
 while (true) {
 var l = metadata[i3]
 if (((l.inv() shl 7) and l and -9187201950435737472L) != -9187201950435737472L) {
 // The last group may be partial: when i3 equals last, the inverted difference is -1, ushr 31
 // gives 1 and only 7 slots are read; every earlier group reads all 8.
 val i4 = 8 - ((i3 - last).inv() ushr 31)
 for (i5 in 0 until i4) {
 // A control byte below 128 marks a slot whose value goes to the holder; shifting by 8 moves to
 // the next slot's byte.
 if ((0xffL and l) < 128L) {
 holder.add(values[(i3 shl 3) + i5])
 }
 l = l shr 8
 }
 if (i4 != 8) {
 break
 }
 }
 if (i3 == last) {
 break
 }
 i3++
 }
 }
 return Unit
 }
 2 -> {
 val tableSearch = first as T.e
 val target = second
 val composer = tableSearch.d
 val nodes = composer.c
 val cursor = nodes.f()
 val matches = { value: Any? ->
 if (value === target) {
 true
 } else {
 (value as? S0_2)?.a() === target
 }
 }
 var match: T.j_2? = null
 // Find the first group or slot that holds the target
 try {
 var i2 = 0
 search@ while (i2 < nodes.e) {
 // A group itself matching wins before its slots are checked, giving a match with a null slot
 // index.
 if (cursor.l(i2) && matches(cursor.n(i2))) {
 match = T.j_2(i2, null)
 break
 }
 val groupKeys = cursor.b
 val b2 = G.j_2.b(groupKeys, i2)
 val i3 = i2 + 1
 // The slot count is the next group's start, taken from its key at i3 * 5 + 4, or cursor.e for the
 // last group, minus this group's start b2.
 val i4 = (if (i3 < cursor.c) groupKeys[i3 * 5 + 4] else cursor.e) - b2
 for (i5 in 0 until i4) {
 if (matches(cursor.h(i2, i5))) {
 match = T.j_2(i2, i5)
 break@search
 }
 }
 i2 = i3
 }
 } finally {
 // Each opened cursor is closed in finally, even if matching throws.
 cursor.c()
 }
 val list: List<Any?>
 if (match != null) {
 val a = match.a
 val b1 = match.b
 val cursor1 = nodes.f()
 val list1: ArrayList<*>
 try {
 list1 = h5.b_2.J(cursor1, a, b1)
 } finally {
 cursor1.c()
 }
 list = list1 + composer.E()
 } else {
 list = emptyList()
 }
 return T.a_2(list, composer.C)
 }
 3 -> {
 val connection = first as V4.q_2
 val stream = second as V4.y_2
 try {
 connection.d.b(stream)
 } catch (e1: IOException) {
 // A listener failure is logged and the stream is reset with PROTOCOL_ERROR; a second IOException
 // from that reset is dropped.
 Y4.e.a.j(4, "Http2Connection.Listener failure for ${connection.i}", e1)
 try {
 stream.c(V4.b_2.PROTOCOL_ERROR, e1)
 } catch (ignored: IOException) {
 }
 }
 return Unit
 }
 4 -> {
 val handler = first as V4.p_2
 val settings = second as V4.C_2
 val w = Ref.ObjectRef<Any?>()
 val connection = handler.e
 var l = 0L
 var streams: Array<V4.y_2>? = null
 synchronized(connection.I) {
 synchronized(connection) {
 val c = connection.D
 val c1 = V4.C_2()
 c1.b(c)
 c1.b(settings)
 w.element = c1
 // l is how far a() moves after merging the new settings into the old, so 100 before and 150 after
 // gives 50 added to each open stream's q.
 l = c1.a().toLong() - c.a()
 if (l != 0L && connection.e.isEmpty().not()) {
 streams = connection.e.values.toTypedArray()
 }
 val d1 = w.element as V4.C_2
 connection.D = d1
 R4.c_2.c(connection.v, "${connection.i} onSettings", ActionDispatcher(5, connection, w))
 }
 try {
 val c2 = connection.I
 val d2 = w.element as V4.C_2
 // The merged settings are written while connection.I is still held; a write failure closes the
 // connection with PROTOCOL_ERROR.
 c2.a(d2)
 } catch (e2: IOException) {
 val b_ = V4.b_2.PROTOCOL_ERROR
 connection.a(b_, b_, e2)
 }
 }
 val toUpdate = streams
 if (toUpdate != null) {
 for (y_ in toUpdate) {
 synchronized(y_) {
 y_.q += l
 // Waiting threads are woken only when the value grew.
 if (l > 0L) {
 (y_ as java.lang.Object).notifyAll()
 }
 }
 }
 }
 return Unit
 }
 5 -> {
 val connection = first as V4.q_2
 val w = second as Ref.ObjectRef<*>
 val d = connection.d
 val arg = w.element as V4.C_2
 d.a(connection, arg)
 return Unit
 }
 6 -> {
 (first as StreamSink).emit((second as StreamEvent).payload, true)
 return Unit
 }
 7 -> {
 val host = first as WebScreenModel
 val chooser = second as WebFileChooser
 host.webFileChooser = chooser
 return Unit
 }
 8 -> {
 val context = first as Context
 val timer = second as BackPressTimer
 val now = System.currentTimeMillis()
 // A second press within 2000 ms finishes the activity: a last press at 1000 and now at 2500
 // differ by 1500, so it exits.
 if (now - timer.lastPressTime() < 2000L) {
 (context as? Activity)?.finish()
 } else {
 timer.setLastPressTime(now)
 Toast.makeText(context, "Press back again to exit", Toast.LENGTH_SHORT).show()
 }
 return Unit
 }
 9 -> {
 (first as PendingAction).callback = second as (() -> Any)?
 return Unit
 }
 10 -> {
 val bridge = first as PreferenceBridge
 val context = second as Context
 if (!"".isBlank()) {
 Toast.makeText(context, "", Toast.LENGTH_SHORT).show()
 }
 return Unit
 }
 11 -> {
 (first as SliderHost).update(second as Float?)
 return Unit
 }
 12 -> {
 return (first as Context).getSharedPreferences(second as String, Context.MODE_PRIVATE)
 }
 13 -> {
 val context = first as Context
 val dataStoreName = second as n1.a_2
 val name = dataStoreName.a
 // A name of settings resolves to filesDir/datastore/settings.preferences_pb under the application
 // context.
 return File(context.applicationContext.filesDir, "datastore/${name}.preferences_pb")
 }
 14 -> {
 val host = first as o.j_2
 val scope = second as u0.G_2
 host.G = host.B.a(scope.d.A(), scope.getLayoutDirection(), scope)
 return Unit
 }
 else -> {
 (first as Ref.ObjectRef<Any?>).element = u0.k_2.h(second as o.r_2, s0.J_2.a)
 return Unit
 }
 }
 }
}
