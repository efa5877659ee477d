// Stand-in for RuStore Push's error type (not served by any registry).
package ru.rustore.sdk.pushclient.messaging.exception

class RuStorePushClientException(message: String) : Exception(message)
