/*
 * Exercises Push against a stub Backend under Robolectric. setUp resets the backend and clears
 * every local push, the DID and the stored push settings, so each test starts with no alarms and
 * default settings. The tests cover stored settings, the agreement sent with the token, a refused
 * device, a token arriving through PushMessagingService, remote message delivery, reporting of
 * notification opens, and local pushes fired through AlarmManager, with shadows of AlarmManager
 * and NotificationManager standing in for the system.
 */
package com.daldavel.module.push

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.Push as HivePush
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.awaitOnMainLooper
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.push.PushMessagingService
import com.galvivo.push.PushNetwork
import com.google.firebase.messaging.RemoteMessage
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import stubs.backend.PushRoutes

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val push = Push.getInstance(app)
    /**
     * A getter, so each use takes a fresh shadow of the AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        Backend.start()
        Backend.reset()
        // Clears alarms left by earlier tests, so counts such as the three in
        // unregisterCancelsOneOrAll start from zero.
        PushImpl.unregisterAllLocalPush()
        AuthV4Impl.accountV4.setDid(null)
        // Setting null clears each stored push value, including the agreement and the sender IDs.
        listOf(PushKeys.USE_PUSH, PushKeys.REGID_FCM, PushKeys.IS_AGREE_NOTICE, PushKeys.IS_AGREE_NIGHT, PushKeys.SENDER_IDS,
            PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, PushKeys.IS_REMOTE_ENABLED_ON_RUNNING)
            .forEach { Property.INSTANCE.setValue(it, null) }
    }

    private fun <T> await(get: () -> T?): T = awaitOnMainLooper(500, get)

    @Test
    fun settingsPersistAndOnlyOneIsOn() {
        push.setPush(Push.USER_TRUE)
        push.setSound(0)
        push.setVib(1)
        push.setOperationLocalPushOnRunning(false)
        push.setOperationGCMPushOnRunning(true)
        // USER_TRUE is expected to read back as 3, with sound 0 and vib 1 as set.
        assertEquals(listOf(3, 0, 1), listOf(push.push, push.sound, push.vib))
        assertFalse(push.operationLocalPushOnRunning)
        assertTrue(push.operationRemotePushOnRunning)

        push.registerLocalpush(JSONObject().put("noticeID", 1))
        push.setPush(Push.PUSH_FALSE)
        push.registerLocalpush(1, "t", "m", "", "0", "", "", "", 10L)
        // Neither the JSON registration with only noticeID nor the call after PUSH_FALSE may leave
        // an alarm scheduled.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun agreementIsStoredAndRegisteredWithTheServer() {
        Property.INSTANCE.setValue(AuthKeys.DID, "did-7")
        // With no REGID_FCM stored, tokens returns false; this is checked before the id is set
        // below.
        assertFalse(PushNetwork.tokens(null, null, PushImpl.RemotePushType.FCM, "no regId") {})

        Property.INSTANCE.setValue(PushKeys.REGID_FCM, "reg-7")
        // Stores notice 1 and night 0, and sends them with the stored registration id to the token
        // route.
        push.setAgree(1, 0)
        assertEquals(1, push.agreeNotice)
        assertEquals(0, push.agreeNight)
        assertEquals("reg-7", push.registrationId)

        // The token upload runs asynchronously, so this waits until the route holds a token for
        // did-7.
        val token = await { PushRoutes.token("did-7") }
        assertEquals("reg-7", token.getString("token"))
        assertEquals(1, token.getJSONObject("agreement").getInt("notice"))
        assertEquals(0, token.getJSONObject("agreement").getInt("night"))

        // With the device refused by the push route, setRemotePush reports
        // AuthServerResponseNotSuccessful to its listener.
        PushRoutes.registerRefusedDevice("did-7")
        var result: ResultAPI? = null
        PushImpl.setRemotePush(HivePush.RemotePush(true, true), object : HivePush.RemotePushListener {
            override fun onPushToken(resultAPI: ResultAPI, push: HivePush.RemotePush?) { result = resultAPI }
        })
        assertEquals(ResultAPI.Code.AuthServerResponseNotSuccessful, await { result }.code)
    }

    @Test
    fun remotePushTokenMessageAndOpenReachTheServerAndTheGame() {
        Property.INSTANCE.setValue(AuthKeys.DID, "did-9")
        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, "true")
        PushRoutes.registerSenderIds(ConfigurationImpl.appId, listOf("sender-9"))
        val game = ComponentName(app, Activity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(game)
        shadowOf(app.packageManager).addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val received = ArrayList<String>()
        push.start()
        push.registerCallbackHandler(object : PushCallback {
            override fun onReceivedGCMPush(pushType: Int, pushId: Int) { received.add("remote $pushType $pushId") }
            override fun onReceivedLocalPush(pushType: Int, pushId: Int) { received.add("local $pushType $pushId") }
        })

        val service = Robolectric.buildService(PushMessagingService::class.java).create().get()
        // The new token is stored as registrationId and uploaded with the sender ID registered
        // above and a notice agreement of "1".
        service.onNewToken("fcm-9")
        val token = await { PushRoutes.token("did-9") }
        assertEquals(listOf("fcm-9", "fcm-9", "sender-9", "1"), listOf(push.registrationId, token.getString("token"),
            token.getJSONArray("senderIds").getString(0), token.getJSONObject("agreement").getString("notice")))

        // noticeID 9 and type 1 are expected to reach onReceivedGCMPush as type 1, id 9, and to
        // become notification id 9.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("noticeID", "9"); putString("type", "1"); putString("title", "News")
            putString("open", JSONObject().put("pushId", 9).toString())
        }))
        assertEquals(listOf("remote 1 9"), received)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(9)
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE))

        // Resumes an activity built from the notification's content intent, which reports an open
        // with pushId 9 to the server.
        HiveActivity.onResume(Robolectric.buildActivity(Activity::class.java, shadowOf(shown.contentIntent).savedIntent).setup().get())
        assertEquals(9, await { PushRoutes.opens().firstOrNull() }.getInt("pushId"))
    }

    @Test
    fun localPushFiresThroughTheAlarmAndReachesTheCallback() {
        val received = ArrayList<String>()
        push.start()
        push.registerCallbackHandler(object : PushCallback {
            override fun onReceivedGCMPush(pushType: Int, pushId: Int) { received.add("remote $pushType $pushId") }
            override fun onReceivedLocalPush(pushType: Int, pushId: Int) { received.add("local $pushType $pushId") }
        })
        // An after of 60 is expected to schedule one alarm about 60 000 ms ahead, within 5 s.
        push.registerLocalpush(JSONObject().put("noticeID", 7).put("title", "Hi").put("msg", "Come back").put("type", "2").put("after", 60))

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(60_000.0, (alarm.triggerAtMs - System.currentTimeMillis()).toDouble(), 5_000.0)
        alarms.fireAlarm(alarm)
        // Runs whatever the fired alarm posted to the main looper before the callbacks are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("local 2 7"), received)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TITLE))

        // With local pushes turned off while running and an activity resumed, id 8 still reaches
        // the callback, but no notification is shown.
        push.setOperationLocalPushOnRunning(false)
        HiveActivity.onResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        push.registerLocalpush(JSONObject().put("noticeID", 8).put("title", "Hi").put("type", "2").put("after", 60))
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("local 2 7", "local 2 8"), received)
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(8))
    }

    @Test
    fun unregisterCancelsOneOrAll() {
        // Three ids give three alarms; unregistering id 2 removes exactly one, and unregister-all
        // removes the rest.
        for (id in 1..3) push.registerLocalpush(id, "t$id", "m", "", "0", "", "", "", 100L)
        assertEquals(3, alarms.scheduledAlarms.size)
        push.unRegisterLocalpush(2)
        assertEquals(2, alarms.scheduledAlarms.size)
        push.unRegisterAllLocalpush()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
