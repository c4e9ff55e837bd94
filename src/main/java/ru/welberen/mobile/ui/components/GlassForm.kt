/*
 * Shared Compose pieces for the app's frosted-glass forms: corner shapes, two text-field colour
 * sets, a text field, two full-width primary buttons and an alert dialog, all using the blue800
 * accent. The colour helpers turn AppTheme colours into OutlinedTextFieldDefaults colours, and
 * GlassTextField starts from the glass set and overrides only its disabled slots. Both buttons
 * block clicks while loading by passing enabled && !loading to Button and show a white spinner.
 * Everything here reads AppTheme.colors, so it is composable and can only be called from
 * composition.
 */
package ru.welberen.mobile.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.ui.theme.AppDimens
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Uses the same AppDimens.radiusMd as glassShapeSm, so fields and buttons share corners, but the
 * two are separate values and must be changed together.
 */
val glassFieldShape = RoundedCornerShape(AppDimens.radiusMd)

/** Скругление стеклянных карточек и диалогов. */
val glassShape = RoundedCornerShape(24.dp)

/** Скругление кнопок и снекбаров. */
val glassShapeSm = RoundedCornerShape(AppDimens.radiusMd)

/**
 * Colours for fields on glass cards: accent borders and icons, with unfocused icons at 75% alpha,
 * and a disabled fill at half the unfocused alpha. Slots not set here keep the
 * OutlinedTextFieldDefaults values, which is why GlassTextField copies in its own disabled
 * colours.
 */
@Composable
fun glassOutlinedTextFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = AppTheme.colors.glassFieldFocused,
    unfocusedContainerColor = AppTheme.colors.glassFieldUnfocused,
    disabledContainerColor = AppTheme.colors.glassFieldUnfocused.copy(alpha = 0.5f),
    focusedBorderColor = blue800.copy(alpha = 0.85f),
    unfocusedBorderColor = AppTheme.colors.glassBorder,
    cursorColor = blue800,
    focusedLeadingIconColor = blue800,
    unfocusedLeadingIconColor = blue800.copy(alpha = 0.75f),
    focusedTrailingIconColor = blue800,
    unfocusedTrailingIconColor = blue800.copy(alpha = 0.75f),
    focusedLabelColor = blue800,
    unfocusedLabelColor = AppTheme.colors.authMuted,
    focusedTextColor = AppTheme.colors.authInk,
    unfocusedTextColor = AppTheme.colors.authInk
)

/**
 * Colours for fields on opaque sheets, with a surfaceVariant fill at 55% alpha and the theme
 * outline as border; icon colours are not set, so icons keep the Material defaults.
 */
@Composable
fun sheetOutlinedTextFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = AppTheme.colors.fieldFill,
    unfocusedContainerColor = AppTheme.colors.surfaceVariant.copy(alpha = 0.55f),
    focusedBorderColor = blue800.copy(alpha = 0.85f),
    unfocusedBorderColor = AppTheme.colors.outline,
    cursorColor = blue800,
    focusedLabelColor = blue800,
    unfocusedLabelColor = AppTheme.colors.authMuted,
    focusedTextColor = AppTheme.colors.authInk,
    unfocusedTextColor = AppTheme.colors.authInk
)

/**
 * maxLines follows singleLine by default: true gives 1 and false gives Int.MAX_VALUE, so a
 * multi-line caller only has to pass singleLine = false. The label is a plain string wrapped in
 * Text.
 */
@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    shape: Shape = glassFieldShape,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null
) {
    // A disabled field here is a picker opened by a tap on the field, so its value, label and
    // border keep the enabled look instead of the faded disabled colours.
    val colors = glassOutlinedTextFieldColors().copy(
        disabledTextColor = AppTheme.colors.authInk,
        disabledLabelColor = AppTheme.colors.authMuted,
        disabledIndicatorColor = AppTheme.colors.glassBorder,
        disabledTrailingIconColor = blue800.copy(alpha = 0.75f),
        disabledSupportingTextColor = AppTheme.colors.authMuted
    )
    // With enabled = false, OutlinedTextField takes no typing or focus; only the colours above
    // keep it looking active.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = trailingIcon,
        supportingText = supportingText,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        maxLines = maxLines,
        shape = shape,
        colors = colors
    )
}

