package app.bridge

import app.reflect.GenericType

class StringMapTypeToken : GenericType<Map<String, String>>()
