/*
 * Wraps the given content with a top-anchored banner that appears only after the user has been
 * inactive while the app is idle. Key and pointer handlers record the last interaction time in a
 * shared holder and hide the banner. A polling loop runs while the host is eligible and the
 * activity is resumed. Every 250 ms it decides whether the session is idle and passes that, with
 * the interaction time, to IdleMotivationPolicy.update. A non-null result becomes the banner text
 * and shows the banner; null hides it.
 */
package com.draterex.app

import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun IdleMotivationHost(eligible: Boolean, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val localView = LocalView.current
    // The context may not be a LifecycleOwner. In that case resumed stays false and the polling
    // loop never starts.
    val lifecycleOwner = context as? LifecycleOwner
    val resumed = remember {
        mutableStateOf(lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
    }
    val engine = remember { IdleMotivationPolicy() }
    // A plain array rather than snapshot state, so recording an interaction on every touch or key
    // press does not trigger recomposition; the loop reads it by polling instead.
    val lastInteraction = remember { longArrayOf(SystemClock.elapsedRealtime()) }
    val visible = remember { mutableStateOf(false) }
    val displayedMessage = remember { mutableStateOf("") }
    // Every lifecycle event recomputes resumed from the current state. The effect is keyed on the
    // owner, so a new owner gets a fresh observer and the old one is removed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed.value = lifecycleOwner?.lifecycle?.currentState
                ?.isAtLeast(Lifecycle.State.RESUMED) == true
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        onDispose { lifecycleOwner?.lifecycle?.removeObserver(observer) }
    }
    // A change to eligible or resumed cancels the running loop and starts this block again from
    // the top.
    LaunchedEffect(eligible, resumed.value) {
        visible.value = false
        // The engine is updated with eligible = false before the early return, so a paused or
        // ineligible host never leaves it in an eligible state.
        engine.update(now = SystemClock.elapsedRealtime(), eligible = false, interactionAt = lastInteraction[0])
        if (!eligible || !resumed.value) return@LaunchedEffect
        val salesPrefs = context.getSharedPreferences("sales", 0)
        val prefs = tokenPreferences(context)
        val salesStore = SalesStore(context)
        // The sentinel differs from the default revision of 0, so the first pass always queries
        // the store.
        var pendingRevision = Long.MIN_VALUE
        var pendingVerification = true
        while (true) {
            // Re-check pending verifications only when the sales data has changed.
            val revision = salesPrefs.getLong("revision", 0L)
            if (revision != pendingRevision) {
                pendingRevision = revision
                // The store query runs on the IO dispatcher. It repeats only when the stored
                // revision changes, not on every 250 ms tick.
                pendingVerification = withContext(Dispatchers.IO) {
                    salesStore.hasPendingVerification()
                }
            }
            // Wall-clock time is used for the checkout timeout because it is compared with the
            // stored checkoutCreated value. The engine gets elapsedRealtime instead.
            val now = System.currentTimeMillis()
            val checkoutId = prefs.getString("purchase", "").orEmpty()
            val checkoutStatus = prefs.getString("purchaseStatus", "").orEmpty()
            // A checkout blocks idleness only while it is pending and not timed out. A stale
            // pending checkout stops counting once timedOut returns true.
            val checkoutPending = TokenCheckoutPolicy.pending(checkoutId, checkoutStatus) &&
                !TokenCheckoutPolicy.timedOut(
                    id = checkoutId,
                    status = checkoutStatus,
                    created = prefs.getLong(
                        "checkoutCreated",
                        0L
                    ),
                    now = now
                )
            // Every condition must hold. Lost window focus, any busy or blocked flag, or a
            // non-blank requestId makes the session not idle for this tick.
            val sessionIdle = localView.hasWindowFocus() &&
                !pendingVerification &&
                !checkoutPending &&
                !RemoteTokenPurchase.busy &&
                !AutomaticUssd.busy &&
                !ExpressUssd.busy &&
                !TokenTransfer.busy &&
                !AirtimeBalance.busy &&
                !AdaptiveLearning.blocked &&
                !TokenRun.awaiting(context) &&
                !RemoteBalanceRequest.pending(context) &&
                prefs.getString("requestId", "").isNullOrBlank()
            val next = engine.update(
                now = SystemClock.elapsedRealtime(),
                eligible = sessionIdle,
                interactionAt = lastInteraction[0]
            )
            // The text is kept when next is null, so the exit animation still shows the last
            // message rather than an empty card.
            next?.let { displayedMessage.value = it }
            visible.value = next != null
            delay(250)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent {
                lastInteraction[0] = SystemClock.elapsedRealtime()
                visible.value = false
                false
            }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees each pointer event before the content does. The
                        // event is not consumed, so taps and scrolls still reach the children.
                        awaitPointerEvent(PointerEventPass.Initial)
                        lastInteraction[0] = SystemClock.elapsedRealtime()
                        visible.value = false
                    }
                }
            }
    ) {
        // Box stacks later children on top, so the banner draws over the content.
        content()
        AnimatedVisibility(
            visible = visible.value,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            enter = slideInVertically(
                initialOffsetY = { -it * 2 },
                animationSpec = tween(480, easing = FastOutSlowInEasing)
            ) + fadeIn(tween(120)),
            exit = slideOutVertically(
                targetOffsetY = { -it },
                animationSpec = tween(240)
            ) + fadeOut(tween(200))
        ) {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = Color(0xFF081B32),
                contentColor = Color.White,
                shadowElevation = 8.dp,
                border = BorderStroke(1.dp, Color(0xFF0088FF).copy(alpha = 0.55f))
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFF073D43),
                        shadowElevation = 4.dp
                    ) {
                        // A null contentDescription marks the icon as decorative; the text beside
                        // it carries the meaning.
                        Icon(
                            Icons.Filled.Bolt,
                            contentDescription = null,
                            modifier = Modifier.padding(10.dp)
                        )
                    }
                    // The weight gives the text column all the row width left after the icon and
                    // the 12 dp spacing.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Text(
                            "BINGWA PILOT",
                            color = Color(0xFF00E69A),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                        // Shows the latest non-null message from the engine, or an empty string
                        // until the first one arrives.
                        Text(
                            displayedMessage.value,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
