/*
 * Gives Gson a reflective type token for decoding JSON into BridgeMessage.
 */
package app.bridge

import com.google.gson.reflect.TypeToken
import com.welvitra.come.model.BridgeMessage

class BridgeMessageTypeToken : TypeToken<BridgeMessage>()
