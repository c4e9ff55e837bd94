/*
 * Exercises the own profile tab end to end: the data shown, editing name and phone, changing the
 * password, replacing the photo, the theme setting, signing out and the links to other sections.
 * Every test starts from openProfile, which signs in and waits for the profile header. Rows are
 * tapped through tap so that a row lying under the navigation bar still gets the click. Results
 * are checked on screen, by fetching Api.getMe as the same user, or by reading ThemePreferences
 * and AuthStore directly.
 */
package ru.welberen.mobile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.ui.theme.ThemeMode

/** The own profile (the fifth section), driven as a user would against the stand-in. */
class ProfileTest : AppTest() {
    /**
     * Returns the activity scenario, which the photo and theme tests need.
     */
    private fun openProfile() = launchSignedIn(IVAN, IVAN_PASSWORD).also {
        compose.onNodeWithText("Профиль").performClick()
        waitFor("Иван Петров")
    }

    /** Scrolls [text] into view and taps it; the action is sent to the node, as a row scrolled to the
     *  bottom edge lies under the navigation bar. */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun theProfileShowsTheUsersDataFromTheServer() {
        openProfile()
        // IVAN is the sign-in e-mail, shown on the profile.
        waitFor(IVAN)
        waitFor("+7 910 123-45-67")
        waitFor("Пользователь")
    }

    @Test
    fun nameAndPhoneAreSaved() {
        openProfile()
        tap("Редактировать профиль")
        field("Имя").performTextReplacement("Иоанн")
        field("Телефон").performTextReplacement("+7 910 000-00-01")
        tap("Сохранить")
        waitFor("Профиль сохранён")
        waitFor("Иоанн Петров")
        waitFor("+7 910 000-00-01")
        // A fresh Api.getMe as the same user confirms the name reached the server, not just the
        // screen.
        assertEquals("Иоанн", asUser(IVAN, IVAN_PASSWORD) { Api.getMe().firstName })
    }

    @Test
    fun aClearedPhoneShowsAsNotGivenAndNotAsNull() {
        openProfile()
        tap("Редактировать профиль")
        // Replacing with an empty string clears the field entirely.
        field("Телефон").performTextReplacement("")
        tap("Сохранить")
        waitFor("Профиль сохранён")
        // The placeholder text stands in for the cleared phone on the profile.
        waitFor("Не указан")
        // The form opened again shows an empty phone field, not the text "null".
        tap("Редактировать профиль")
        waitFor("Сохранить")
        // Counted as a substring, so "null" anywhere on the reopened form fails.
        assertEquals(0, count("null", substring = true))
    }

    @Test
    fun thePasswordIsChanged() {
        openProfile()
        tap("Сменить пароль")
        field("Текущий пароль").performTextInput(IVAN_PASSWORD)
        field("Новый пароль").performTextInput("Novyi-parol-2025")
        // Here the label belongs to the form's submit button.
        tap("Сменить пароль")
        waitFor("Пароль изменён")
        // Signing in with the new password through asUser proves the server accepted the change.
        assertEquals("Иван", asUser(IVAN, "Novyi-parol-2025") { Api.getMe().firstName })
    }

    @Test
    fun aWrongCurrentPasswordIsReportedAsAFailure() {
        openProfile()
        tap("Сменить пароль")
        field("Текущий пароль").performTextInput("not-my-password")
        field("Новый пароль").performTextInput("Novyi-parol-2025")
        tap("Сменить пароль")
        // Matched as a substring, so extra wording around the server's message still passes.
        waitFor("Неверный текущий пароль", substring = true)
        assertEquals(0, count("Пароль изменён"))
    }

    @Test
    fun aPickedPhotoBecomesTheAvatar() {
        val scenario = openProfile()
        compose.onNodeWithContentDescription("Сменить фото").performClick()
        // The system picker is the device's part: it hands back a small image file.
        assertEquals(Intent.ACTION_GET_CONTENT, answerPicker(scenario, Intent().setData(Uri.fromFile(pngFile("photo.png")))).action)
        waitFor("Фото обновлено")
        // A non-null profilePhoto from the server shows the upload went through.
        assertNotNull(asUser(IVAN, IVAN_PASSWORD) { Api.getMe().profilePhoto })
    }

    @Test
    fun theThemeChoiceIsAppliedAndSurvivesARestart() {
        val first = openProfile()
        tap("Тёмная")
        // The current theme's button is disabled, so a disabled "Тёмная" marks it as chosen.
        compose.onNodeWithText("Тёмная").assertIsNotEnabled()
        // The choice is stored in preferences, where it can survive a restart.
        assertEquals(ThemeMode.DARK, ThemePreferences.getMode(rule.context))
        // Closing the first scenario before launching again makes the theme come from stored
        // preferences at start.
        first.close()
        launch()
        waitFor("Лента")
        compose.onNodeWithText("Профиль").performClick()
        waitFor("Иван Петров")
        compose.onNodeWithText("Тёмная").performScrollTo().assertIsNotEnabled()
        // The other option stays selectable, so only the stored choice is marked.
        compose.onNodeWithText("Светлая").assertIsEnabled()
    }

    @Test
    fun signingOutFromTheProfileDropsTheSession() {
        openProfile()
        tap("Выйти из аккаунта")
        waitFor("Выйти из аккаунта?")
        compose.onNodeWithText("Выйти").performClick()
        waitFor("Войти")
        // Signing out leaves no access token stored.
        assertNull(AuthStore.getToken(rule.context))
    }

    @Test
    fun theProfileLeadsToCoursesTosHelpAndTheUpdateScreen() {
        openProfile()
        tap("Курсы")
        waitFor("Основы местного самоуправления")
        // Going back returns to the profile, so the next row can be found there.
        compose.onNodeWithContentDescription("Назад").performClick()
        tap("Публичные ТОС")
        waitFor("ТОС «Заречье»")
        compose.onNodeWithContentDescription("Назад").performClick()
        tap("Поддержка")
        waitFor("База знаний")
        compose.onNodeWithContentDescription("Назад").performClick()
        tap("Обновление приложения")
        waitFor("Текущая версия")
    }
}
