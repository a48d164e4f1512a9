/*
 * Holds one settings object per Context, obtained through on(ctx), with user and vehicle ids,
 * feature flags, timeouts, retry tuning values and map service URLs. updateFromJSON applies a
 * server-sent JSON object key by key and drops values that fail to parse or fall out of range.
 * Setting the watchdog interval binds WatchdogService to stop or restart it and stores the value
 * in SharedPreferences, and initWatchdogIntervalFromPrefs restores it at startup. The tile and
 * routing URLs arrive through two SingleSubjects, and the init block merges them into
 * osmServiceURLs, publishing the pair on osmServiceData once both are present.
 */
package com.torvirex.taximan

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.IBinder
import androidx.lifecycle.MutableLiveData
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.util.Collections
import org.json.JSONObject

/**
 * The constructor is private, so instances are created only by on(), which returns the same object
 * for the same Context.
 */
class SettingsRegistry private constructor(context: Context) {
    val context: Context = context
    var userId: Long = 0
    var vehicleId: Long = 0
    var extendedDashboardFeatures: Boolean = false
    var multimessageSyncFeatures: Boolean = false
    /**
     * The getter returns DEFAULT_WD_INTERVAL (1000) while nothing has been assigned, so readers
     * never see null.
     */
    var watchdogInterval: Long? = null
        get() {
            return if (field == null) DEFAULT_WD_INTERVAL else field
        }
        set(wi: Long?) {
            // Assigning null is ignored completely: the service is not touched and nothing is
            // stored.
            if (wi == null) return

            //обновим сервис сторожа только если интервал изменился
            if (field != wi) {
                // -1 stops the watchdog. Any other value, including 0, restarts it.
                if (wi == -1L) {
                    // With BIND_AUTO_CREATE the service is created if it is not running. stop() or
                    // restart() runs later in onServiceConnected, after this setter has already
                    // stored the new value.
                    this.context.bindService(
                        Intent(Application.getInstance(), WatchdogService::class.java),
                        object : ServiceConnection {
                            // The cast requires WatchdogService's onBind to return its
                            // LocalBinder.
                            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                                (service as WatchdogService.LocalBinder).getService().stop()
                            }

                            override fun onServiceDisconnected(name: ComponentName?) {
                            }
                        },
                        Context.BIND_AUTO_CREATE
                    )
                } else {
                    this.context.bindService(
                        Intent(Application.getInstance(), WatchdogService::class.java),
                        object : ServiceConnection {
                            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                                (service as WatchdogService.LocalBinder).getService().restart()
                            }

                            override fun onServiceDisconnected(name: ComponentName?) {
                            }
                        },
                        Context.BIND_AUTO_CREATE
                    )
                }
            }
            // The value is stored and persisted even when it is unchanged. Only the service call
            // depends on the change check.
            field = wi

            //сохраним настройку в настройках приложения, чтобы она использовалась при следующем запуске
            val prefs: SharedPreferences =
                this.context.getSharedPreferences(context.getPackageName() + "_prefs", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = prefs.edit()
            editor.putLong("WatchdogInterval", wi)
            // commit() writes synchronously on the calling thread.
            editor.commit()
        }
    var videochatChannelName: String = ""
    var mapImplementation: MapImplementation = MapImplementation.GOOGLEMAPS

    /**
     * URL адреса tileserver'а. Его публикуем для тех, кому этот адрес
     * требуется. Те подпишутся на этот объект, а мы в onSuccess засунем его в их onNext().
     * При создании объекта-синглтона делаем операции на потоке io() и сразу подписываеся, чтобы URL
     * сохранить в локальной переменной
     */
    lateinit var osmTileProviderURL1: String
    /**
     * A SingleSubject keeps only its first value. A later onSuccess from another updateFromJSON
     * call is ignored, so each URL can be set once per registry.
     */
    val osmTileProviderURL: SingleSubject<String> = SingleSubject.create()
    val osmRoutingURL: SingleSubject<String> = SingleSubject.create()

    /**
     * Сюда помещаем последние данные по URL сервисам OSM.
     */
    val osmServiceData: SingleSubject<Array<String>> = SingleSubject.create<Array<String>>()

    /**
     * Здесь пока пусто, все адреса заполняем по мере их поступления. Таким образом, мы
     * имеем возможность, не ждя когда все адреса придут, но все же их иметь одним массивом.
     * Порядок заполнения такой:
     * - 0: тайл провайдер
     * - 1: роутинг
     * Проверяем: если строка по данному адресу не пуста, то скидываем значение в osmServiceData
     * Смотри, как выполнены инициализаторы каждого из SingleSubject
     */
    val osmServiceURLs: Array<String> = arrayOf<String>("", "")

    var popupNewOrderFromBackground: Boolean = true
    var carNumber = ""
    /**
     * Has no value until updateFromJSON posts a SearchMethod, so observers receive nothing before
     * then.
     */
    var searchMethod: MutableLiveData<Int> = MutableLiveData()
    val mapZoomLevelData: MutableLiveData<Double> = MutableLiveData(16.5)
    var appTitle: String = ""

    var locationAccuracy: Float = ForegroundService.DESIRED_ACCURACY

    //раз во сколько попыток поиска заказов вызываем оповещение о проблемзах с геолокацией
    var locWarn: Int = 3

    /**
     * Сохраним здесь интервал времени, после которого, если нет обновления локации, ее нужно
     * считать устаревшей.
     * Значение берем в секундах
     */
    var staleLocationUpdateTimeout: Int = 180

    /**
     * Время ожидания при мгновенном (не широковещательном) предложении заказа.
     */
    var orderTimeoutInterval: Int? = BuildConfig.MAIN_TIMER_TIMEOUT

    /**
     * Таймаут соединения по HTTP, в миллисекундах
     */
    var httpConnectionTimeout: Int = 5000

    /**
     * Таймаут ожидания ответа по HTTP, когда соединение уже установлено, в миллисекундах
     */
    var httpReadTimeout: Int = 10000

    /**
     * updateFromJSON replaces these five values only when the parsed number is above zero, so 0 or
     * negative server values keep the defaults.
     */
    var ebInitialIntervalMillis = 1000
    var ebMaxIntervalMillis = 10000
    var ebMultiplier = 1.5
    var ebRandomizationFactor = 0.5
    var ebMaxElapsedTimeMillis = 60000



    /**
     * Empty means no configuration. It is replaced only by a five-element result of
     * MinutesToArriveConfig.parse.
     */
    var minutesToArriveConfig: IntArray = IntArray(0)

    /**
     * Время в милисекундах, после которого станет видимой кнопка "отмены заказа" при состоянии
     * принятия пассажира.
     */
    var inRqCancelBtnVisibleTimeout: Int? = BuildConfig.INRQ_CANCEL_BUTTON_VISIBLE_TIMEOUT

    /**
     * A null argument changes nothing. Each key is handled on its own, and values are read with
     * getString, so a JSON number like 300 arrives as "300" and parses the same as the string
     * "300".
     */
    fun updateFromJSON(settings: JSONObject?) {
        if (settings != null) {
            if (settings.has("WatchdogInterval")) {
                try {
                    // A value like "1.5" throws and the interval stays unchanged.
                    val interval: Long =
                        settings.getString("WatchdogInterval").toLong()

                    // Assigning through the property runs the setter, so a changed interval also
                    // restarts or stops the watchdog and is saved to preferences.
                    watchdogInterval = interval
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            if (settings.has("LocWarn")) {
                try {
                    locWarn =
                        settings.getString("LocWarn").toInt()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            if (settings.has("SearchMethod")) {
                try {
                    // postValue delivers on the main thread later, so searchMethod.value may still
                    // show the old number right after this call.
                    searchMethod.postValue(
                        settings.getString("SearchMethod").toInt()
                    )
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            if (settings.has("TileProviderURL")) {
                // Only the first TileProviderURL received by this instance takes effect.
                this.osmTileProviderURL.onSuccess(settings.getString("TileProviderURL"))
            }
            if (settings.has("RoutingURL")) {
                this.osmRoutingURL.onSuccess(settings.getString("RoutingURL"))
            }
            if (settings.has("OrderTimeoutInterval")) {
                try {
                    val interval: Int = settings.getString("OrderTimeoutInterval").toInt()
                    //нулевое или отрицательное значение не применяем
                    if (interval > 0) {
                        orderTimeoutInterval = interval
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            if (settings.has("MultimessageSync")) {
                try {
                    val multimessageSync: Int = settings.getString("MultimessageSync").toInt()
                    // Only exactly 1 turns the feature on. For example "2" or "0" both give false.
                    this.multimessageSyncFeatures = (1 == multimessageSync)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            if (settings.has("VCChannelName")) {
                this.videochatChannelName = settings.getString("VCChannelName")
            }
            // Unlike the eb* values, the HTTP timeouts have no range check, so "0" or "-1" is
            // stored as is.
            if (settings.has("HTTPConnectionTimeout")) {
                try {
                    val value: Int = settings.getString("HTTPConnectionTimeout").toInt()
                    httpConnectionTimeout = value
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            if (settings.has("HTTPReadTimeout")) {
                try {
                    val value: Int = settings.getString("HTTPReadTimeout").toInt()
                    httpReadTimeout = value
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            if (settings.has("EBInitialIntervalMillis")) {
                try {
                    val value: Int = settings.getString("EBInitialIntervalMillis").toInt()
                    if (value > 0) ebInitialIntervalMillis = value
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            if (settings.has("EBMultiplier")) {
                try {
                    val value: Double = settings.getString("EBMultiplier").toDouble()
                    if (value > 0.0) ebMultiplier = value
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            if (settings.has("EBMaxIntervalMillis")) {
                try {
                    val value: Int = settings.getString("EBMaxIntervalMillis").toInt()
                    if (value > 0) ebMaxIntervalMillis = value
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            if (settings.has("EBMaxElapsedTimeMillis")) {
                try {
                    val value: Int = settings.getString("EBMaxElapsedTimeMillis").toInt()
                    if (value > 0) ebMaxElapsedTimeMillis = value
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            if (settings.has("EBRandomizationFactor")) {
                try {
                    val value: Double = settings.getString("EBRandomizationFactor").toDouble()
                    if (value > 0.0) ebRandomizationFactor = value
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }


            // An empty string, a parse failure or a wrong count all clear the setting. For example
            // a value that parses to four numbers leaves minutesToArriveConfig as an empty array.
            if (settings.has("MinutesToArrive")) {
                val v: String = settings.getString("MinutesToArrive")

                if (v.length > 0) {
                    val parsed: IntArray? = MinutesToArriveConfig.parse(v)
                    if (parsed != null && parsed.size == 5) {
                        minutesToArriveConfig = parsed
                    } else {
                        minutesToArriveConfig = IntArray(0)
                    }
                } else {
                    minutesToArriveConfig = IntArray(0)
                }
            }

            if (settings.has("InRqCxlTimeout")) {
                val tmo: String = settings.getString("InRqCxlTimeout")
                // A non-numeric value keeps the current timeout.
                inRqCancelBtnVisibleTimeout = tmo.toIntOrNull() ?: inRqCancelBtnVisibleTimeout

                //значение меньше 10 секунд заменяем значением по умолчанию
                if (inRqCancelBtnVisibleTimeout!! < 10000) inRqCancelBtnVisibleTimeout =
                    BuildConfig.INRQ_CANCEL_BUTTON_VISIBLE_TIMEOUT
            }

            if (settings.has("BrandingURL")) {
                val bu: String = settings.getString("BrandingURL")
                // The URL is posted only when it differs from the current value, which avoids
                // notifying observers again for the same URL. brandingURL lives in the companion,
                // so it is shared by every registry.
                if ((brandingURL.value == null) || (brandingURL.value!! != bu)) brandingURL.postValue(bu)
            }
        }
    }

    /**
     * Подгружаем сохраненное значение интервала сторожа и выполняем присвоение. Тогда установка
     * тоже произойдет.
     */
    fun initWatchdogIntervalFromPrefs() {
        val prefs: SharedPreferences =
            this.context.getSharedPreferences(context.getPackageName() + "_prefs", Context.MODE_PRIVATE)
        prefs.getBoolean("LoggedIn", false)
        prefs.getBoolean("InService", true)
        // When nothing was saved, the default 1000 is used. Assigning through the setter on a
        // fresh instance always binds the service, so a stored -1 stops the watchdog and any other
        // value restarts it.
        val wi: Long = prefs.getLong("WatchdogInterval", DEFAULT_WD_INTERVAL)
        this.watchdogInterval = wi
    }


    enum class MapImplementation {
        GOOGLEMAPS,
        OSM
    }

    companion object {
        val DEFAULT_WD_INTERVAL: Long = 1000

        /**
         * Registries are keyed by the Context object itself. An Activity and the Application
         * therefore get separate registries with independent settings.
         */
        fun on(ctx: Context): SettingsRegistry {
            // Locking the map makes the lookup and insert one step, so two threads asking for the
            // same Context cannot create two registries.
            synchronized(instancesByContext) {
                var instance = instancesByContext.get(ctx)

                if (instance == null) {
                    instance = SettingsRegistry(ctx)
                    instancesByContext[ctx] = instance
                }

                return instance
            }
        }

        private val instancesByContext: MutableMap<Context, SettingsRegistry> =
            Collections.synchronizedMap<Context, SettingsRegistry>(HashMap<Context, SettingsRegistry>())

        /**
         * Lives in the companion, so one branding URL holder is shared across all Contexts.
         */
        var brandingURL: MutableLiveData<String> = MutableLiveData()

    }

    /**
     * Subscriptions are made on the io scheduler. A SingleSubject replays its value to late
     * subscribers, so a URL delivered before the subscription is in place still reaches these
     * callbacks.
     */
    init {
        this.osmTileProviderURL.subscribeOn(Schedulers.io())
            .subscribe(Consumer { t: String ->
                this.osmTileProviderURL1 = t
                // Whichever URL arrives second publishes the pair. For example, the tile URL
                // arrives first while slot 1 is empty, so nothing is emitted, and then the routing
                // URL fills slot 1 and finds slot 0 set, so osmServiceData emits.
                this.osmServiceURLs[0] = t
                // The emitted value is osmServiceURLs itself, so receivers hold a reference to
                // this array.
                if (this.osmServiceURLs[1].length > 0) this.osmServiceData.onSuccess(
                    osmServiceURLs
                )
            })
        this.osmRoutingURL.subscribeOn(Schedulers.io())
            .subscribe(Consumer { t: String ->
                this.osmServiceURLs[1] = t
                // This mirrors the check in the tile subscription. Because osmServiceData is a
                // SingleSubject, only its first emission is kept.
                if (this.osmServiceURLs[0].length > 0) this.osmServiceData.onSuccess(
                    osmServiceURLs
                )
            })
    }
}
