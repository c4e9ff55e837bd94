/*
 * Passes the website creation request straight to Api.createGroupWebsite.
 */
package ru.welberen.mobile.ui.groups

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.GroupWebsite

suspend fun createWebsiteIo(groupId: String, subdomain: String): GroupWebsite =
    Api.createGroupWebsite(groupId, subdomain)
