package ru.mimenix.absolute.coble.layer.service

import android.app.Activity
import no.nordicsemi.android.dfu.DfuBaseService
import ru.mimenix.absolute.coble.layer.ui.MainActivity

// Сервис обновления прошивки (Nordic DFU), уведомление открывает приложение
class DfuServiceImpl : DfuBaseService() {
	override fun getNotificationTarget(): Class<out Activity> = MainActivity::class.java
}
