package com.example.barrierv2

import kotlinx.coroutines.delay

internal suspend fun MainActivity.finishOpenBarrier(r: Api.R) {
    if (r.ok) toast("Шлагбаум успешно открывается!")
    else toast("Ошибка: ${r.error()}")
    // Restore the button after a short pause
    delay(2500)
    openBtn.text = "🚧  ОТКРЫТЬ ШЛАГБАУМ"
    // Theme colours are reapplied along with the label.
    applyThemeColors()
}
