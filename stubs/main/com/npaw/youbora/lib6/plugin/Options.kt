// Stand-in for the NPAW (Youbora) analytics SDK's Options, which is not served: it keeps the
// options the app sets, by name, and sends nothing.
package com.npaw.youbora.lib6.plugin

class Options {
    /**
     * Each setter only stores its value here under the option's name, a null among them. The SDK's
     * Options has getters for its options, but this one has none, so the set options can only be
     * read from this map.
     */
    val values = mutableMapOf<String, Any?>()

    fun setAccountCode(accountCode: String?) { values["accountCode"] = accountCode }
    fun setUserType(userType: String?) { values["userType"] = userType }
    fun setAutoDetectBackground(autoDetectBackground: Boolean) { values["autoDetectBackground"] = autoDetectBackground }
    fun setAppReleaseVersion(appReleaseVersion: String?) { values["appReleaseVersion"] = appReleaseVersion }
    fun setAppName(appName: String?) { values["appName"] = appName }
    fun setUsername(username: String?) { values["username"] = username }
    fun setUserAnonymousId(userAnonymousId: String?) { values["userAnonymousId"] = userAnonymousId }
    fun setContentTitle(contentTitle: String?) { values["contentTitle"] = contentTitle }
    fun setContentId(contentId: String?) { values["contentId"] = contentId }
    fun setContentBitrate(contentBitrate: Long?) { values["contentBitrate"] = contentBitrate }
    fun setContentChannel(contentChannel: String?) { values["contentChannel"] = contentChannel }
    fun setContentCustomDimension1(value: String?) { values["contentCustomDimension1"] = value }
    fun setContentCustomDimension2(value: String?) { values["contentCustomDimension2"] = value }
    fun setContentCustomDimension3(value: String?) { values["contentCustomDimension3"] = value }
}
