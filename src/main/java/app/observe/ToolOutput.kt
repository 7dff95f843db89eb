package app.observe

import com.altatix.client.response.WidgetResponse

/**
 * A tool's answer: the text the model reads, a short display for the person, a hint for the
 * model's next step, and the card it puts in the chat.
 */
data class ToolOutput(
    val text: String,
    val display: String? = null,
    val hint: String? = null,
    val widget: WidgetResponse? = null,
)
