/*
 * Tests the query side of CloudConfig. create turns EntityService into an object whose methods
 * read rows of table entity from a loaded config, filtered by a country taken from the
 * @CountryCode argument, then the CloudConfig region code, then device properties. It also covers
 * the Observable type on its own: synchronous delivery, subscribeOn/observeOn threads, map,
 * dispose, clear and one-shot subscribers. The last test expects bad method signatures to be
 * refused, and an unreadable config file to give an empty result plus a log entry.
 */
package com.heytap.nearx.cloudconfig

import android.os.Looper
import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.api.ConfigPathResolver
import com.heytap.nearx.cloudconfig.datasource.ConfigDirectory
import com.heytap.nearx.cloudconfig.observable.CallbackSubscriber
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.heytap.nearx.cloudconfig.observable.Subscribable
import com.heytap.nearx.cloudconfig.proxy.CountryCodeHandler
import com.heytap.nearx.cloudconfig.proxy.ServiceMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Its fields match the country and name columns of the table built in service(), so each row fills
 * one Entity.
 */
class Entity {
    var country: String = ""
    var name: String = ""
}

/**
 * The return types cover a list, a nullable single row and an Observable; the List<*> parameter of
 * wildcard is expected to be refused.
 */
internal interface EntityService {
    fun byCountry(@CountryCode("country") code: String?): List<Entity>
    fun first(@CountryCode("country") code: String?): Entity?
    fun observe(@CountryCode("country") code: String?): Observable<List<Entity>>
    fun wildcard(@CountryCode("country") code: List<*>): List<Entity>
}

