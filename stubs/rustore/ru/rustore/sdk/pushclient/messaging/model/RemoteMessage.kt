// Stand-in for RuStore Push's message (not served by any registry): the push's data pairs.
package ru.rustore.sdk.pushclient.messaging.model

class RemoteMessage(val data: Map<String, String>)
