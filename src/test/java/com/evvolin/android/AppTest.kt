package com.evvolin.android

import android.view.View
import android.widget.EditText
import com.evvolin.stub.ApiServer
import com.evvolin.stub.Host
import com.evvolin.stub.ShadowVpnBuilder
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app as it starts, against the API stand-in; a tall screen lays out every card. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], qualifiers = "w411dp-h3000dp")
abstract class AppTest {
    protected val app = RuntimeEnvironment.getApplication() as EvvolinApplication
    protected val server = ApiServer(app.getString(R.string.enlink_key))
    protected val host = Host(app)
    protected val controller = Robolectric.buildActivity(MainActivity::class.java)
    protected val activity: MainActivity get() = controller.get()
    protected val state get() = activity.model.state.value

    @After
    fun closeServer() = server.close()

    protected fun start(): MainActivity = controller.setup().get().also { host.until { !state.initializing } }

    protected fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** Starts the app on the stand-in's config and signs in. */
    protected fun signedIn(email: String = ApiServer.USER, password: String = ApiServer.PASSWORD): MainActivity {
        start()
        host.applySource(activity, "${server.origin}/s.json")
        signIn(email, password)
        return activity
    }

    protected fun signIn(email: String, password: String = ApiServer.PASSWORD) {
        activity.findViewById<EditText>(R.id.main_email).setText(email)
        activity.findViewById<EditText>(R.id.main_password).setText(password)
        click(R.id.main_login)
        host.until { !state.busy }
    }
}
