/*
 * Shared Compose building blocks for the app's screens: a dark colour theme, composition locals
 * for TV layout and haptics, and a focus-aware clickable box. Chip, KcButton and Poster are all
 * drawn through FocusBox, so they share its focus ring, scaling and haptic behaviour. rememberLoad
 * runs a suspend loader and returns a Loader, which Content turns into a spinner, an ErrorBox with
 * a retry button, or the caller's content. QrImage turns text into a black-and-white bitmap with
 * ZXing.
 */
package com.app.kclatinopremium.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.app.kclatinopremium.Media
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

val Bg = Color(0xFF0B0B0D)
val Surface1 = Color(0xFF17171B)
val Surface2 = Color(0xFF26262C)
val Accent = Color(0xFFFF8A00)
val TextDim = Color(0xFFA3A3AD)
// Lowercase names under which many screens read the same theme values (own JVM names: the
// getters would clash with those of the capitalised values).
@get:JvmName("surface1Alias") val surface1 = Surface1
@get:JvmName("surface2Alias") val surface2 = Surface2
@get:JvmName("accentAlias") val accent = Accent
@get:JvmName("textDimAlias") val textDim = TextDim

@Composable
fun KcTheme(content: @Composable () -> Unit) {
    // Accent serves as both primary and secondary colour, so Material components pick it up. Text
    // on accent is black; text on the dark background and surfaces is white.
    val cs = darkColorScheme(
        primary = Accent, onPrimary = Color.Black, secondary = Accent,
        background = Bg, onBackground = Color.White,
        surface = Surface1, onSurface = Color.White, surfaceVariant = Surface2
    )
    MaterialTheme(colorScheme = cs) {
        // The Surface fills the whole screen with Bg, so screens inside the theme get that
        // background without painting their own.
        Surface(color = Bg, modifier = Modifier.fillMaxSize()) { content() }
    }
}

// isTv: running on a TV (wider posters); haptic: enables haptic feedback on clicks.
val LocalIsTv = compositionLocalOf { false }
val LocalHaptic = compositionLocalOf { false }
/**
 * Each alias refers to the same CompositionLocal object as its capitalised name. Providing a value
 * through either one changes what both of them read.
 */
@get:JvmName("localIsTvAlias") val localIsTv = LocalIsTv
@get:JvmName("localHapticAlias") val localHaptic = LocalHaptic

// Focusable, clickable box with an accent focus ring and optional long-press.
// When LocalHaptic is set, clicks and long-presses give haptic feedback.
// autoFocus keeps requesting focus until the box holds it (up to 30 tries).
@Composable
fun FocusBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    onLongClick: (() -> Unit)? = null,
    bg: Color = Color.Transparent,
    focusScale: Float = 1f,
    autoFocus: Boolean = false,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // The requester is remembered so the autoFocus loop and the focusRequester modifier use the
    // same instance across recompositions.
    val req = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    if (autoFocus) {
        LaunchedEffect(Unit) {
            repeat(30) {
                // When focus is already held, the loop waits 500 ms and checks again. It exits
                // only if the box is still focused, so focus taken away shortly after it lands
                // leads to further requests.
                if (focused) { delay(500); if (focused) return@LaunchedEffect }
                // Any exception from requestFocus is swallowed, and the loop tries again after 250
                // ms. All 30 tries spread over at least 7.5 seconds.
                try { req.requestFocus() } catch (_: Exception) {}
                delay(250)
            }
        }
    }
    // The scale animates between 1 and focusScale. With the default focusScale of 1f, focus causes
    // no visible size change.
    val scale by animateFloatAsState(if (focused) focusScale else 1f, label = "focusScale")
    val haptic = LocalHaptic.current
    val hapticFb = LocalHapticFeedback.current
    // The caller's modifier comes first, so its size is applied before scaling. The border is
    // drawn after the clip, which keeps it inside the same shape.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(shape)
            .background(bg)
            .focusRequester(req)
            .onFocusChanged { focused = it.isFocused }
            .then(if (focused) Modifier.border(3.dp, Accent, shape) else Modifier)
            .combinedClickable(
                onClick = { if (haptic) hapticFb.performHapticFeedback(HapticFeedbackType.TextHandleMove); onClick() },
                onLongClick = onLongClick?.let { cb -> { if (haptic) hapticFb.performHapticFeedback(HapticFeedbackType.LongPress); cb() } }
            ),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a percentage, which gives a pill shape whatever the chip's height.
    FocusBox(
        shape = RoundedCornerShape(50),
        bg = if (selected) Accent else Surface2,
        onClick = onClick
    ) {
        Text(text, color = if (selected) Color.Black else Color.White, fontSize = 14.sp, maxLines = 1,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
    }
}

@Composable
fun KcButton(text: String, modifier: Modifier = Modifier, primary: Boolean = true,
             autoFocus: Boolean = false, onClick: () -> Unit) {
    // KcButton is the only wrapper here that passes autoFocus through; Chip and Poster never
    // request focus on their own.
    FocusBox(
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        bg = if (primary) Accent else Surface2,
        autoFocus = autoFocus,
        onClick = onClick
    ) {
        Text(text, color = if (primary) Color.Black else Color.White, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp))
    }
}

