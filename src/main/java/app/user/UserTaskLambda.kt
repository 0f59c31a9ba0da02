package app.user
