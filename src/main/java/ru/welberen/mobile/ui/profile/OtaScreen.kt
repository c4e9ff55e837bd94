/*
 * Shows an update screen that compares a remote version code with the one built into this build.
 * When the remote code is higher, it downloads an APK and passes the file to the caller to
 * install. A button click starts a coroutine that fetches JSON from versionUrl on the IO
 * dispatcher and reads versionCode. It then either reports that there is no update or saves apkUrl
 * into the cache directory. Progress and errors reach the caller only as text through onStatus. A
 * shared busy flag drives the primary button's loading state and disables the second button, which
 * opens the system setting that lets this package install apps.
 */
package ru.welberen.mobile.ui.profile

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.components.GlassPrimaryButton
import ru.welberen.mobile.ui.components.glassShape
import ru.welberen.mobile.ui.components.glassShapeSm
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * versionUrl must return a JSON object with an integer versionCode, and apkUrl is requested only
 * when that code is higher than this build's. onInstallApk gets the finished file and is in charge
 * of starting the installer. onStatus receives every progress, result and error message, because
 * the screen itself shows none of them.
 */
@Composable
fun OtaScreen(
    versionUrl: String,
    apkUrl: String,
    onBack: () -> Unit,
    onStatus: (String) -> Unit,
    onInstallApk: (File) -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched from this scope live only as long as this composition, so no update
    // check outlives the screen's own scope.
    val scope = rememberCoroutineScope()
    // One client per composition, reused by the version request, the APK request and every later
    // click.
    val client = remember { OkHttpClient() }
    // Stays true from the click until the coroutine finishes, whether it succeeds or fails; it
    // feeds the primary button's loading flag and disables the settings button.
    var busy by remember { mutableStateOf(false) }

    GlassAmbientBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Назад",
                        tint = AppTheme.colors.authInk,
                    )
                }
                Text(
                    text = "Обновление",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = AppTheme.colors.authInk,
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(modifier = Modifier.height(12.dp))
                GlassCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 440.dp),
                    shape = glassShape,
                    14.dp,
                    24.dp,
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.SystemUpdate,
                            contentDescription = null,
                            tint = blue800,
                            modifier = Modifier.size(40.dp),
                        )
                        Text(
                            text = "Текущая версия",
                            style = MaterialTheme.typography.labelMedium,
                            color = AppTheme.colors.authMuted,
                        )
                        // This literal and the 116 in the comparison below are separate values, so
                        // a new build has to update both or the label and the check will disagree.
                        Text(
                            text = "1.5.66 (116)",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = AppTheme.colors.authInk,
                        )
                        Text(
                            text = "Проверьте наличие новой сборки и установите обновление.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = AppTheme.colors.authMuted,
                        )

                        // busy and the first status are set before the coroutine is launched, so
                        // the UI changes on the same click even before any network work starts.
                        GlassPrimaryButton(
                            text = "Проверить обновление",
                            loading = busy,
                            onClick = {
                                busy = true
                                onStatus("Проверяем версию…")
                                scope.launch {
                                    // Every failure in either step lands in onFailure with its
                                    // message: an HTTP error, a missing body, malformed JSON or a
                                    // missing key. runCatching does not rethrow, so the busy reset
                                    // below runs on both paths.
                                    runCatching {
                                        // Only the blocking network work runs on IO. withContext
                                        // resumes in the launching context afterwards, so
                                        // onStatus, onInstallApk and busy are used outside this
                                        // block.
                                        val remote = withContext(Dispatchers.IO) {
                                            val vReq = Request.Builder().url(versionUrl).get().build()
                                            // use closes the response even when error() throws
                                            // inside it.
                                            client.newCall(vReq).execute().use { vResp ->
                                                if (!vResp.isSuccessful) {
                                                    error("version.json HTTP ${vResp.code}")
                                                }
                                                // A null body triggers error("empty"). JSONObject
                                                // throws on text that is not a JSON object, and
                                                // getInt throws when versionCode is missing or not
                                                // numeric.
                                                val j = JSONObject(vResp.body?.string() ?: error("empty"))
                                                j.getInt("versionCode")
                                            }
                                        }
                                        // 116 is the version code of this build
                                        if (remote <= 116) {
                                            onStatus("Обновлений нет (116)")
                                        } else {
                                            onStatus("Скачиваем APK…")
                                            val apk = withContext(Dispatchers.IO) {
                                                // The file name in cacheDir is fixed, so each
                                                // download replaces the last one; writeBytes
                                                // truncates an existing file before writing.
                                                val dest = File(context.cacheDir, "update.apk")
                                                client.newCall(Request.Builder().url(apkUrl).get().build())
                                                    .execute()
                                                    .use { aResp ->
                                                        if (!aResp.isSuccessful) {
                                                            error("apk HTTP ${aResp.code}")
                                                        }
                                                        // bytes() reads the whole APK into memory first. On
                                                        // a non-successful response, error() throws before
                                                        // this point, so an earlier update.apk is left as it
                                                        // was.
                                                        dest.writeBytes(
                                                            aResp.body?.bytes()
                                                                ?: error("empty apk")
                                                        )
                                                    }
                                                // The File is the result of withContext and becomes
                                                // apk below, which happens only after the bytes are
                                                // fully written.
                                                dest
                                            }
                                            onStatus("Запускаю установку…")
                                            // This runs only after the download has fully
                                            // succeeded; a failure on either request skips it and
                                            // goes to onFailure instead.
                                            onInstallApk(apk)
                                        }
                                    }.onFailure { e -> onStatus("Ошибка: ${e.message}") }
                                    // This runs after both success and failure, which re-enables
                                    // the settings button and clears the loading state.
                                    busy = false
                                }
                            },
                        )
                        // The package: URI opens the per-app "install unknown apps" screen for
                        // this application instead of a general list. It is disabled while a check
                        // or download is running.
                        OutlinedButton(
                            onClick = {
                                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                intent.data = Uri.parse("package:${context.packageName}")
                                context.startActivity(intent)
                            },
                            enabled = !busy,
                            shape = glassShapeSm,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                        ) {
                            Text(
                                "Разрешить установку из источника",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
    }
}
