package com.altatix.sourceparser

/** A declared member together with the supertype places it may override. */
internal data class OverridingMember(
  val name: String,
  val arity: Int?,
  val owner: String,
  val supertypes: List<UsagePlace>,
)
