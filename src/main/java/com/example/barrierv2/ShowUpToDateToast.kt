/*
 * Toasts that the installed version is already the latest.
 */
package com.example.barrierv2

fun showUpToDateToast(activity: MainActivity) { activity.toast("У вас установлена последняя версия") }
