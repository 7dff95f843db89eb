package com.altatix.client.response

/** A card a tool puts in the chat: its id, its type, its title and the data the view needs. */
data class WidgetResponse(val id: String, val type: String, val title: String, val payload: Map<String, Any?>)
