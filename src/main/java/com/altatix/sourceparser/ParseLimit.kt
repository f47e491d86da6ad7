package com.altatix.sourceparser

import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Shared limits for parsing: a dispatcher of bounded width, and a re-entrant
 * gate that lets only a few blocks run through [run] at once.
 */
internal object ParseLimit {

  /**
   * The environment value wins, else cores minus two. The result is clamped to 1..64, so two cores
   * give 1, not 0.
   */
  val PARALLELISM: Int =
    (System.getenv("WTFCODE_PARSE_THREADS")?.toIntOrNull()
        ?: (Runtime.getRuntime().availableProcessors() - 2))
      .coerceIn(1, 64)

  /** Width for block-at-a-time binding. */
  const val BINDING_PARALLELISM = 2

  val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(PARALLELISM, "parse")

  private val slots = Semaphore(BINDING_PARALLELISM)

  /** Re-entrant: nested calls on the same thread do not re-acquire. */
  private val holding = ThreadLocal.withInitial { false }

  fun <T> run(block: () -> T): T {
    // A thread that already holds a permit runs inline, since acquiring again could deadlock once
    // both permits are taken.
    if (holding.get()) return block()
    slots.acquire()
    holding.set(true)
    return try {
      block()
    } finally {
      holding.set(false)
      slots.release()
    }
  }
}
