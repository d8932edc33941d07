package com.example.barrierv2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Starts the block in a new coroutine, passing it the launched scope.
fun CoroutineScope.io(block: suspend CoroutineScope.() -> Unit) {
    // Dispatchers.IO keeps blocking work off the main thread; the call returns without waiting.
    launch(Dispatchers.IO) { block() }
}
