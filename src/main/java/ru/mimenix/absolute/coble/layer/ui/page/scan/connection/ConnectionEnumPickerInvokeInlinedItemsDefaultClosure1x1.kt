package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

object ConnectionEnumPickerInvokeInlinedItemsDefaultClosure1x1 : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
