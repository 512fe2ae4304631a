package com.altatix.sourceparser.parse

/**
 * One call in a source file. [line] is where the call starts and [nameLine]/[nameColumn] where
 * its callee name stands (1-based). [constructs] marks a constructor call; [receiverType] is the
 * declared or constructed type of the receiver variable when the file shows it.
 */
data class ParsedCall(
    val name: String,
    val receiver: String?,
    val line: Int,
    val nameLine: Int,
    val nameColumn: Int,
    val constructs: Boolean,
    val receiverType: String?,
)
