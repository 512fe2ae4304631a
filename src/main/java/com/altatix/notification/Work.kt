package com.altatix.notification

/** A piece of background work shown to the user. */
data class Work(val id: String, val title: String, val detail: String)
