package com.altatix.sourceparser

/** A grouped row over override links of [owner]. */
data class SupertypeMember(
    val owner: String,
    val member: UsagePlace?,
    val overrides: Boolean,
    val supertypes: List<UsagePlace>,
)
