/*
 * Lists player states, each paired with the lowercase string its value field exposes.
 */
package com.talvetix.klove.audio.models

enum class State(val value: String) {
    Idle("idle"),
    Ready("ready"),
    Playing("playing"),
    Paused("paused"),
    Stopped("stopped"),
    Buffering("buffering"),
    Connecting("connecting"),
    Error("error")
}
