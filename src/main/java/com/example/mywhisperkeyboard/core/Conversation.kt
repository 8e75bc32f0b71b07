package com.example.mywhisperkeyboard.core

/**
 * Keeping a conversation inside a character budget.
 *
 * The first and last turns are always kept, and what fills the remaining
 * room is the most recent of the turns between them.
 */
object Conversation {

    /** The default character budget for the transcript. */
    private const val BUDGET_CHARS = 22000

    /**
     * [turns] if they fit in [budgetChars] or number two or fewer, otherwise
     * the first and last turns plus as many of the newest turns between them
     * as still fit.
     */
    fun trimmed(
        turns: List<LlmClient.Message>,
        budgetChars: Int = BUDGET_CHARS,
    ): List<LlmClient.Message> {
        if (turns.size <= 2 || turns.sumOf { it.content.length } <= budgetChars) {
            return turns
        }

        val first = turns.first()
        val last = turns.last()
        var room = budgetChars - first.content.length - last.content.length

        // Work backwards from the second-to-last turn, stopping at the first
        // one that no longer fits.
        val kept = mutableListOf<LlmClient.Message>()
        for (turn in turns.subList(1, turns.size - 1).asReversed()) {
            if (turn.content.length > room) break
            kept.add(turn)
            room -= turn.content.length
        }

        return listOf(first) + kept.asReversed() + last
    }
}
