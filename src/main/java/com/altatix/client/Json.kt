/*
 * Builds one JSON mapper for the whole program to share.
 */
package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The shared JSON mapper. */
object Json {
    /**
     * Adds Kotlin support, and skips JSON properties the target type lacks instead of failing.
     */
    val mapper: JsonMapper =
        JsonMapper.builder()
            .addModule(kotlinModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build()
}
