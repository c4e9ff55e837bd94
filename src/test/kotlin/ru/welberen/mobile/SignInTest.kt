/*
 * Covers how MainActivity picks its first screen and how each sign-in path ends: a stored session,
 * password sign-in, the two-factor code, wrong or empty input, an expired session, profile
 * completion, registration, and links for password reset and e-mail confirmation. Tests either
 * drive the screens through Compose semantics or prepare state before launch with
 * SimpleGraphQl.init, Api calls and AuthStore.saveTokens, then assert on what AuthStore holds.
 * Server behaviour is shaped through rule.portal, such as the access token lifetime. Mailed tokens
 * are read back with rule.portal.tokenFor so link flows can be opened as deep links.
 */
package ru.welberen.mobile

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.welberen.mobile.PortalRule.Companion.ALEXEY
import ru.welberen.mobile.PortalRule.Companion.ALEXEY_CODE
import ru.welberen.mobile.PortalRule.Companion.ALEXEY_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.IVAN
import ru.welberen.mobile.PortalRule.Companion.IVAN_PASSWORD
import ru.welberen.mobile.PortalRule.Companion.OLGA
import ru.welberen.mobile.PortalRule.Companion.OLGA_PASSWORD
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.push.RealtimePushService
import ru.welberen.standin.Mail

/** MainActivity against the portal stand-in, driven as a user would: start, sign in, sign out. */
class SignInTest : AppTest() {
    @Test
    fun withoutASessionTheAppStartsOnSignIn() {
        launch()
        waitFor("Вход")
        // Reaching the sign-in screen leaves no token stored.
        assertNull(AuthStore.getToken(rule.context))
    }

    @Test
    fun aStoredSessionBootsStraightIntoTheHome() {
        // The client is initialised with the context so Api calls work before any activity exists.
        SimpleGraphQl.init(rule.context)
        val resp = Api.login(IVAN, IVAN_PASSWORD)
        AuthStore.saveTokens(rule.context, resp.getString("token"), resp.getString("refreshToken"), true, resp.getString("userId"))
        launch()
        waitFor("Лента")
        // No "Войти" node at all means the sign-in screen was never shown on the way to the feed.
        assertEquals(0, compose.onAllNodes(hasText("Войти")).fetchSemanticsNodes().size)
    }

    @Test
    fun signingInOpensTheHomeAndStoresTheSession() {
        launch()
        signIn(IVAN, IVAN_PASSWORD)
        waitFor("Лента")
        waitFor("Сообщения")
        assertNotNull(AuthStore.getToken(rule.context))
        assertNotNull(AuthStore.getRefreshToken(rule.context))
        // Presence starts with the session, not only at the next start: Ivan's heartbeat reached the portal.
        compose.waitUntil(15_000) { AuthStore.getUserId(rule.context) in Api.getOnlineUsersList() }
    }

    @Test
    fun withNotificationsAllowedAndNoPlayServicesTheFallbackPushServiceStarts() {
        // Robolectric's shadow application lets the test grant permissions and read which services
        // were started.
        val app = shadowOf(rule.context as Application)
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        signIn(IVAN, IVAN_PASSWORD)
        waitFor("Лента")
        // The null-safe chain yields null when no service was started, which fails the equality.
        assertEquals(RealtimePushService::class.java.name, app.nextStartedService?.component?.className)
    }

