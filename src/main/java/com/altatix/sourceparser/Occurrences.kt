package com.altatix.sourceparser

/**
 * Numbers repeated occurrences of the same path, owner, name and kind so that
 * each one gets a distinct stable id.
 */
internal class Occurrences {

  private val seen = HashMap<String, Int>()

  /**
   * The id for the next occurrence of that tuple on its path. Occurrences are
   * counted from 1 and the count is part of the hashed key.
   */
  fun id(path: String, owner: String, name: String, kind: String): String {
    val key = "$path|$owner.$name|$kind"
    // merge returns the updated count: the first occurrence of a key yields 1 and a repeat yields
    // 2, so their ids differ.
    val ordinal = seen.merge(key, 1, Int::plus)!!
    return SourceParser.stableId("$key|$ordinal")
  }
}
