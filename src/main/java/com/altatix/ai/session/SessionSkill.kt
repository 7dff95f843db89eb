package com.altatix.ai.session

/** A skill an agent can load: its instructions, the tools it hands over and the words that suggest it. */
data class SessionSkill(
    val id: String,
    val description: String,
    val body: String,
    val toolNames: List<String>,
    val triggers: Regex,
)
