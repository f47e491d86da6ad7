/*
 * Holds one parsed block: its line range, kind, syntax, title and text.
 */
package com.altatix.sourceparser

data class ParsedBlock(
  val line: Int,
  val endLine: Int,
  val kind: String,
  val syntax: String,
  val title: String,
  val text: String,
)