    @Test
    fun aTwoFactorUserSignsInThroughTheCodeStep() {
        launch()
        signIn(ALEXEY, ALEXEY_PASSWORD)
        waitFor("Код подтверждения")
        // A token is only stored once the code step succeeds.
        assertNull(AuthStore.getToken(rule.context))
        field("Код из приложения или SMS").performTextInput("000000")
        compose.onNodeWithText("Подтвердить").performClick()
        waitFor("Неверный код подтверждения")
        // Replacement rather than input, so the accepted code does not follow the rejected one in
        // the field.
        field("Код из приложения или SMS").performTextReplacement(ALEXEY_CODE)
        compose.onNodeWithText("Подтвердить").performClick()
        waitFor("Лента")
        assertNotNull(AuthStore.getToken(rule.context))
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndStays() {
        launch()
        signIn(IVAN, "not-my-password")
        waitFor("Неверный e-mail или пароль")
        // The sign-in button is still present, so the screen did not move on.
        compose.onNodeWithText("Войти").assertExists()
        assertNull(AuthStore.getToken(rule.context))
    }

    @Test
    fun anEmptyPasswordIsRefusedBeforeAnyRequest() {
        launch()
        waitFor("Войти")
        field("E-mail").performTextInput(IVAN)
        compose.onNodeWithText("Войти").performClick()
        // The refusal comes from the form itself, and no token is stored.
        waitFor("Введите e-mail и пароль")
        assertNull(AuthStore.getToken(rule.context))
    }

    @Test
    fun aSessionThatHasRunOutAndCannotBeRenewedReturnsToSignIn() {
        // The stored access token has expired and the server no longer takes the refresh token.
        SimpleGraphQl.init(rule.context)
        // A negative lifetime makes every access token issued from now on already 60 s expired.
        rule.portal.accessTokenTtl = Duration.ofSeconds(-60)
        val resp = Api.login(IVAN, IVAN_PASSWORD)
        // The stored refresh token is one the server never issued, so renewing the session fails.
        AuthStore.saveTokens(rule.context, resp.getString("token"), "refresh-token-the-server-never-issued", true, resp.getString("userId"))
        launch()
        waitFor("Войти")
        // The expiry callback, not just the failed start, dropped the stale session.
        assertNull(AuthStore.getToken(rule.context))
    }

    @Test
    fun anIncompleteProfileIsCompletedBeforeTheHome() {
        launch()
        signIn(OLGA, OLGA_PASSWORD)
        // OLGA's account lacks required profile fields, so the completion form comes before the
        // feed.
        waitFor("Заполнение профиля")
        field("Уровень образования*").performTextInput("Бакалавриат")
        field("Биография*").performTextInput("Учусь на агронома")
        field("Учебное заведение*").performTextInput("Белгородский ГАУ")
        field("Год окончания*").performTextInput("2027")
        // The save button lies below the fields and is scrolled into view first.
        compose.onNodeWithText("Сохранить профиль").performScrollTo().performClick()
        waitFor("Лента")
    }

    @Test
    fun signingOutDropsTheSession() {
        launch()
        signIn(OLGA, OLGA_PASSWORD)
        waitFor("Заполнение профиля")
        // Signing out is also offered on the completion screen.
        compose.onNodeWithText("Выйти").performScrollTo().performClick()
        waitFor("Войти")
        assertNull(AuthStore.getToken(rule.context))
    }

    @Test
    fun theRegisterLinkOpensRegistrationAndAnInvitedRequestIsConfirmed() {
        // The link carries the invite token and the e-mail, so the form is filled without typing
        // the address.
        launch("welberen://register?inviteToken=INVITE-BELGOROD-2025&email=nikolay.orlov@example.com")
        waitFor("Заявка на регистрацию")
        fillRegistration(fullName = "Орлов Николай Петрович")
        waitFor("Заявка подтверждена")
    }

    @Test
    fun aRegistrationTheServerRejectsGoesBackToTheRejectedField() {
        launch()
        // The registration entry is tapped from the sign-in screen.
        waitFor("Заявка на регистрацию").performClick()
        field("E-mail").performTextInput(IVAN)
        fillRegistration(fullName = "Петров Иван")
        // IVAN's e-mail is already registered, so the server refuses the request.
        waitFor("Этот e-mail уже зарегистрирован")
        // The ФИО field present means the form went back to the step that holds it.
        field("ФИО").assertExists()
    }

    /** Fills the three steps of the registration form and submits it; the e-mail is typed or given by the link. */
    private fun fillRegistration(fullName: String) {
        field("ФИО").performTextInput(fullName)
        // Opens a picker and confirms it with OK, keeping its preselected value.
        compose.onNodeWithText("Выбрать").performClick()
        waitFor("OK").performClick()
        field("Телефон").performTextInput("+7 915 000-11-22")
        compose.onNodeWithText("Далее").performScrollTo().performClick()
        // The next step loads data first; its controls are used only after the loading text is
        // gone.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Загрузка…")).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasText("Регион")).performTouchInput { click() }
        waitFor("Белгородская область").performClick()
        field("Индекс").performTextInput("308000")
        field("Нас. пункт").performTextInput("Белгород")
        field("Дом").performTextInput("12")
        compose.onNodeWithText("Далее").performScrollTo().performClick()
        waitFor("Отправить заявку")
        // The only toggleable node on the last step must be ticked; onNode fails if there were
        // more.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Отправить заявку").performScrollTo().performClick()
    }

    @Test
    fun aPasswordResetLinkSetsANewPassword() {
        val first = launch()
        waitFor("Войти")
        field("E-mail").performTextInput(IVAN)
        compose.onNodeWithText("Забыли пароль?").performClick()
        waitFor("Восстановление пароля")
        compose.onNodeWithText("Отправить ссылку").performClick()
        waitFor("ссылка для сброса пароля", substring = true)
        // The reset token is read from the mail the portal recorded; !! fails the test if none was
        // sent.
        val token = rule.portal.tokenFor(IVAN, Mail.RESET_PASSWORD)!!
        // The first activity is closed so the link opens a fresh one.
        first.close()
        launch("welberen://set-password?token=$token")
        waitFor("Новый пароль")
        field("Пароль").performTextInput("Novyi-parol-2025")
        field("Повторите пароль").performTextInput("Novyi-parol-2025")
        compose.onNodeWithText("Сохранить пароль").performClick()
        waitFor("Пароль установлен")
        // The new password is used right away on the sign-in screen the link flow ends on.
        signIn(IVAN, "Novyi-parol-2025")
        waitFor("Лента")
    }

    @Test
    fun anEmailConfirmationLinkIsConfirmedAtOnce() {
        SimpleGraphQl.init(rule.context)
        // Submits a registration request directly through Api, which makes the portal mail a
        // confirmation token to that address.
        Api.submitRegistrationRequest(
            "Орлова Анна", "1990-05-01", "69867393-9362-4a7e-abac-480aeb9a090a", "+7 915 000-11-22",
            "anna.orlova@example.com", "USER", true, "308000", "Белгород", null, "12", null, null,
        )
        val token = rule.portal.tokenFor("anna.orlova@example.com", Mail.CONFIRM_EMAIL)!!
        // The answer shows in a snackbar that hides itself: the clock is moved by hand to catch it.
        compose.mainClock.autoAdvance = false
        launch("welberen://confirm-email?token=$token")
        compose.waitUntil(15_000) {
            // Each poll advances one frame before looking for the message.
            compose.mainClock.advanceTimeByFrame()
            count("Email подтверждён") > 0
        }
        // A confirmed token is used up, so the portal no longer holds one for that address.
        assertNull(rule.portal.tokenFor("anna.orlova@example.com", Mail.CONFIRM_EMAIL))
    }
}
