package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import kotlin.jvm.functions.Function1

object ConnectionEnumPickerInvokeInlinedItemsDefaultClosure1x1 : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
