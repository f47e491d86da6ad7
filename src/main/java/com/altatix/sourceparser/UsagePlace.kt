/*
 * Holds a usage's position as a line and character pair.
 */
package com.altatix.sourceparser

data class UsagePlace(val line: Int, val character: Int)
