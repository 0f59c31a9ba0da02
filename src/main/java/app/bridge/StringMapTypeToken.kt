package app.bridge

import com.google.gson.reflect.TypeToken as GenericType

class StringMapTypeToken : GenericType<Map<String, String>>()
