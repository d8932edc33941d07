/*
 * Toasts an update-check failure using the response's error text.
 */
package com.example.barrierv2

fun showUpdateCheckError(activity: MainActivity, r: Api.R) { activity.toast("Проверка обновлений: ${r.error()}") }
