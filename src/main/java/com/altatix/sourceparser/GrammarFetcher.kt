package com.altatix.sourceparser

/**
 * Fetches the grammars [downloaded] lacks through [download], one call for all of them. A grammar
 * whose download failed is not asked for again in this process until [retry].
 */
internal class GrammarFetcher(
    private val downloaded: () -> Set<String>,
    private val download: (List<String>) -> Unit,
) {
    private val failed = HashSet<String>()

    /** Returns the [needed] grammars still missing after the fetch. */
    @Synchronized
    fun ensure(needed: Collection<String>): List<String> {
        val before = downloaded()
        val asked = needed.distinct().filter { it !in before && it !in failed }
        if (asked.isNotEmpty()) {
            try {
                download(asked)
            } catch (failure: Exception) {
                failed += asked
            }
        }
        val have = downloaded()
        return needed.distinct().filter { it !in have }
    }

    /** Forgets the failures, so that every missing grammar is asked for again. */
    @Synchronized
    fun retry() = failed.clear()
}