/**
 * Always fills the width at AppDimens.buttonHeight; these modifiers are chained after the
 * caller's, so they apply on top of any size the caller sets. While loading it swaps the label for
 * loadingText, which defaults to an ellipsis.
 */
@Composable
fun GlassPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    loadingText: String = "…",
    leadingIcon: ImageVector? = null
) {
    // With enabled = true and loading = true the button is disabled, so repeated taps during a
    // running action do not call onClick again; the 55% alpha container shows that state.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier
            .fillMaxWidth()
            .height(AppDimens.buttonHeight),
        shape = glassShapeSm,
        colors = ButtonDefaults.buttonColors(
            containerColor = blue800,
            contentColor = Color.White,
            disabledContainerColor = blue800.copy(alpha = 0.55f)
        ),
        elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp),
        border = null
    ) {
        // Loading hides both text and leadingIcon and shows a 22dp spinner, a 10dp gap and
        // loadingText.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.5.dp
            )
            Spacer(Modifier.width(10.dp))
            Text(loadingText, fontWeight = FontWeight.SemiBold)
        } else {
            // The icon is decorative (null contentDescription), so the label alone carries the
            // meaning for accessibility.
            if (leadingIcon != null) {
                Icon(
                    leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * Takes no modifier, so it is always full width at buttonHeight. onClick comes last so it can be
 * passed as a trailing lambda. Unlike GlassPrimaryButton, it keeps its own text while loading.
 */
@Composable
fun PrimaryActionButton(
    text: String,
    enabled: Boolean = true,
    loading: Boolean = false,
    glass: Boolean = false,
    onClick: () -> Unit
) {
    // disabledContentColor stays at 80% white, so the label remains readable while the button is
    // disabled or loading.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = Modifier
            .fillMaxWidth()
            .height(AppDimens.buttonHeight),
        shape = glassShapeSm,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (glass) blue800.copy(alpha = 0.88f) else blue800,
            contentColor = Color.White,
            disabledContainerColor = blue800.copy(alpha = 0.55f),
            disabledContentColor = Color.White.copy(alpha = 0.8f)
        ),
        elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp),
        // The glass variant gets the same thin light rim as the other glass surfaces.
        border = if (glass) BorderStroke(1.dp, Color.White.copy(alpha = 0.35f)) else null
    ) {
        // The spinner goes before the label, so the button keeps saying what is in progress.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The dismiss button calls onDismissRequest, the same callback AlertDialog uses for outside taps
 * and back, so one handler covers every way of cancelling. confirmEnabled affects only the confirm
 * button.
 */
@Composable
fun GlassAlertDialog(
    onDismissRequest: () -> Unit,
    title: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    dismissLabel: String = "Отмена",
    icon: ImageVector? = null,
    confirmEnabled: Boolean = true,
    confirmDestructive: Boolean = false,
    text: (@Composable () -> Unit)? = null
) {
    // Read once in composition so the slot lambdas below can use the same colours.
    val colors = AppTheme.colors
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = confirmEnabled,
                shape = glassShapeSm,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (confirmDestructive) {
                        // confirmDestructive switches both the confirm button and the icon tint to
                        // the theme's error colour.
                        MaterialTheme.colorScheme.error
                    } else {
                        blue800
                    },
                    contentColor = Color.White
                )
            ) { Text(confirmLabel, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = if (dismissLabel.isNotBlank()) {
            {
                // The dismiss action is a low-emphasis text button in the muted ink colour, next
                // to the filled confirm button.
                TextButton(
                    onClick = onDismissRequest
                ) {
                    Text(dismissLabel, color = colors.authMuted)
                }
            }
        } else {
            // A blank dismissLabel drops the button entirely, leaving a confirm-only dialog that
            // can still be closed through onDismissRequest.
            null
        },
        icon = icon?.let { ic ->
            { Icon(ic, contentDescription = null, tint = if (confirmDestructive) MaterialTheme.colorScheme.error else blue800) }
        },
        title = {
            Text(
                title,
                fontWeight = FontWeight.SemiBold,
                color = colors.authInk
            )
        },
        text = text,
        shape = glassShape,
        containerColor = colors.glassDialog
    )
}
