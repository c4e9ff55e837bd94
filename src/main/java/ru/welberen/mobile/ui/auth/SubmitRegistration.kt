package ru.welberen.mobile.ui.auth

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.RegistrationResult

/**
 * Takes the values as they are at call time, so edits made while the request is suspended are
 * not sent. Only the invite code is normalized; the other fields go as typed, even when blank.
 */
internal suspend fun submitRegistration(
    fullName: String,
    dateOfBirth: String,
    regionId: String,
    phone: String,
    email: String,
    profileType: String,
    acceptedTerms: Boolean,
    index: String,
    locality: String,
    street: String,
    house: String,
    building: String,
    apartment: String,
    inviteCode: String,
): RegistrationResult = Api.submitRegistrationRequest(
    fullName,
    dateOfBirth,
    regionId,
    phone,
    email,
    profileType,
    acceptedTerms,
    index,
    locality,
    street,
    house,
    building,
    apartment,
    // A blank invite code is sent as null.
    inviteCode.ifBlank { null },
)
