/*
 * Runs a Robolectric test in which a small Activity passes its onCreate and onResume to
 * HiveActivity, and then calls ActiveUser, IAPV4Impl and Push in turn, printing each answer.
 * Asynchronous answers come through callbacks that store into local variables, and await polls
 * those variables while it drives the main looper. The order of steps matters: the content
 * provider and Backend are set up first, the market's products are registered before
 * marketConnect, and the agreement page is clicked through before the ActiveUser results are
 * printed.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import com.daldavel.module.activeuser.ActiveUser
import com.daldavel.module.manager.ModuleManager
import com.daldavel.module.push.Push
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Backend
import stubs.backend.IapRoutes
import stubs.billing.ShadowBillingClientBuilder

/** A pretend game: it hosts the SDK in its Activity and calls a few public entry points. */
class ExampleGameActivity : Activity() {
    /**
     * super.onCreate runs first; HiveActivity then records this Activity as the recent one and
     * passes it to its listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HiveActivity.onCreate(this)
    }

    override fun onResume() {
        super.onResume()
        HiveActivity.onResume(this)
    }
}

/** Runs the pretend game under Robolectric against the stand-ins and prints what the SDK answers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBillingClientBuilder::class])
class ExampleGame {
    /**
     * Polls up to 1000 rounds. Each round runs the main looper's queued tasks, then returns get's
     * value if it is non-null, or else sleeps 10 ms. It gives up after about 10 seconds of
     * sleeping and returns null.
     */
    private fun <T> await(get: () -> T?): T? {
        repeat(1000) {
            // Runs the tasks queued on the main looper, so callbacks posted there can set the
            // values that get reads.
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    @Test
    fun run() {
        // Android creates the provider the manifest declares when the game starts.
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        // Started before the Activity exists, so every SDK call below happens with it running.
        Backend.start()
        // Registers the two product ids under market id 2, which is the value of GOOGLE_PLAYSTORE.
        IapRoutes.registerMarket(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE.value, listOf("gem_10", "gem_50"))
        // setup() creates, starts and resumes the Activity, so HiveActivity has a recent activity
        // before any SDK call below.
        val game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()

        // Each of these stays null until its notifier fires, which is what await waits for.
        var started: Int? = null
        var agreed: Int? = null
        val activeUser = ActiveUser(game)
        activeUser.setActiveUserNotifier { started = it }
        activeUser.setUserAgreeNotifier { agreed = it }
        activeUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER)
        // The first start shows the agreement page; the player reads it and closes it.
        val agreement = Robolectric.buildActivity(HiveUiActivity::class.java,
            await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }).setup()
        ((agreement.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as Button).performClick()
        // Takes the agreement Activity through the rest of its lifecycle, as a real close would.
        agreement.pause().stop().destroy()
        // Prints null if the notifier has not fired within await's limit.
        println("ActiveUser agreement page closed: user agree result ${await { agreed }}")
        println("ActiveUser.start: result ${await { started }}, DID ${ActiveUser.getDID()}")

        var markets: String? = null
        IAPV4Impl.marketConnect { result, list -> markets = "$result, markets $list" }
        println("IAPV4Impl.marketConnect: ${await { markets }}")

        var products: String? = null
        // The balance argument is ignored, and a null list prints as "products null".
        IAPV4Impl.getProductInfo { result, list, _ -> products = "$result, products ${list?.map { it.marketPid }}" }
        println("IAPV4Impl.getProductInfo: ${await { products }}")

        val push = Push.getInstance(game)
        push.start()
        push.setAgree(1, 0)
        // Prints whatever agreeNotice and agreeNight hold after setAgree(1, 0), so the output
        // shows how Push stored the two flags.
        println("Push.setAgree(1, 0): notice ${push.agreeNotice}, night ${push.agreeNight}")
    }
}
