package ru.welberen.mobile

/** The session is over: no stored token, or the server refused to refresh it. */
class AuthExpiredException(message: String = "Сессия истекла. Войдите снова.") : Exception(message)
