/*
 * Renders the profile card from state holders owned by the caller, stacking avatar, name, role
 * chip, status message and upload indicator top to bottom. It reads `current`, `uploadingPhoto`,
 * `status` and `statusIsError` and never writes them. The camera button's only job is to launch
 * `photoPicker`; the picked Uri goes to whatever callback registered that launcher. Because
 * `uploadingPhoto` is read both in the button's `clickable` and in the indicator, one change to it
 * disables the button and shows the indicator on the same recomposition.
 */
package ru.welberen.mobile.ui.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.data.PostAuthor
import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.components.AvatarView
import ru.welberen.mobile.ui.theme.AppTheme

/**
 * Содержимое карточки профиля: аватар с кнопкой смены фото, имя,
 * роль-чип, сообщение статуса и индикатор загрузки фото.
 */
@Composable
internal fun ProfileCardContent(
    profileTypeLabel: String,
    photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    current: MutableState<User?>,
    uploadingPhoto: MutableState<Boolean>,
    status: MutableState<String?>,
    statusIsError: MutableState<Boolean>,
) {
    // `fillMaxWidth` makes the horizontal centering relative to the whole card width rather than
    // the widest child.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // `BottomEnd` pins the smaller camera button to the 96dp avatar's bottom-right corner; it
        // is declared second, so it draws on top.
        Box(contentAlignment = Alignment.BottomEnd) {
            // Until the user loads, `current.value` is null, so `AvatarView` receives a null
            // author instead of a `PostAuthor` built from id, names and `profilePhoto`.
            AvatarView(
                author = current.value?.let { PostAuthor(it.id, it.firstName, it.lastName, it.profilePhoto) },
                size = 96.dp,
            )
            // Кнопка смены фото поверх аватара (нижний правый угол):
            // открывает системный picker, пока фото не загружается.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable(enabled = !uploadingPhoto.value) {
                        photoPicker.launch("image/*")
                    },
                contentAlignment = Alignment.Center,
            ) {
                // A 16dp icon centred in the 34dp circle, tinted white against the primary-colour
                // background; `contentDescription` is the label read by accessibility services.
                Icon(
                    imageVector = Icons.Outlined.PhotoCamera,
                    contentDescription = "Сменить фото",
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
            }
        }

        // Separates the avatar block from the name.
        Spacer(Modifier.height(16.dp))

        // Длинное ФИО переносится максимум на две строки с многоточием.
        Text(
            text = current.value?.fullName ?: "Загрузка…",
            color = AppTheme.colors.onSurface,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )

        // Gap between the name and the role chip.
        Spacer(Modifier.height(8.dp))

        // Чип роли.
        RoleChip(text = profileTypeLabel)

        // AnimatedVisibility(fade + slideInVertically) на сообщении статуса.
        AnimatedVisibility(
            visible = !status.value.isNullOrBlank(),
            enter = fadeIn() + slideInVertically(),
            exit = fadeOut(),
        ) {
            // The MutableState holders are passed rather than their values, so
            // ProfileScreenStatusText reads them itself. The block stays visible only while the
            // status text is non-null and not blank.
            ProfileScreenStatusText(status = status, statusIsError = statusIsError)
        }

        // This is independent of the status block, so the upload indicator and a status message
        // can both be visible at once.
        if (uploadingPhoto.value) {
            // Uses `secondaryText` colour and `bodySmall` so the indicator stays visually below
            // the name and the status message.
            Text(
                text = "Загрузка фото…",
                color = AppTheme.colors.secondaryText,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
