package app.torvador.gateway.update

import android.app.Activity
import android.content.Context
import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager
import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.appupdate.model.InstallState
import timber.log.Timber

/**
 * Обёртка над RuStore In-App Updates SDK.
 *
 * Поведение:
 * - Проверяем наличие обновления в RuStore.
 * - Если доступно — стартуем [RuStoreAppUpdateManager.startUpdateFlow] с опциями по умолчанию.
 * - Регистрируем [InstallStateUpdateListener]; когда пакет загружен, вызываем
 *   callback onReadyToInstall.
 *
 * Если RuStore SDK недоступен, исключения ловятся и тихо логируются.
 */
class AppUpdateController {

    companion object {
        private const val TAG = "AppUpdateController"
    }

    private var manager: RuStoreAppUpdateManager? = null
    private var listener: InstallStateUpdateListener? = null

    /**
     * Однократная проверка обновлений через RuStore.
     * Если обновление доступно, стартует flow скачивания/установки.
     *
     * @param onReadyToInstall вызывается, когда пакет скачан и нужно показать
     *                         пользователю кнопку "Установить сейчас".
     */
    fun checkForUpdate(context: Context, onReadyToInstall: () -> Unit) {
        // Creation is wrapped so that a missing or failing RuStore SDK ends the check with a debug
        // log instead of throwing to the caller.
        val managerResult = runCatching { RuStoreAppUpdateManagerFactory.create(context) }
        managerResult.onFailure {
            Timber.tag(TAG).d(it, "RuStore SDK недоступен — обновление через магазин пропущено")
            // This is a non-local return from the inline onFailure, so it leaves checkForUpdate
            // and keeps the previous manager and listener.
            return
        }

        // This cannot throw, because the failure case has already returned above.
        val localManager = managerResult.getOrThrow()
        // The manager is kept so that completeUpdate and release act on the same instance; each
        // call replaces it, after unregistering the listener of the check before.
        release()
        manager = localManager

        localManager.getAppUpdateInfo()
            .addOnSuccessListener { info ->
                // 2 — обновление доступно
                if (info.updateAvailability != 2) {
                    Timber.tag(TAG).d("Обновление в RuStore не требуется (availability=${info.updateAvailability})")
                    return@addOnSuccessListener
                }

                InstallStateUpdateListener { state: InstallState ->
                    when (state.installStatus) {
                        // 1 — пакет загружен
                        1 -> {
                            Timber.tag(TAG).i("Обновление RuStore загружено, готово к установке")
                            onReadyToInstall()
                        }

                        // 3 — ошибка загрузки
                        3 -> Timber.tag(TAG).w("Загрузка обновления RuStore не удалась")

                        else -> Unit
                    }
                }.also {
                    // The listener is stored so that release can unregister this exact instance.
                    listener = it
                    localManager.registerListener(it)
                }

                val options = AppUpdateOptions.Builder().build()
                localManager.startUpdateFlow(info, options)
                    .addOnSuccessListener { resultCode ->
                        if (resultCode == Activity.RESULT_CANCELED) {
                            Timber.tag(TAG).d("Пользователь отказался от обновления через RuStore")
                        }
                    }
                    .addOnFailureListener {
                        Timber.tag(TAG).w(it, "startUpdateFlow (RuStore) завершился ошибкой")
                    }
            }
            .addOnFailureListener {
                // Типичный случай: приложение установлено не из магазина.
                Timber.tag(TAG).d(it, "getAppUpdateInfo (RuStore) недоступно — вероятно, установлено не из магазина")
            }
    }

    /**
     * Завершает установку, когда пакет уже скачан.
     */
    fun completeUpdate() {
        // Without a prior successful create, this does nothing.
        val localManager = manager ?: return
        localManager.completeUpdate(AppUpdateOptions.Builder().build())
    }

    /**
     * Unregisters the install listener and clears both fields; a repeat call only finds them null.
     */
    fun release() {
        val localManager = manager
        val localListener = listener
        if (localManager != null && localListener != null) {
            // An unregister failure is ignored so that the fields below are still cleared.
            runCatching { localManager.unregisterListener(localListener) }
        }
        listener = null
        manager = null
    }
}
