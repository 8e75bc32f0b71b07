/*
 * Holds a fixed emoji table in a singleton object. Each category's emoji are written as
 * space-separated rows and flattened into one list, next to the grid-width and recent-list
 * constants.
 */
package com.example.mywhisperkeyboard.core

/**
 * Fixed emoji set grouped into categories for a grid panel with group tabs.
 * Pure Kotlin, no resources.
 */
object EmojiData {

    data class Category(val label: String, val emoji: List<String>)

    const val COLUMNS = 10
    const val MAX_RECENT = 30
    /**
     * This differs from every category label in CATEGORIES.
     */
    const val RECENT_LABEL = "🕘"

    /**
     * All rows are joined into a single list, so the row breaks below carry no layout. Dropping
     * blank pieces tolerates doubled or trailing spaces. Multi-code-point emoji such as ✌️ or 1️⃣
     * stay whole because they contain no space.
     */
    private fun of(vararg rows: String): List<String> =
        rows.flatMap { it.split(" ").filter(String::isNotBlank) }

    /**
     * In every category, the first emoji equals its label. The first category, for example, holds
     * 8 rows of 10, giving 80 entries.
     */
    val CATEGORIES: List<Category> = listOf(
        Category("😀", of(
            "😀 😃 😄 😁 😆 😅 🤣 😂 🙂 🙃",
            "😉 😊 😇 🥰 😍 🤩 😘 😗 😚 😙",
            "😋 😛 😜 🤪 😝 🤗 🤭 🤫 🤔 🤐",
            "😐 😑 😶 😏 😒 🙄 😬 😌 😔 😪",
            "😴 😷 🤒 🤕 🤢 🤮 🥵 🥶 😵 🤯",
            "🤠 🥳 😎 🤓 🧐 😕 😟 🙁 😮 😯",
            "😲 😳 🥺 😦 😧 😨 😰 😥 😢 😭",
            "😱 😖 😣 😞 😓 😩 😫 🥱 😤 😡",
        )),
        Category("👍", of(
            "👍 👎 👌 ✌️ 🤞 🤟 🤘 🤙 👈 👉",
            "👆 👇 ☝️ ✋ 🤚 🖐️ 🖖 👋 🤝 🙏",
            "✊ 👊 🤛 🤜 👏 🙌 👐 🤲 💪 🦾",
            "👀 👁️ 👄 🧠 🫀 👶 🧒 👦 👧 🧑",
        )),
        Category("❤️", of(
            "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 🤎 💔",
            "❣️ 💕 💞 💓 💗 💖 💘 💝 💟 ✨",
            "⭐ 🌟 💫 ⚡ 🔥 💥 💢 💦 💨 🕳️",
        )),
        Category("🎉", of(
            "🎉 🎊 🎈 🎁 🎂 🍰 🧁 🍾 🥂 🍻",
            "☕ 🍵 🍺 🍷 🍕 🍔 🍟 🌮 🍣 🍜",
            "🍎 🍌 🍇 🍓 🥑 🥕 🌽 🍞 🧀 🥚",
        )),
        Category("🚀", of(
            "🚀 ✈️ 🚗 🚕 🚌 🚲 🛴 🏠 🏢 🏥",
            "🌍 🌞 🌙 ⛅ 🌧️ ❄️ 🌈 🌊 🌸 🌲",
            "🐶 🐱 🐭 🐰 🦊 🐻 🐼 🦁 🐸 🐢",
        )),
        Category("💻", of(
            "💻 📱 ⌨️ 🖥️ 🖨️ 💾 📷 🎧 🎤 📺",
            "📞 📧 📅 📌 📎 🔑 🔒 🔓 🔍 💡",
            "📝 📄 📊 📈 📉 💰 💳 🎯 🧩 ⚙️",
        )),
        Category("✅", of(
            "✅ ❌ ⭕ ❗ ❓ ⚠️ 🚫 ➕ ➖ ✖️",
            "➡️ ⬅️ ⬆️ ⬇️ 🔄 🔁 ▶️ ⏸️ ⏹️ 🔔",
            "🔴 🟠 🟡 🟢 🔵 🟣 ⚫ ⚪ 🟥 🟦",
            "1️⃣ 2️⃣ 3️⃣ 💯 🆗 🆕 🔝 ♻️ ⏰ 📍",
        )),
    )
}