@RunWith(RobolectricTestRunner::class)
class CloudConfigQueryTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Loads config "code" version 1 with rows CN/a, CN/b and US/c, then binds the service to the
     * given code; any other code has no loaded file.
     */
    private fun service(regionCode: String = "", code: String = "code"): EntityService {
        val cloudConfig = CloudConfig(context, ConfigFiles.publicKey, regionCode = regionCode)
        val rows = listOf("CN" to "a", "CN" to "b", "US" to "c").map { mapOf("country" to it.first, "name" to it.second) }
        val content = ConfigFiles.gzip(ConfigFiles.database(context.cacheDir, rows))
        cloudConfig.loadConfig(ConfigFiles.configFile("code", 1, content).inputStream())
        return cloudConfig.create(EntityService::class.java, code)
    }

    private fun names(list: List<Entity>?) = list?.map { it.name }

    @Test
    fun queriesRowsOfTheArgumentsCountry() {
        val service = service()
        // The test expects "oc" to select the two CN rows and lower-case "us" the US row.
        assertEquals(listOf("a", "b"), names(service.byCountry("oc")))
        assertEquals("c", service.first("us")?.name)
        assertNull(service.first("fr"))
        // A code with no loaded config gives an empty list rather than an error.
        assertEquals(emptyList<Entity>(), service("", "other").byCountry("CN"))
    }

    @Test
    fun missingArgumentFallsBackToRegionCodeThenDevice() {
        // A null argument falls back to the CloudConfig's region code "us".
        assertEquals(listOf("c"), names(service("us").byCountry(null)))
        // With an empty argument and an empty region code, the overridden user region property
        // decides.
        ShadowSystemProperties.override(RegionCode.userRegionCode(), "cn")
        assertEquals(listOf("a", "b"), names(service().byCountry("")))
    }

    @Test
    fun detectsCountryInOrder() {
        val keys = listOf(RegionCode.userRegionCode(), RegionCode.trackRegionCode(), "ro.vendor.oplus.regionmark")
        // Each property gets a distinct value R0, R1, R2; clearing them one at a time shows that
        // the earliest non-empty one wins, and "US" is used when all are empty.
        keys.forEachIndexed { index, key -> ShadowSystemProperties.override(key, "R$index") }
        for (index in keys.indices) {
            assertEquals("R$index", CountryCodeHandler.detectCountryCode(context, null))
            ShadowSystemProperties.override(keys[index], "")
        }
        assertEquals("US", CountryCodeHandler.detectCountryCode(context, null))
    }

    @Test
    fun observableDeliversRowsOnItsSchedulers() {
        val received = LinkedBlockingQueue<Pair<List<String>?, Boolean>>()
        // Without schedulers, rows are delivered synchronously on the test's main-looper thread,
        // so poll() without a timeout already finds them.
        service().observe("cn").subscribe { received += names(it) to (Looper.myLooper() == Looper.getMainLooper()) }
        assertEquals(listOf("a", "b") to true, received.poll())

        service().observe("us").subscribeOn(Scheduler.io()).subscribe { received += names(it) to (Looper.myLooper() == Looper.getMainLooper()) }
        // subscribeOn(io) delivers on another thread, so the test waits up to 5 seconds.
        assertEquals(listOf("c") to false, received.poll(5, TimeUnit.SECONDS))

        service().observe("us").subscribeOn(Scheduler.io()).observeOn(Scheduler.main())
                .subscribe { received += names(it) to (Looper.myLooper() == Looper.getMainLooper()) }
        var delivered: Pair<List<String>?, Boolean>? = null
        // observeOn(main) posts to the main looper, which only runs posted work when idled; idling
        // and polling up to 50 times at 100 ms bounds the wait at about 5 seconds.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            delivered = received.poll(100, TimeUnit.MILLISECONDS) ?: continue
            break
        }
        assertEquals(listOf("c") to true, delivered)
    }

    @Test
    fun observableMapsDisposesAndNotifiesErrors() {
        var unsubscribed = 0
        // The source never emits by itself, and its unsubscribe action counts how often it runs.
        val source = Observable.create(object : Subscribable<Int> {
            override fun subscribe(subscriber: (Int) -> Unit) {}
        }) { unsubscribed++ }
        val values = mutableListOf<Any?>()
        val errors = mutableListOf<Throwable>()
        // map turns 1 into null and 2 into "v2"; the expected [1, "v2", 2] shows the null is not
        // delivered and the mapped subscriber, registered first, receives before the direct one.
        source.map { if (it > 1) "v$it" else null }.subscribe({ values += it }, { errors += it })
        val disposable = source.subscribe({ values += it }, { errors += it })
        source.notifyNext(1)
        source.notifyNext(2)
        source.notifyError(IllegalStateException())
        assertEquals(listOf<Any?>(1, "v2", 2), values)
        // The error reaches both subscribers.
        assertEquals(2, errors.size)

        disposable.dispose()
        // Disposing one subscription does not run the unsubscribe action; clear runs it once,
        // after which notifyNext gives false.
        assertEquals(0, unsubscribed)
        source.clear()
        assertEquals(1, unsubscribed)
        assertFalse(source.notifyNext(3))
    }

    @Test
    fun oneShotSubscriberAndSingleSubscribeOn() {
        val source = Observable.create(object : Subscribable<Int> {
            override fun subscribe(subscriber: (Int) -> Unit) {}
        }, null)
        val values = mutableListOf<Int>()
        source.subscribeInternal(CallbackSubscriber({ values += it }, null), emitOnSubscribe = true)
        // With emitOnSubscribe, the one-shot subscriber receives 1 even though notifyNext reports
        // false, and 2 reaches no one.
        assertFalse(source.notifyNext(1))
        source.notifyNext(2)
        assertEquals(listOf(1), values)

        source.subscribeOn(Scheduler.io())
        // A second subscribeOn on the same Observable is expected to throw
        // IllegalArgumentException.
        assertTrue(runCatching { source.subscribeOn(Scheduler.io()) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun refusesBadSignaturesAndSurvivesBrokenConfig() {
        val error = runCatching { service().wildcard(emptyList<Any>()) }.exceptionOrNull()
        // The message is expected to name the method and "#1".
        assertTrue(error is IllegalArgumentException && "wildcard" in error.message!! && "#1" in error.message!!)
        val cloudConfig = CloudConfig(context, ConfigFiles.publicKey)
        // A raw Observable with no type arguments cannot be adapted and throws
        // IllegalStateException.
        val raw = runCatching { ServiceMethod.callAdapterFactory.createCallAdapter(Observable::class.java, emptyArray(), cloudConfig) }
        assertTrue(raw.exceptionOrNull() is IllegalStateException)

        // A text file at the path resolved for "broken" version 1 stands where a database is
        // expected.
        val broken = File(ConfigPathResolver.resolvePath(ConfigDirectory(context), "broken", 1))
        broken.parentFile!!.mkdirs()
        broken.writeText("not a database")
        assertEquals(emptyList<Entity>(), cloudConfig.create(EntityService::class.java, "broken").byCountry("CN"))
        // The failed query is expected to be logged under the tag Query[broken].
        assertTrue(ShadowLog.getLogsForTag("Query[broken]").isNotEmpty())
    }
}
