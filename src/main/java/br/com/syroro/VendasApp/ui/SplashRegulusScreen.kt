/*
 * Draws a full-screen splash with a purple vertical gradient, two faint circles whose opacity
 * pulses, a centred logo that gently scales, and a white spinner beneath it. A single infinite
 * transition drives both animations, so they share one clock but run at different periods and loop
 * back and forth. Back presses are consumed for as long as the screen is composed. It takes no
 * callbacks and never dismisses itself.
 */
package br.com.syroro.VendasApp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import br.com.syroro.VendasApp.R

@Composable
fun SplashRegulusScreen(
    modifier: Modifier = Modifier
) {
    // Swallow back presses while the splash is shown
    BackHandler(enabled = true) { }

    val transition = rememberInfiniteTransition(label = "splash")
    // Scale swings between 0.96 and 1.06 over 850 ms each way, and reverse mode eases it back down
    // rather than jumping to the start.
    val pulse by transition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(850, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )
    // Circle opacity moves from 0.18 to 0.52 over 1200 ms per leg, and its different period from
    // the pulse keeps the two effects out of step.
    val glow by transition.animateFloat(
        initialValue = 0.18f,
        targetValue = 0.52f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow"
    )

    val background = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF32105F),
            Color(0xFF5B1FA6),
            Color(0xFF7B2CBF)
        )
    )

    // Each child sets its own place with align, so the TopStart default only applies to a child
    // that gives none.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background),
        contentAlignment = Alignment.TopStart
    ) {
        // The glow alpha multiplies with the 0.10 fill alpha, so this circle's effective opacity
        // runs from about 0.018 to 0.052.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(220.dp)
                .alpha(glow)
                .background(Color.White.copy(alpha = 0.10f), CircleShape)
        )
        // It uses the same glow on a smaller, fainter circle, so its effective opacity runs from
        // about 0.014 to 0.042.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .size(180.dp)
                .alpha(glow)
                .background(Color.White.copy(alpha = 0.08f), CircleShape)
        )

        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Scale acts after size, so the 320 dp layout slot stays fixed and only the drawing
            // grows or shrinks, and the spinner below never shifts.
            Image(
                painter = painterResource(R.drawable.regulus_splash_logo),
                contentDescription = "Logo Regulus",
                modifier = Modifier
                    .size(320.dp)
                    .scale(pulse),
                contentScale = ContentScale.Fit
            )

            Spacer(Modifier.height(24.dp))

            CircularProgressIndicator(
                modifier = Modifier.size(34.dp),
                color = Color.White,
                strokeWidth = 3.dp
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun SplashRegulusScreenPreview() {
    MaterialTheme {
        SplashRegulusScreen()
    }
}
