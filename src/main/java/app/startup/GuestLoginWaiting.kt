package app.startup

import app.gate.StartupGate

/** Startup gate while the guest login is in flight. */
object GuestLoginWaiting : StartupGate(19)
