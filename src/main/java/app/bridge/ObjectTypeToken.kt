/*
 * Gson type token for decoding JSON into an untyped Any value.
 */
package app.bridge

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any>()
