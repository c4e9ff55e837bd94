/*
 * Holds the full detail record of one Tos as an immutable value. Counts, groupsCount and
 * isVerified are required, while descriptive, contact, registry and stats fields may be null.
 */
package ru.welberen.mobile.data

/**
 * As a data class, its equals and copy cover every constructor field, so records with the same id
 * differ if any count or nullable field differs.
 */
data class TosDetail(
    val id: String,
    val name: String,
    val slug: String,
    val description: String?,
    val publicDescription: String?,
    val region: String?,
    val district: String?,
    val population: Int?,
    val isVerified: Boolean,
    val logo: String?,
    val coverImage: String?,
    val contactInfo: String?,
    val municipalityName: String?,
    val groupsCount: Int,
    val stats: TosStats?,
    val managementTypeName: String?,
    val managementType: String?,
    val form: String?,
    val status: String?,
    val owner: String?,
    val createdAt: String?,
    val roomsCount: Int,
    val participantsCount: Int,
    val debtorsCount: Int,
    val participantActivity: Double?,
    val inn: String?,
    val ogrn: String?,
)
