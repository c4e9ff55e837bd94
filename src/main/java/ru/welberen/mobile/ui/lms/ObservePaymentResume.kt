/*
 * Checks a pending payment with the server each time the lifecycle owner resumes, and reports the
 * outcome as status text. The observer is added inside a DisposableEffect and removed on dispose.
 * The effect is rebuilt when the owner or paymentId changes, so the observer always holds the
 * current id.
 */
package ru.welberen.mobile.ui.lms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.LmsApi

/**
 * Пока есть неоплаченный [paymentId], при каждом возврате в приложение (ON_RESUME, например из
 * браузера оплаты) спрашивает статус платежа. Оплаченный платёж завершает ожидание через
 * [onComplete] с id курса.
 */
@Composable
fun ObservePaymentResume(
    paymentId: String?,
    onComplete: (courseId: String?) -> Unit,
    onStatusChange: (String) -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the long-lived observer call the latest callbacks without being
    // registered again when they change.
    val complete by rememberUpdatedState(onComplete)
    val status by rememberUpdatedState(onStatusChange)
    DisposableEffect(lifecycleOwner, paymentId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME || paymentId == null) return@LifecycleEventObserver
            // The check runs in the composition's scope, so it is cancelled when this composable
            // leaves composition.
            scope.launch {
                runCatching { withContext(Dispatchers.IO) { LmsApi.updatePaymentStatus(paymentId) } }
                    .onSuccess { payment ->
                        if (payment.paid) {
                            status("Оплата прошла")
                            // The caller gets the course id from the payment answer, which may be
                            // null.
                            complete(payment.courseId)
                        } else {
                            status("Оплата пока не подтверждена")
                        }
                    }
                    .onFailure { status(it.message ?: "Не удалось проверить оплату") }
            }
        }
        // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME at once. A
        // check therefore runs as soon as a payment id appears.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
