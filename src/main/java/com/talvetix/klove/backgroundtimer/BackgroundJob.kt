package com.talvetix.klove.backgroundtimer

import kotlinx.coroutines.Job

/** A job to keep track of the id and coroutine separately.
@param timerId the ID of the timer, passed in from JS
@property job the coroutine job, use MainScope().launch {}
 */
data class BackgroundJob(
    val timerId: Int,
    val job: Job
)
