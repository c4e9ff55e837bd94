package ru.welberen.mobile.ota

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Сборка, которую объявляет version.json портала. */
data class OtaRemoteInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String?,
)

/** Скачивает APK обновления в cacheDir/update.apk (тот же файл, что у экрана OTA). */
suspend fun downloadOtaApk(context: Context, apkUrl: String): File = withContext(Dispatchers.IO) {
    val dest = File(context.cacheDir, "update.apk")
    OkHttpClient().newCall(Request.Builder().url(apkUrl).get().build()).execute().use { resp ->
        if (!resp.isSuccessful) error("apk HTTP ${resp.code}")
        dest.writeBytes(resp.body?.bytes() ?: error("empty apk"))
    }
    dest
}
