package ru.welberen.mobile.push

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight

/** FCM нужен Google Play Services; без них доставку берёт на себя [RealtimePushService]. */
object PushAvailability {
    fun hasGooglePlayServices(context: Context): Boolean =
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}
