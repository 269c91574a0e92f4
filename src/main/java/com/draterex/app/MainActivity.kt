/*
 * Hosts the app's single Compose screen and starts its background helpers. onCreate starts the
 * helpers, then shows first-launch setup or the main app, both behind the account gate. The view
 * switches to the main app when setup's callback fires. onResume re-runs recovery, scheduling and
 * update checks each time the activity returns to the foreground. The screen-awake undo callback
 * is kept from onCreate until onDestroy.
 */
package com.draterex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
	    private companion object {
	        /** Time the activity class was first loaded in this process; handed to [BingwaApp]. */
	        val launchedAt = System.currentTimeMillis()
	    }

	    /**
	     * Undo callback returned by ScreenAwake.attach; onDestroy invokes it and then clears it.
	     */
	    private var detachScreenAwake: (() -> Unit)? = null

	    override fun onDestroy() {
	        detachScreenAwake?.invoke()
	        detachScreenAwake = null
	        super.onDestroy()
	    }

	    override fun onResume() {
	        super.onResume()
	        VerificationWatch.ensure(this)
	        SmsInboxRecovery.schedule(this)
	        SmsInboxRecovery.recover(this)
	        RescheduleScheduler.resume(this)
	        AppUpdates.check(this)
	    }

	    override fun onCreate(savedInstanceState: Bundle?) {
	        super.onCreate(savedInstanceState)
	        // The watchdog inspection waits until the sales store reports ready, and receives true
	        // as its second argument.
	        SalesStore.whenReady(this) {
	            UssdHealthWatchdog.inspect(this, true)
	        }
	        detachScreenAwake = ScreenAwake.attach(this)
	        RelayInbox.ensure(this)
	        RemoteAccess.start(this)
	        SitelinkConnectionService.ensure(this)
	        val ruleStore = RuleStore(this)
	        setContent {
	            // This is read from preferences once and then remembered, so later changes come
	            // only from the FirstLaunchSetup callback below.
	            var setupComplete by remember {
	                mutableStateOf(
	                    getSharedPreferences("onboarding", MODE_PRIVATE)
	                        .getBoolean("permissions_setup_complete", false)
	                )
	            }
	            BingwaTheme {
	                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
	                    // The account gate wraps the whole app content.
	                    AccountGate {
	                        // FirstLaunchSetup's callback sets only this in-memory state, which
	                        // triggers recomposition into the main app.
	                        if (setupComplete) {
	                            RequestContactsAfterSignIn()
	                            // Remembered so that recomposition reuses one SalesStore instead
	                            // of building a new one on each pass.
	                            val store = remember { SalesStore(this@MainActivity) }
	                            BingwaApp(ruleStore, store, launchedAt)
	                        } else FirstLaunchSetup { setupComplete = true }
	                    }
	                }
	            }
	        }
	    }
	}
