package cz.pelvimex.hrs.app.data

/** Latest published build of the app (`/portal/app-version`). */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