// Portrait poster tile, wider on TV, with an optional rating badge.
// Falls back to a movie icon when there is no image.
@Composable
fun Poster(m: Media, modifier: Modifier = Modifier, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    // Only the width is fixed; the 2:3 image gets its height from it. A 150 dp width gives 225 dp
    // of height, and 112 dp gives 168 dp.
    val cardW = if (LocalIsTv.current) 150.dp else 112.dp
    Column(modifier = modifier.width(cardW), verticalArrangement = Arrangement.Top) {
        FocusBox(onClick = onClick, onLongClick = onLongClick) {
            Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(Surface2)) {
                if (m.icon.isNotBlank()) {
                    AsyncImage(
                        model = m.icon, contentDescription = m.name,
                        contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Icon(Icons.Filled.Movie, contentDescription = null, tint = TextDim,
                        modifier = Modifier.align(Alignment.Center))
                }
                // The badge is hidden when the rating is blank or exactly "0". take(3) shortens
                // the shown value, so "7.45" is shown as "7.4".
                if (m.rating.isNotBlank() && m.rating != "0") {
                    Text("★ ${m.rating.take(3)}", color = Accent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.TopEnd).background(Color(0xAA000000))
                            .padding(horizontal = 5.dp, vertical = 2.dp))
                }
            }
        }
        // The title sits outside the FocusBox, so it is not part of the focus ring, the scaling or
        // the click area.
        Text(m.name, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 2.dp, top = 4.dp))
    }
}

@Composable
fun PosterRow(title: String, items: List<Media>, onClick: (Media) -> Unit) {
    // An empty list draws nothing, not even the title.
    if (items.isEmpty()) return
    Column(Modifier.padding(vertical = 8.dp)) {
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each item's key joins type and id, and keys must be unique within the row for
            // LazyRow.
            items(items, key = { it.type + it.id }) { m -> Poster(m) { onClick(m) } }
        }
    }
}

@Composable
fun Loading(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Accent)
    }
}

@Composable
fun ErrorBox(msg: String, retry: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(msg, color = TextDim, textAlign = TextAlign.Center)
        if (retry != null) {
            Spacer(Modifier.height(14.dp))
            KcButton("Reintentar", onClick = retry)
        }
    }
}

// ---- async load state + composable helpers ----

// Runs block when key changes or retry is called; cancellation is not reported as an error.
@Composable
fun <T> rememberLoad(key: Any = Unit, block: suspend () -> T): Loader<T> {
    // tick counts retries. Raising it restarts the effect even when key has not changed.
    var tick by remember { mutableIntStateOf(0) }
    // remember(key) makes a fresh state holder, starting at Loading, whenever key changes.
    val s = remember(key) { mutableStateOf<UiState<T>>(UiState.Loading) }
    LaunchedEffect(key, tick) {
        // Loading is set again before every run, so a retry shows the spinner instead of the old
        // result or error.
        s.value = UiState.Loading
        s.value = try {
            UiState.Ok(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception with a null message is shown as "Error".
            UiState.Err(e.message ?: "Error")
        }
    }
    // A new Loader is built on each composition from the current state. Its retry lambda bumps
    // tick, which relaunches the effect above.
    return Loader(s.value) { tick++ }
}

@Composable
fun <T> Loader<T>.Content(content: @Composable (T) -> Unit) {
    // Each UiState variant maps to one view; only Ok hands its value to content.
    when (val st = state) {
        is UiState.Loading -> Loading()
        is UiState.Err -> ErrorBox(st.msg, retry)
        is UiState.Ok -> content(st.v)
    }
}

// Scrolling banner strip; nothing is shown when the text is blank.
@Composable
fun Ticker(text: String) {
    // Blank or whitespace-only text gives no strip at all.
    if (text.isBlank()) return
    Text(
        text,
        color = Color.Black, fontSize = 13.sp, maxLines = 1, softWrap = false,
        modifier = Modifier.fillMaxWidth().background(Accent)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .basicMarquee(iterations = Int.MAX_VALUE)
    )
}

@Composable
fun QrImage(text: String, size: Int = 220) {
    // The bitmap is rebuilt only when text changes, not on every recomposition.
    val bmp = remember(text) {
        // ZXing scales the code to 512×512 pixels with a one-module margin. The result is then
        // drawn smaller, at size dp.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512,
            mapOf(EncodeHintType.MARGIN to 1))
        // RGB_565 has no alpha channel, which is enough for pure black and white.
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
        // Pixels are copied one at a time, 262,144 setPixel calls for 512×512, the first time a
        // given text is composed.
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            bitmap.setPixel(x, y, if (matrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
        bitmap
    }
    // size is in dp, 220 dp by default, and the image is clipped to rounded corners.
    Image(bmp.asImageBitmap(), "QR", modifier = Modifier.size(size.dp).clip(RoundedCornerShape(10.dp)))
}
