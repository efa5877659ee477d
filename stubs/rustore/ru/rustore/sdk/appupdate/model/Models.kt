// Stand-in for RuStore In-App Updates' models (not served by any registry).
package ru.rustore.sdk.appupdate.model

/** updateAvailability: 1 no update, 2 update available. */
class AppUpdateInfo(val updateAvailability: Int)

/** installStatus: 1 downloaded, 2 downloading, 3 failed. */
class InstallState(val installStatus: Int)

class AppUpdateOptions private constructor() {
    class Builder {
        fun build() = AppUpdateOptions()
    }
}
