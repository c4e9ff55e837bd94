package ru.welberen.mobile.ui.auth

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.RegistrationResult

/**
 * Reads each state's value once, at call time, so edits made while the request is suspended are
 * not sent. Only the invite code is normalized; the other fields go as typed, even when blank.
 */
private suspend fun submitRegistration(
    fullName: MutableState<String>,
    dateOfBirth: MutableState<String>,
    regionId: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    profileType: MutableState<String>,
    acceptedTerms: MutableState<Boolean>,
    index: MutableState<String>,
    locality: MutableState<String>,
    street: MutableState<String>,
    house: MutableState<String>,
    building: MutableState<String>,
    apartment: MutableState<String>,
    inviteCode: MutableState<String>,
): RegistrationResult = Api.submitRegistrationRequest(
    fullName.value,
    dateOfBirth.value,
    regionId.value,
    phone.value,
    email.value,
    profileType.value,
    acceptedTerms.value,
    index.value,
    locality.value,
    street.value,
    house.value,
    building.value,
    apartment.value,
    // A blank invite code is sent as null.
    inviteCode.value.ifBlank { null },
)
